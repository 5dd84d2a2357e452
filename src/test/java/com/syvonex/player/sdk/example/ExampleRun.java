/*
 * Runs ExampleActivity under Robolectric and prints what the SDK reports. Without a media property
 * it plays two HLS playlists it generates, and it asserts only then that playback began. It hands
 * the view its surface, waits through settle until playback has run a second, describes the state,
 * switches mode, opens the VR screen, and then destroys the surface. Last it builds the VR
 * settings screen and the VR screen on their own and reports their labels and the VR player's
 * position.
 */
package com.syvonex.player.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.TextView;

import com.syvonex.player.sdk.PlaybackFixture;
import com.syvonex.player.sdk.R;
import com.syvonex.player.sdk.vr.SyvonexVrActivity;
import com.syvonex.player.sdk.vr.SyvonexVrSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Runs the README's example under Robolectric on the media named by -Dmedia=panoramic[,hd] (by
 * default two HLS playlists of its own) and prints what the SDK reported. Robolectric is the host
 * here, so this test hands the TextureView its surface as Android does once the view is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Advances the playback clock in 20 ms steps until the duration is known and the position
     * reaches 1000 ms; gives up after five seconds of wall-clock time and returns false.
     */
    private static boolean settle(ExampleActivity activity) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            PlaybackFixture.advance(20);
            if (activity.processor.getDuration() > 0 && activity.processor.getCurrentOffset() >= 1000) {
                return true;
            }
        }
        return false;
    }

    private static void describe(ExampleActivity activity) {
        // The video size is unknown when no ExoPlayer was created or it has no output format yet.
        MediaFormat size = activity.exoPlayer == null ? null : activity.exoPlayer.getVideoOutputFormat();
        activity.report("mode " + activity.processor.getPlayMode() + ", duration " + activity.processor.getDuration()
                + " ms, position " + activity.processor.getCurrentOffset() + " ms, video size "
                + (size == null ? "unknown" : size.getInteger(MediaFormat.KEY_WIDTH) + "x" + size.getInteger(MediaFormat.KEY_HEIGHT)));
    }

    @Test
    public void runsTheExample() throws Exception {
        // An empty default means no media was given, so the test generates its own playlists.
        String media = System.getProperty("media", "");
        Uri panoramic;
        Uri hd;
        if (media.isEmpty()) {
            File pano = folder.newFolder("pano");
            File flat = folder.newFolder("hd");
            // The panoramic playlist has one 3840 × 1080 variant; the HD one has two.
            panoramic = PlaybackFixture.hls(pano, 15, false, new int[]{6000000, 3840, 1080});
            hd = PlaybackFixture.hls(flat, 15, false, new int[]{800000, 640, 360}, new int[]{2500000, 1280, 720});
        } else {
            String[] names = media.split(",");
            panoramic = Uri.fromFile(new File(names[0]));
            // With a single name, the same file serves as both the panoramic and the HD stream.
            hd = Uri.fromFile(new File(names[names.length - 1]));
        }
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_PANORAMIC, panoramic).putExtra(ExampleActivity.EXTRA_HD, hd);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // Robolectric never draws the view, so the test calls the callback Android would call,
        // with a 1280 × 720 surface.
        activity.player.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        boolean played = settle(activity);
        describe(activity);
        // Switching and VR are tried only if playback reached one second.
        if (played) {
            activity.switchMode();
            settle(activity);
            describe(activity);
            activity.openVr();
            // Robolectric records the started activity instead of launching it, so its intent can
            // be inspected; a missing seek extra shows as -1.
            Intent vr = shadowOf(activity).getNextStartedActivity();
            activity.report("VR screen started: " + vr.getComponent().getShortClassName() + " with "
                    + vr.getParcelableExtra(SyvonexVrActivity.EXTRA_URL) + " from " + vr.getLongExtra(SyvonexVrActivity.EXTRA_SEEK_TO, -1) + " ms");
        }
        // The activity ignores the argument and stops the processor; the advance gives that stop
        // time to finish.
        activity.player.getTextureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        PlaybackFixture.advance(500);

        SyvonexVrSettingsActivity settings = Robolectric.buildActivity(SyvonexVrSettingsActivity.class).setup().get();
        activity.report("VR settings: sensitivity " + ((TextView) settings.findViewById(R.id.sensitivityLabel)).getText()
                + ", gaze time " + ((TextView) settings.findViewById(R.id.timeLabel)).getText());
        // Built from createIntent with 2000 and the panoramic Uri, then given a second of playback
        // before its player's position is read by reflection.
        SyvonexVrActivity vrScreen = Robolectric.buildActivity(SyvonexVrActivity.class,
                SyvonexVrActivity.createIntent(activity, 2000, panoramic)).setup().get();
        PlaybackFixture.advance(1000);
        Object vrPlayer = ReflectionHelpers.getField(vrScreen, "player");
        activity.report("VR screen on its own: " + panoramic + ", position "
                + ReflectionHelpers.callInstanceMethod(vrPlayer, "getCurrentPosition") + " ms of "
                + ReflectionHelpers.callInstanceMethod(vrPlayer, "getDuration") + " ms");
        // External media may fail to play, so the assertion applies only to the generated
        // playlists.
        if (media.isEmpty()) {
            assertTrue("the example plays its own playlists", played);
        }
    }
}
