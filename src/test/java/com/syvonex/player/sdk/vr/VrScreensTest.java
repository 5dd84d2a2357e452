/*
 * Opens SyvonexVrActivity through Robolectric on a PlaybackFixture media item and steers it with
 * game rotation vector and accelerometer events sent through the shadow SensorManager. Time is
 * moved only by PlaybackFixture.advance, which also runs the host's 16 ms frames. look() solves
 * for the head quaternion that aims the picking eye at a control's centre. gaze() then waits out
 * the countdown. Private state (player, controls, camera, visibility) is read by reflection. The
 * settings tests drag the real seek bars and check both Prefs and the values the VR screen then
 * uses.
 */
package com.syvonex.player.sdk.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syvonex.player.sdk.PlaybackFixture;
import com.syvonex.player.sdk.VRPlayer;
import com.syvonex.player.sdk.vr.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * The VR screen as its viewer drives it (head turns through the game rotation vector, taps, shakes,
 * gaze countdowns) and the settings screen that tunes it.
 */
@RunWith(RobolectricTestRunner.class)
// The screen's own clock (System.currentTimeMillis) then follows Robolectric's.
@Config(instrumentedPackages = "com.syvonex.player.sdk.vr.")
public class VrScreensTest {
    /**
     * Length of the fixture video that open() plays, in ms.
     */
    private static final long DURATION = 60_000;
    /**
     * The extra 100 ms makes a wait of COUNTDOWN end after the default gaze countdown, not on it.
     */
    private static final long COUNTDOWN = SyvonexVrActivity.DEFAULT_PROGRESS + 100;
    // Control centres (the camera stands at z 0 at the default zoom) and a point off every control.
    private static final Vector3 PLAY = new Vector3(0, 0, 0.95f);
    private static final Vector3 PLUS_30 = new Vector3(-0.323f, 0, 0.87f);
    private static final Vector3 MINUS_30 = new Vector3(0.323f, 0, 0.87f);
    private static final Vector3 ZOOM_1X = new Vector3(-0.3882f, -0.132f, 0.81f);
    private static final Vector3 VOLUME_25 = new Vector3(0.3942f, -0.066f, 0.81f);
    private static final Vector3 EXIT = new Vector3(-0.9475f, 0.2f, 0.1f);
    /**
     * 0.6 above the play button; looking here and back restarts a countdown, and a tap while
     * looking here starts none.
     */
    private static final Vector3 AWAY = new Vector3(0, 0.6f, 0.95f);

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * These sensors are registered in setUp, before any activity resumes, so the host's
     * getDefaultSensor lookup finds the rotation vector and starts head tracking.
     */
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SyvonexVrActivity activity;

    @Before
    public void setUp() {
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(accelerometer);
    }

    private ActivityController<SyvonexVrActivity> open(long seekTo) {
        Uri uri = PlaybackFixture.media("/media/pano.mp4", PlaybackFixture.video(3840, 1920, DURATION), null);
        ActivityController<SyvonexVrActivity> controller = Robolectric.buildActivity(SyvonexVrActivity.class,
                SyvonexVrActivity.createIntent(context, seekTo, uri)).setup();
        activity = controller.get();
        // The 100 ms lets playback begin; playsItsUri... counts it: a 5 000 seek plus 100 plus a 1
        // 000 advance gives 6 100.
        PlaybackFixture.advance(100);
        return controller;
    }


    private VRPlayer player() {
        return (VRPlayer) read(activity, "player");
    }

