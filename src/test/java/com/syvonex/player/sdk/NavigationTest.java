/*
 * Drives navigation through a started panoramic processor that PlaybackFixture builds: touches
 * dispatched to the player, shadow rotation-vector readings, direct move and zoom calls, and logo
 * overlays. start waits until the 1280x720 video size reaches the ViewPortTextureRenderer, then
 * zooms to 2 so there is room to pan. window waits for the renderer's shouldChangeBuffer flag to
 * clear before copying texture coordinates. The sensor test waits for renderer.runnable to become
 * null, so each assertion sees the applied change rather than a stale one. tearDown stops the
 * processor after every test.
 */
package com.syvonex.player.sdk;

import static com.syvonex.player.sdk.PlaybackFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On a started panoramic processor: touch, device rotation, programmatic moves, logos.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A new fixture, Activity and player come with each test instance.
     */
    private final PlaybackFixture fixture = new PlaybackFixture();
    private SyvonexProcessor processor;
    private ViewPortTextureRenderer renderer;

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * useAccelerometer decides whether the processor listens to the rotation sensor. The sensor
     * test passes true only after adding the shadow sensor.
     */
    private void start(boolean useAccelerometer) {
        processor = fixture.start(fixture.builder(PlayMode.PANORAMIC,
                PlaybackFixture.media("/media/pano.mp4", PlaybackFixture.video(1280, 720, 60000), null))
                .useAccelerometer(useAccelerometer));
        renderer = fixture.renderer();
        // The renderer learns the video size asynchronously, so zooming before this wait could act
        // on a renderer without its size.
        waitUntil(() -> renderer.getVideoWidth() == 1280);
        // moveAndZoomByCode relies on this starting zoom of 2, since 2 × 1.5 gives the 3 it
        // asserts.
        processor.zoom(2);
    }

    /**
     * The texture coordinates of the visible window once the render loop has applied every change.
     */
    private float[] window() {
        // The same AtomicBoolean is polled until it reads false, which means the pending
        // coordinate change has been applied.
        AtomicBoolean pending = ReflectionHelpers.getField(renderer, "shouldChangeBuffer");
        waitUntil(() -> !pending.get());
        return ((float[]) ReflectionHelpers.getField(renderer, "textureCoords")).clone();
    }

    /**
     * Sends a single-pointer event with meta state 0 through the player. The result is whether the
     * player consumed it.
     */
    private boolean touch(int action, float x, float y, long downTime, long eventTime) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        return fixture.player.dispatchTouchEvent(event);
    }

    /**
     * Two pointers, ids 0 and 1, on y = 360, centred on x = 640 and span apart. For example, span
     * 200 gives x = 540 and 740, matching the single finger that went down at 540.
     */
    private static MotionEvent twoFingers(int action, long downTime, long eventTime, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 640 + (i == 0 ? -span : span) / 2;
            coords[i].y = 360;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(downTime, eventTime, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Dragging 100 px left over 300 ms raises the first coordinate. Then 300 px in 10 ms and 200
     * px more by release give a fast fling, and one second of looper time lets it carry on.
     * Spreading two fingers from 200 to 400 px must raise the zoom.
     */
    @Test
    public void dragFlingAndPinchPanAndZoomTheWindow() {
        start(false);
        float left = window()[0];
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 700, 360, t, t);
        touch(MotionEvent.ACTION_MOVE, 600, 360, t, t + 300);
        float dragged = window()[0];
        assertTrue("dragging left shows what is right", dragged > left);
        touch(MotionEvent.ACTION_MOVE, 300, 360, t, t + 310);
        float beforeFling = window()[0];
        touch(MotionEvent.ACTION_UP, 100, 360, t, t + 320);
        PlaybackFixture.advance(1000);
        assertTrue("the fling carries the window on", window()[0] > beforeFling);

        double zoom = renderer.getCurrentZoom();
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 540, 360, t, t);
        // Pointer index 1 is shifted into the action bits, marking the second finger going down.
        fixture.player.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 10, 200));
        fixture.player.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t, t + 50, 300));
        fixture.player.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t, t + 100, 400));
        assertTrue("spreading two fingers zooms in", renderer.getCurrentZoom() > zoom);
    }

    /**
     * A 50 ms tap at one point calls the click listener with the player as the view. After
     * useTouchesToMove(false), the player no longer consumes a touch, and no click follows.
     */
    @Test
    public void tapCallsTheClickListenerUntilTouchesAreTurnedOff() {
        start(false);
        View[] clicked = new View[1];
        processor.setOnClickListener(v -> clicked[0] = v);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 640, 360, t, t);
        touch(MotionEvent.ACTION_UP, 640, 360, t, t + 50);
        assertSame(fixture.player, clicked[0]);

        processor.useTouchesToMove(false);
        clicked[0] = null;
        assertFalse(touch(MotionEvent.ACTION_DOWN, 640, 360, t + 100, t + 100));
        touch(MotionEvent.ACTION_UP, 640, 360, t + 100, t + 150);
        assertNull(clicked[0]);
    }

    /**
     * At 0 degrees this gives (s45, 0, 0, s45): a quarter turn about x, the upright pose.
     */
    private static float[] turnedBy(double degrees) {
        double half = Math.toRadians(degrees) / 2;
        float s45 = (float) Math.sin(Math.PI / 4);
        // An upright device turned about the vertical axis, as a rotation vector (x, y, z, w).
        return new float[]{(float) Math.cos(half) * s45, (float) Math.sin(half) * s45,
                (float) Math.sin(half) * s45, (float) Math.cos(half) * s45};
    }

    /**
     * The sensor is added before start so the processor can register with it. After the wait for
     * that registration, sixty readings calibrate the sensor and settle it. Five readings then
     * turn the device by -2 to -10 degrees, and the window must move. Turning device movement off
     * and on must remove and re-add the listener.
     */
    @Test
    public void turningTheDevicePansTheWindowOnceTheFirstFrameCame() {
        SensorManager manager = (SensorManager) fixture.activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        start(true);
        waitUntil(() -> !sensors.getListeners().isEmpty());
        float left = 0;
        for (int i = 0; i < 60; i++) {
            // The first twelve readings calibrate the sensor, the rest settle the smoothing.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, turnedBy(i < 12 ? i : 0)).build());
            // Each reading is applied before the next is sent, and the window is read only after
            // that.
            waitUntil(() -> renderer.runnable == null);
            left = window()[0];
        }
        for (int i = 1; i <= 5; i++) {
            // Steps of 2 degrees each, far below the 30-degree jump that the rules test shows
            // being ignored.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, turnedBy(-2 * i)).build());
            waitUntil(() -> renderer.runnable == null);
        }
        assertNotEquals(left, window()[0], 1e-4);

        processor.useAccelerometerToMove(false);
        assertTrue(sensors.getListeners().isEmpty());
        processor.useAccelerometerToMove(true);
        assertFalse(sensors.getListeners().isEmpty());
    }

    /**
     * moveX(100) raises the first coordinate and leaves the one at index 5 alone. moveY(100)
     * lowers index 5, and move(-200, -200) brings x back past its start. A reset reading must not
     * move the window. zoom(1.5) on top of 2 gives 3 and narrows the window.
     */
    @Test
    public void moveAndZoomByCode() {
        start(false);
        float[] before = window();
        processor.moveX(100);
        float[] afterX = window();
        assertTrue(afterX[0] > before[0]);
        assertEquals(before[5], afterX[5], 1e-6);
        processor.moveY(100);
        assertTrue(window()[5] < afterX[5]);
        processor.move(-200, -200);
        float[] moved = window();
        assertTrue(moved[0] < afterX[0]);

        // This matrix equals rotation(0) in NavigationRulesTest, sent with the reset flag set.
        processor.move(new double[]{1, 0, 0, 0, 0, -1, 0, 1, 0}, true);
        waitUntil(() -> renderer.runnable == null);
        assertEquals("a reset reading only sets where the device points", moved[0], window()[0], 1e-6);

        processor.zoom(1.5);
        assertEquals(3, renderer.getCurrentZoom(), 1e-6);
        // The gap between the values at indices 8 and 0 shrinks as zoom grows.
        assertTrue(window()[8] - window()[0] < moved[8] - moved[0]);
    }

    /**
     * A 200x100 logo is kept at its size, while a 1000x3072 one is halved to 500x1536. Each is
     * stored in imageOverlays under the id displayLogo returns, and hideLogo removes only the
     * given id. A top-left x of 1.5 lies outside 0 to 1 and throws IllegalArgumentException.
     */
    @Test
    public void logosAreScaledDownShownAndHidden() {
        start(false);
        Map<Integer, ImageOverlay> overlays = ReflectionHelpers.getField(renderer, "imageOverlays");
        int small = processor.displayLogo(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888),
                new PointF(0.1f, 0.1f), new PointF(0.2f, 0.1f));
        int large = processor.displayLogo(Bitmap.createBitmap(1000, 3072, Bitmap.Config.ARGB_8888),
                new PointF(0.5f, 0.5f), new PointF(0.2f, 0.3f));
        assertEquals(2, overlays.size());
        assertEquals(200, overlays.get(small).bitmap.getWidth());
        assertEquals(500, overlays.get(large).bitmap.getWidth());
        assertEquals(1536, overlays.get(large).bitmap.getHeight());

        processor.hideLogo(small);
        assertEquals(1, overlays.size());
        assertTrue(overlays.containsKey(large));
        try {
            processor.displayLogo(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                    new PointF(1.5f, 0), new PointF(0.1f, 0.1f));
            fail("a corner outside the window is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The logo's quad as drawn: its top and bottom edges in device coordinates (-1 to 1, up).
     */
    private float[] logoEdges(PointF topLeft, PointF size) {
        int id = processor.displayLogo(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), topLeft, size);
        Map<Integer, ImageOverlay> overlays = ReflectionHelpers.getField(renderer, "imageOverlays");
        // The buffer is read by absolute index, so its position is left unchanged.
        FloatBuffer quad = overlays.get(id).logoVertexBuffer;
        return new float[]{quad.get(1), quad.get(4)};
    }

    /**
     * A top of 0.5 maps to y = 1 - 2 × 0.5 = 0. A height of 0.1 covers 0.2 of the 2-unit range, so
     * the bottom edge is -0.2.
     */
    @Test
    public void logoHangsDownFromItsTopLeftCorner() {
        start(false);
        float[] edges = logoEdges(new PointF(0.5f, 0.5f), new PointF(0.2f, 0.1f));
        assertEquals(0f, edges[0], 1e-6);
        assertEquals(-0.2f, edges[1], 1e-6);
    }

    /**
     * A top of 0 maps to 1, and a height of 1 covers the full 2 units, down to -1.
     */
    @Test
    public void fullHeightLogoFillsTheScreenHeight() {
        start(false);
        float[] edges = logoEdges(new PointF(0, 0), new PointF(0.2f, 1));
        assertEquals(1f, edges[0], 1e-6);
        assertEquals(-1f, edges[1], 1e-6);
    }
}
