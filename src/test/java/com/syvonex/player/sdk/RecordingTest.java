/*
 * Checks that a SyvonexProcessor playing under Robolectric records into a file: audio read by the
 * player's audio renderer reaches the file, frames put into the video encoder are written, and
 * stopping ends the recording. Most tests go through record, which starts PANORAMIC playback
 * through PlaybackFixture, starts recording and waits until the encoder core's handler exists. The
 * tests then reach private fields such as videoEncoder, handler, readListener and videoRect by
 * reflection. encodeUntil takes the place of the renderer's draws by queueing FRAME into the
 * encoder's free input buffers. Failures reported to the shared listener collect in failures, and
 * several tests assert that list is empty.
 */
package com.syvonex.player.sdk;

import static com.syvonex.player.sdk.PlaybackFixture.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Recording a playing processor into a file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The bytes queued as each encoded frame; tests compare the output file's length against its
     * length.
     */
    private static final byte[] FRAME = "an encoded frame".getBytes(StandardCharsets.UTF_8);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PlaybackFixture fixture = new PlaybackFixture();
    /**
     * Filled by onRecordingFailed of the shared listener; the tests assert it empty to show no
     * error reached the app.
     */
    private final List<Exception> failures = new ArrayList<>();
    /**
     * Collects failures only; the finished callback is ignored because the tests poll isRecording
     * instead.
     */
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
        // A renderer that records runs on until the recording is stopped.
        if (fixture.processor != null && fixture.processor.isRecording()) {
            fixture.processor.stopRecording();
        }
        // Runs after stopRecording, so the renderer is no longer kept alive by a recording when
        // the fixture stops.
        fixture.stop();
    }

    @Test
    public void recordsTheStreamsAudioIntoTheFileUntilStopped() throws Exception {
        byte[] audio = "the stream's audio samples".getBytes(StandardCharsets.UTF_8);
        // The stream carries the given bytes as its audio, so the file can be compared against
        // them byte for byte.
        Uri uri = PlaybackFixture.media("/media/rec.mp4", PlaybackFixture.video(1280, 720, 60000), audio);
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.PANORAMIC, uri));
        File out = folder.newFile("out.mp4");
        processor.startRecording(out, listener);
        assertTrue(processor.isRecording());
        // Index 1 of the player's renderers must be the audio one, as the next assertion checks.
        VideoPlayer player = ReflectionHelpers.getField(processor, "videoPlayer");
        Renderer audioRenderer = player.getRenderers()[1];
        assertEquals(C.TRACK_TYPE_AUDIO, audioRenderer.getTrackType());
        // The encoder listens to the audio renderer from its first frame on; a seek then makes the
        // player read the stream's audio again, now into the recording.
        waitUntil(() -> ReflectionHelpers.getField(audioRenderer, "readListener") != null);
        processor.jumpToTimestamp(0);
        // No video frame is fed in this test, so the file must equal the audio bytes exactly, with
        // nothing before or after them.
        waitUntil(() -> out.length() >= audio.length);
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));

        // Stopping completes asynchronously, so isRecording is polled until false before failures
        // are checked.
        processor.stopRecording();
        waitUntil(() -> !processor.isRecording());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void rendererWithoutASurfaceDoesNotRecordAndStillStops() throws Exception {
        // A null audio argument gives a stream without audio.
        Uri uri = PlaybackFixture.media("/media/norec.mp4", PlaybackFixture.video(1280, 720, 60000), null);
        // Built but not started, so the renderer has no surface; startRecording must then leave
        // the processor not recording and the file empty.
        SyvonexProcessor processor = fixture.builder(PlayMode.HD, uri).build();
        File out = folder.newFile("none.mp4");
        processor.startRecording(out, listener);
        assertFalse(processor.isRecording());
        assertEquals(0, out.length());

        // Set by hand because fixture.start was not used, so that fixture.stop and tearDown act on
        // this processor.
        fixture.processor = processor;
        processor.start();
        waitUntil(() -> fixture.events.contains("ready"));
        fixture.stop();
        // Even after playback reached ready, the earlier startRecording has no effect once the
        // processor stops.
        assertFalse(processor.isRecording());
    }

    @Test
    public void encoderConfigBuffersGoBackToTheEncoder() throws Exception {
        File out = folder.newFile("config.mp4");
        // Null audio here: a video-only recording.
        MediaCodec encoder = ReflectionHelpers.getField(record("/media/config.mp4", null, out), "videoEncoder");
        // More config buffers than the encoder has, then a frame.
        int[] fed = {0};
        // Each buffer is flagged CODEC_CONFIG; the loop passes 12 only if the recorder takes every
        // config buffer from the encoder's output and hands it back, freeing input buffers.
        encodeUntil(encoder, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, fed, () -> fed[0] > 12);
        // Then a plain frame, flags 0, must reach the file after the config buffers.
        encodeUntil(encoder, 0, fed, () -> out.length() >= FRAME.length);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void framesBeforeTheAudioTrackGoBackToTheEncoder() throws Exception {
        File out = folder.newFile("early.mp4");
        // The stream has audio, but it reaches the recording only after a seek, and none happens
        // here, so there is no audio track yet.
        MediaCodec encoder = ReflectionHelpers.getField(record("/media/early.mp4", new byte[]{1, 2}, out), "videoEncoder");
        // More frames than the encoder has buffers, all before any audio: none is written.
        int[] fed = {0};
        encodeUntil(encoder, 0, fed, () -> fed[0] > 12);
        // The frames must still be returned to the encoder, or the loop above could not pass 12,
        // yet none may be written.
        assertEquals(0, out.length());
    }

    @Test
    public void audioThatFailsToConfigureLeavesTheVideoRecording() throws Exception {
        // An audio encoder that rejects the stream's format.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("no such audio encoder setup");
                    }
                }));
        File out = folder.newFile("video.mp4");
        MediaCodec encoder = ReflectionHelpers.getField(record("/media/video.mp4", new byte[]{1, 2}, out), "videoEncoder");
        // The seek makes the player read the audio again, so the recorder tries to set up its
        // audio encoder.
        fixture.processor.jumpToTimestamp(0);
        // The count is not needed here; video must still be written and no failure reported to the
        // listener.
        encodeUntil(encoder, 0, new int[1], () -> out.length() > 0);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void audioBuffersTheRendererRefillsAreWrittenAsTheyWereRead() throws Exception {
        File out = folder.newFile("refill.mp4");
        // The stream's audio lets the renderer's read listener be present.
        VideoEncoderCore core = record("/media/refill.mp4", new byte[]{1, 2}, out);
        Renderer audioRenderer = ((VideoPlayer) ReflectionHelpers.getField(fixture.processor, "videoPlayer")).getRenderers()[1];
        MediaCodecRenderer.ReadListener readListener = ReflectionHelpers.getField(audioRenderer, "readListener");
        FormatHolder formatHolder = ReflectionHelpers.getField(audioRenderer, "formatHolder");
        // As ExoPlayer's renderer does, two samples are read into its one buffer, here while the
        // encoder's thread is held.
        CountDownLatch read = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(core, "handler")).post(() -> {
            try {
                read.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        buffer.data = ByteBuffer.wrap("first".getBytes(StandardCharsets.UTF_8));
        readListener.onRead(buffer, formatHolder);
        // The same buffer is refilled with "later"; the expected "firstlater" holds only if the
        // first read's bytes were taken before this overwrite.
        buffer.data.clear();
        buffer.data.put("later".getBytes(StandardCharsets.UTF_8)).flip();
        readListener.onRead(buffer, formatHolder);
        // Releases the handler thread; the two five-byte samples then give the awaited 10 bytes.
        read.countDown();
        waitUntil(() -> out.length() >= 10);
        assertEquals("firstlater", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * EGL as a device reports it: every window surface is 1085 x 610 pixels.
     */
    @Implements(EGL14.class)
    public static class SizedSurfaces extends ShadowEGL14 {
        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
            // EGL_WIDTH gets 1085; every other attribute, height included, gets 610.
            value[offset] = attribute == EGL14.EGL_WIDTH ? 1085 : 610;
            return true;
        }
    }

    @Test
    @Config(shadows = SizedSurfaces.class)
    public void recordsAtTheSurfaceSizeRoundedToBlocks() throws Exception {
        record("/media/sized.mp4", null, folder.newFile("sized.mp4"));
        // Each side is rounded down to a multiple of 16: 1085 gives 67 × 16 = 1072 and 610 gives
        // 38 × 16 = 608.
        assertEquals(new Rect(0, 0, 1072, 608), ReflectionHelpers.getField(fixture.renderer(), "videoRect"));
    }

    @Test
    public void startWhileARecordingIsFinalizedStartsNoSecondRenderThread() throws Exception {
        record("/media/restart.mp4", null, folder.newFile("restart.mp4"));
        SyvonexProcessor processor = fixture.processor;
        TextureSurfaceRenderer renderer = fixture.renderer();
        Object eglCore = renderer.eglCore;
        // The stopped renderer keeps its thread until the recording is finalized.
        processor.stop();
        // Started again before the recording is finalized.
        renderer.start();
        processor.stopRecording();
        waitUntil(() -> !renderer.isInitiated());
        // The same EGL core object shows the restart created no second render thread with its own
        // EGL setup.
        assertSame(eglCore, renderer.eglCore);
    }

    /**
     * Plays the stream in PANORAMIC mode and records it into out; returns the encoder core once it
     * drains frames. Audio reaches it only after a seek.
     */
    private VideoEncoderCore record(String path, byte[] audio, File out) {
        Uri uri = PlaybackFixture.media(path, PlaybackFixture.video(1280, 720, 60000), audio);
        fixture.start(fixture.builder(PlayMode.PANORAMIC, uri));
        // The stream's one audio sample is read before the recording starts.
        PlaybackFixture.advance(100);
        fixture.processor.startRecording(out, listener);
        VideoEncoderCore core = ReflectionHelpers.getField(fixture.renderer(), "encoderCore");
        // The encoder core's handler exists only once its thread runs; until then nothing can be
        // drained.
        waitUntil(() -> ReflectionHelpers.getField(core, "handler") != null);
        return core;
    }

    /**
     * Puts a frame into the video encoder whenever it has a free input buffer, as the renderer's
     * draws into its input surface do on a device, until the condition holds.
     */
    private static void encodeUntil(MediaCodec encoder, int flags, int[] fed, BooleanSupplier condition) {
        waitUntil(() -> {
            // A timeout of 0 makes this non-blocking; a negative index means no input buffer is
            // free and this poll feeds nothing.
            int index = encoder.dequeueInputBuffer(0);
            if (index >= 0) {
                encoder.getInputBuffer(index).put(FRAME);
                encoder.queueInputBuffer(index, 0, FRAME.length, 0, flags);
                fed[0]++;
            }
            // The condition is checked after every poll, fed or not, and waitUntil keeps polling
            // until it holds.
            return condition.getAsBoolean();
        });
    }
}
