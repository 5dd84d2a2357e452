/*
 * Checks a three-variant HLS master playlist through the processor: before start no tracks are
 * listed and -1 is selected; after start the variants are listed in playlist order. Playback
 * starts adaptive, on the 640-wide variant. Pinning index 2 moves the renderer to 1920 wide, and
 * -1 makes it adaptive again, back to 640.
 */
package com.syvonex.player.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

/**
 * An HLS master playlist's variants through getTrackData, selectTrack and getSelectedTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private final PlaybackFixture fixture = new PlaybackFixture();

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void variantsAreListedAndOneCanBePinned() throws IOException {
        // Each array gives a variant's bitrate, width and height, as the assertions on track 2
        // show.
        Uri hls = PlaybackFixture.hls(RuntimeEnvironment.getApplication().getCacheDir(), 3, false,
                new int[]{400000, 640, 360}, new int[]{1200000, 1280, 720}, new int[]{2500000, 1920, 1080});
        SyvonexProcessor processor = fixture.builder(PlayMode.HD, hls).build();
        // Before start the processor knows no tracks and reports -1 as selected.
        assertTrue(processor.getTrackData().isEmpty());
        assertEquals(-1, processor.getSelectedTrack());
        fixture.start(processor);

        List<Format> tracks = processor.getTrackData();
        // The list keeps the playlist's order, so index 2 is the 2500000 bps, 1080-high variant.
        assertEquals(3, tracks.size());
        assertEquals(2500000, tracks.get(2).bitrate);
        assertEquals(1080, tracks.get(2).height);
        // Adaptive: no variant pinned; it starts on the best one under 800 kbps.
        assertEquals(-1, processor.getSelectedTrack());
        assertEquals(640, fixture.renderer().getVideoWidth());

        processor.selectTrack(2);
        assertEquals(2, processor.getSelectedTrack());
        // The switch to the pinned variant is not immediate, so the renderer's width is polled.
        PlaybackFixture.waitUntil(() -> fixture.renderer().getVideoWidth() == 1920);
        processor.selectTrack(-1);
        assertEquals(-1, processor.getSelectedTrack());
        // -1 removes the pin and the adaptive choice goes back to the 640-wide variant.
        PlaybackFixture.waitUntil(() -> fixture.renderer().getVideoWidth() == 640);
    }
}
