/*
 * Checks that TimeTracker adds time to the PlayMode passed to start while advancing the playback
 * clock, adds the part since the last tick from the wall clock at stop, counts nothing while
 * stopped, and clears on reset.
 */
package com.syvonex.player.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTrackerTest {

    @Test
    public void countsWholeIntervalsOfTheCurrentModeAndAddsThePartOneAtStop() throws InterruptedException {
        TimeTracker tracker = new TimeTracker(2);
        tracker.start(PlayMode.PANORAMIC);
        // Four seconds of playback clock give 4 counted for PANORAMIC and none for HD.
        PlaybackFixture.advance(4000);
        assertEquals(4, tracker.getTimeForType(PlayMode.PANORAMIC));
        assertEquals(0, tracker.getTimeForType(PlayMode.HD));

        // The part since the last tick is measured on the wall clock.
        Thread.sleep(1000);
        tracker.stop();
        // The one-second sleep makes stop add one more, from 4 to 5.
        assertEquals(5, tracker.getTimeForType(PlayMode.PANORAMIC));
        PlaybackFixture.advance(4000);
        tracker.stop();
        assertEquals("a stopped tracker counts nothing more", 5, tracker.getTimeForType(PlayMode.PANORAMIC));
    }

    @Test
    public void stopBeforeTheFirstTickCountsNoWholeSecondAndResetClears() {
        TimeTracker tracker = new TimeTracker(1);
        tracker.start(PlayMode.HD);
        // 900 ms passes before the first whole second, so nothing is counted at stop.
        PlaybackFixture.advance(900);
        tracker.stop();
        assertEquals(0, tracker.getTimeForType(PlayMode.HD));

        tracker.start(PlayMode.HD);
        PlaybackFixture.advance(3000);
        // Reset clears the count even while the tracker runs.
        tracker.reset();
        assertEquals(0, tracker.getTimeForType(PlayMode.HD));
        // A null mode reports -1.
        assertEquals(-1, tracker.getTimeForType(null));
    }
}