    /**
     * getDeclaredField only sees fields declared on the owner's exact class. A missing field turns
     * into an AssertionError, so the test fails instead of erroring.
     */
    private static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void tap() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1).performClick();
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private void shake(float g) {
        // The whole reading is on z; shake(2) sends 2 × 9.81 m/s². The 200 ms pause keeps two
        // shakes apart as separate events.
        send(accelerometer, 0, 0, g * SensorManager.GRAVITY_EARTH);
        PlaybackFixture.advance(200);
    }

    private boolean controlsVisible() {
        return (Boolean) read(activity, "isControlsVisible");
    }

    /**
     * Turns the head so the left eye, the one that picks, looks at the point. The gaze runs along
     * the head's -z from the eye, 32 mm left of the camera; the camera looks along +z, so its frame
     * is the scene's turned half round y (scl(-1, 1, -1)).
     */
    private void look(Vector3 point) {
        Vector3 camera = new Vector3(0, 0, 0);
        Quaternion head = new Quaternion();
        for (int i = 0; i < 4; i++) {
            // The eye sits 32 mm to the left of the head's centre, so it moves as the head turns.
            // Each pass places the eye with the previous pass's head, and the new head aims from
            // there; four passes are taken as close enough.
            Vector3 eye = head.transform(new Vector3(-0.032f, 0, 0)).scl(-1, 1, -1).add(camera);
            head.setFromCross(new Vector3(0, 0, -1), point.cpy().sub(eye).nor().scl(-1, 1, -1));
        }
        // The host passes these four values to getRotationMatrixFromVector as the head view.
        send(rotation, head.x, head.y, head.z, head.w);
        // 50 ms covers several 16 ms frames, so the new head view is picked up before the caller
        // goes on.
        PlaybackFixture.advance(50);
    }

    /** Looks at a control and waits out the countdown; a tap first shows the controls. */
    private void gaze(Vector3 control, boolean tap) {
        look(control);
        if (tap) {
            tap();
        }
        PlaybackFixture.advance(COUNTDOWN);
    }

    @Test
    public void playsItsUriFromTheOffsetUntilDestroyed() {
        ActivityController<SyvonexVrActivity> controller = open(5_000);
        VRPlayer player = player();
        assertTrue(player.isPlaying());
        assertEquals(DURATION, player.getDuration());
        PlaybackFixture.advance(1_000);
        // 5 000 + 100 + 1 000 = 6 100, with 50 ms allowed for timing.
        assertEquals(6_100, player.getCurrentPosition(), 50);
        controller.pause().stop().destroy();
        assertFalse(player.isPlaying());
        assertEquals(-1, player.getCurrentPosition());
    }

    @Test
    public void tapTriggerAndDoubleShakeToggleControls() {
        open(0);
        look(AWAY);
        tap();
        assertTrue(controlsVisible());
        activity.onCardboardTrigger();
        assertFalse(controlsVisible());
        // One shake alone leaves the controls as they are; the second one toggles them.
        shake(2);
        assertFalse(controlsVisible());
        shake(2);
        assertTrue(controlsVisible());
    }

    @Test
    public void gazeOnPlayPausePausesAfterTheCountdownAndResumes() {
        open(0);
        PlaybackFixture.advance(COUNTDOWN);
        look(PLAY);
        tap();
        // Checks the boundary: 300 ms before COUNTDOWN it still plays, and at COUNTDOWN it has
        // paused.
        PlaybackFixture.advance(COUNTDOWN - 300);
        assertTrue(player().isPlaying());
        PlaybackFixture.advance(300);
        assertFalse(player().isPlaying());
        // Looking away and back restarts the countdown, so a full COUNTDOWN is needed again before
        // playback resumes.
        look(AWAY);
        look(PLAY);
        PlaybackFixture.advance(COUNTDOWN);
        assertTrue(player().isPlaying());
    }

    @Test
    public void seeksClampToTheEndAndTheStart() {
        open(50_000);
        // Pausing first keeps the position fixed, so each seek can be checked exactly.
        gaze(PLAY, true);
        gaze(PLUS_30, false);
        // 50 000 + 30 000 would pass 60 000, so the seek stops 10 ms short of the end at 59 990.
        assertEquals(DURATION - 10, player().getCurrentPosition());
        gaze(MINUS_30, false);
        assertEquals(DURATION - 10 - 30_000, player().getCurrentPosition());
        look(AWAY);
        // Looking away first restarts the gaze on MINUS_30. 29 990 − 30 000 would be −10, so the
        // seek clamps to 0.
        gaze(MINUS_30, false);
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void zoomChoicePersists() {
        open(0);
        gaze(ZOOM_1X, true);
        Prefs prefs = Prefs.from(context);
        assertEquals(SyvonexVrActivity.INDEX_ZOOM_1X, prefs.getZoomLevelIndex(-1));
        assertEquals(-2f, prefs.getZoomLevel(0), 0f);
    }

    @Test
    public void firstLaunchStandsTheCameraAtTheSelected3xLevel() {
        open(0);
        SparseArray<?> controls = (SparseArray<?>) read(activity, "controls");
        assertTrue(((Control) controls.get(SyvonexVrActivity.INDEX_ZOOM_3X)).isSelected());
        assertEquals(0f, ((Camera) read(activity, "cam")).position.z, 0f);
    }

    @Test
    public void progressBandRebuildsKeepNoOldMeshes() {
        open(0);
        PlaybackFixture.advance(1_000);
        // The managed-mesh status string stays the same after another second of progress updates,
        // so each band rebuild leaves no old meshes behind.
        String meshes = Mesh.getManagedStatus();
        PlaybackFixture.advance(1_000);
        assertEquals(meshes, Mesh.getManagedStatus());
    }

    @Test
    public void volumeChoiceReachesThePlayer() {
        open(0);
        gaze(VOLUME_25, true);
        // Reads VRPlayer's videoPlayer and then its ExoPlayer, which holds the volume that was
        // set.
        Object video = read(player(), "videoPlayer");
        assertEquals(0.25f, ((SimpleExoPlayer) read(video, "player")).getVolume(), 0f);
    }

    @Test
    public void exitFinishes() {
        open(0);
        gaze(EXIT, true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsStoreAndShowBothValuesAndTheVrScreenUsesThem() {
        SyvonexVrSettingsActivity settings = Robolectric.buildActivity(SyvonexVrSettingsActivity.class).setup().get();
        // The drags fall far past each end of the bar, so both values clamp: sensitivity to its
        // maximum, shown as "100", and time to 500 ms, shown as "0.5 sec".
        drag(settings.sensitivitySeekBar, Float.MAX_VALUE);
        drag(settings.timeSeekBar, -1);
        Prefs prefs = Prefs.from(context);
        assertEquals(SyvonexVrSettingsActivity.MAX_SENSITIVITY, prefs.getSensitivity(0), 0f);
        assertEquals(500, prefs.getProgressTime(0));
        settings = Robolectric.buildActivity(SyvonexVrSettingsActivity.class).setup().get();
        assertEquals("100", settings.sensitivityLabel.getText().toString());
        assertEquals("0.5 sec", settings.timeLabel.getText().toString());

        open(0);
        // With the stored sensitivity, two 1.5 g shakes leave the controls hidden.
        shake(1.5f);
        shake(1.5f);
        assertFalse(controlsVisible());
        look(PLAY);
        tap();
        // 600 ms is past the stored 500 ms countdown, so the pause shows that the VR screen uses
        // the stored time, not the default.
        PlaybackFixture.advance(600);
        assertFalse(player().isPlaying());
    }

    @Test
    public void reopenedSettingsPutTheTimeBarWhereItWasDragged() {
        drag(Robolectric.buildActivity(SyvonexVrSettingsActivity.class).setup().get().timeSeekBar, -1);
        SyvonexVrSettingsActivity settings = Robolectric.buildActivity(SyvonexVrSettingsActivity.class).setup().get();
        assertEquals(0, settings.timeSeekBar.getProgress());
    }

    /** A user's drag that ends at x on the bar. */
    private static void drag(SeekBar bar, float x) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Down and up
        // at the same x, with no moves between them, make a drag that ends at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
    }
}
