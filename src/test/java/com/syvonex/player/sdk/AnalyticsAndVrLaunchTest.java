package com.syvonex.player.sdk;

import static com.syvonex.player.sdk.PlaybackFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.mixpanel.android.pixellot.mpmetrics.MixpanelAPI;
import com.syvonex.player.sdk.vr.SyvonexVrActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics events reaching the Mixpanel stand-in, and startVR.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndVrLaunchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PlaybackFixture fixture = new PlaybackFixture();

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * The properties of the events queued so far, handed on to the log by flush().
     */
    private List<JSONObject> queued(String event) throws JSONException {
        MixpanelAPI.getInstance(fixture.activity, "YOUR_MIXPANEL_TOKEN").flush();
        return flushed(event);
    }

    /**
     * The properties of the events that flush() handed on to the log.
     */
    private static List<JSONObject> flushed(String event) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelAPI")) {
            JSONObject logged = new JSONObject(item.msg);
            if (logged.getString("event").equals(event)) {
                found.add(logged.getJSONObject("properties"));
            }
        }
        return found;
    }

    @Test
    public void sdkStartedOnceAProcessWithTheSuperProperties() throws JSONException {
        ReflectionHelpers.setStaticField(SyvonexProcessor.class, "isMixPanelStartedEventSent", false);
        Uri uri = PlaybackFixture.media("/media/a.mp4", PlaybackFixture.video(640, 360, 5000), null);
        fixture.builder(PlayMode.HD, uri).build();
        fixture.builder(PlayMode.HD, uri).build();
        List<JSONObject> started = queued("SDKStarted");
        assertEquals(1, started.size());
        assertEquals(3, started.get(0).getInt("Android SDK Version"));
        assertTrue(started.get(0).getString("Timezone").matches("[+-]\\d\\d:\\d\\d"));
    }

    @Test
    public void motionStateChangeIsSentOnlyWhenTheSettingChanges() throws JSONException {
        Uri uri = PlaybackFixture.media("/media/b.mp4", PlaybackFixture.video(640, 360, 5000), null);
        SyvonexProcessor processor = fixture.builder(PlayMode.PANORAMIC, uri).build();
        processor.useAccelerometerToMove(true);
        processor.useAccelerometerToMove(false);
        processor.useAccelerometerToMove(false);
        List<JSONObject> changed = queued("MotionStateChanged");
        assertEquals(1, changed.size());
        assertEquals(false, changed.get(0).getBoolean("MotionEnabled"));
        assertEquals("Pano", changed.get(0).getString("StreamType"));
    }

    @Test
    public void timeWatchedIsSentOnStopWithTheVideoType() throws Exception {
        Uri live = PlaybackFixture.hls(folder.getRoot(), 3, true, new int[]{800000, 1280, 720});
        fixture.start(fixture.builder(PlayMode.HD, live));
        PlaybackFixture.advance(3000);
        fixture.stop();
        List<JSONObject> watched = flushed("PlayerTimeWatchedHD");
        assertEquals(1, watched.size());
        assertEquals(3, watched.get(0).getLong("Seconds"));
        assertEquals("Live", watched.get(0).getString("VideoType"));
        assertTrue(flushed("PlayerTimeWatchedPano").isEmpty());
    }

    @Test
    public void timeWatchedCountsThePlayBeforeAPauseAndAfterTheResume() throws JSONException {
        Uri uri = PlaybackFixture.media("/media/resumed.mp4", PlaybackFixture.video(640, 360, 60000), null);
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.HD, uri));
        PlaybackFixture.advance(3000);
        processor.pause();
        PlaybackFixture.advance(10000);
        processor.resume();
        PlaybackFixture.advance(2000);
        fixture.stop();
        List<JSONObject> watched = flushed("PlayerTimeWatchedHD");
        assertEquals(1, watched.size());
        assertEquals(5, watched.get(0).getLong("Seconds"));
    }

    @Test
    public void timeWatchedIsSentWhenTheStreamEnds() throws JSONException {
        Uri uri = PlaybackFixture.media("/media/short.mp4", PlaybackFixture.video(640, 360, 2500), null);
        fixture.start(fixture.builder(PlayMode.PANORAMIC, uri));
        waitUntil(() -> fixture.events.contains("state 4"));
        List<JSONObject> watched = flushed("PlayerTimeWatchedPano");
        assertEquals(1, watched.size());
        assertEquals(2, watched.get(0).getLong("Seconds"));
        assertEquals("VOD", watched.get(0).getString("VideoType"));
    }

    @Test
    public void startVrOpensTheVrScreenAtTheCurrentOffset() {
        Uri uri = PlaybackFixture.media("/media/vr.mp4", PlaybackFixture.video(640, 360, 60000), null);
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.PANORAMIC, uri));
        processor.jumpToTimestamp(4000);
        PlaybackFixture.advance(500);
        processor.startVR(fixture.activity);
        Intent intent = shadowOf(fixture.activity).getNextStartedActivity();
        assertEquals(SyvonexVrActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, intent.getParcelableExtra(SyvonexVrActivity.EXTRA_URL));
        assertEquals(processor.getCurrentOffset(), intent.getLongExtra(SyvonexVrActivity.EXTRA_SEEK_TO, -1));
        assertTrue(processor.getCurrentOffset() >= 4000);
    }
}
