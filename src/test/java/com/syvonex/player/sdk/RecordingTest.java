package com.syvonex.player.sdk;

import static com.syvonex.player.sdk.PlaybackFixture.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 11: recording a playing processor into a file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PlaybackFixture fixture = new PlaybackFixture();
    private final List<Exception> failures = new ArrayList<>();
    private final SyvonexProcessor.RecordingListener listener = new SyvonexProcessor.RecordingListener() {
        @Override
        public void onRecordingFailed(Exception ex) {
            failures.add(ex);
        }

        @Override
        public void onRecordingFinished(int recordedTimeMillis) {
        }
    };

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void recordsTheStreamsAudioIntoTheFileUntilStopped() throws Exception {
        byte[] audio = "the stream's audio samples".getBytes(StandardCharsets.UTF_8);
        Uri uri = PlaybackFixture.media("/media/rec.mp4", PlaybackFixture.video(1280, 720, 60000), audio);
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.PANORAMIC, uri));
        File out = folder.newFile("out.mp4");
        processor.startRecording(out, listener);
        assertTrue(processor.isRecording());
        VideoPlayer player = ReflectionHelpers.getField(processor, "videoPlayer");
        Renderer audioRenderer = player.getRenderers()[1];
        assertEquals(C.TRACK_TYPE_AUDIO, audioRenderer.getTrackType());
        // The encoder listens to the audio renderer from its first frame on; a seek then makes the
        // player read the stream's audio again, now into the recording.
        waitUntil(() -> ReflectionHelpers.getField(audioRenderer, "readListener") != null);
        processor.jumpToTimestamp(0);
        waitUntil(() -> out.length() >= audio.length);
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));

        processor.stopRecording();
        waitUntil(() -> !processor.isRecording());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void rendererWithoutASurfaceDoesNotRecordAndStillStops() throws Exception {
        Uri uri = PlaybackFixture.media("/media/norec.mp4", PlaybackFixture.video(1280, 720, 60000), null);
        SyvonexProcessor processor = fixture.builder(PlayMode.HD, uri).build();
        File out = folder.newFile("none.mp4");
        processor.startRecording(out, listener);
        assertFalse(processor.isRecording());
        assertEquals(0, out.length());

        fixture.processor = processor;
        processor.start();
        waitUntil(() -> fixture.events.contains("ready"));
        fixture.stop();
        assertFalse(processor.isRecording());
    }
}
