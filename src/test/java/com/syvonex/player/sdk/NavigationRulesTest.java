/*
 * Checks the panning, zooming and sensor rules directly on a ViewPortTextureRenderer and a
 * NavigationSensor, with no started processor. renderer builds a renderer whose video is the same
 * size as its surface. window draws once and copies the texture coordinates, which it reads by
 * reflection. feed pushes a rotation matrix through move and runs the posted runnable on the test
 * thread. The sensor test registers a game rotation vector sensor with Robolectric's shadow sensor
 * manager before the NavigationSensor starts.
 */
package com.syvonex.player.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules under panning, zooming and the sensor, on the renderer and the sensor themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    /**
     * The video size equals the surface size, and the GL components are created here so that tests
     * can call draw and zoom on the test thread.
     */
    private static ViewPortTextureRenderer renderer(int width, int height) {
        ViewPortTextureRenderer renderer = new ViewPortTextureRenderer(null, width, height, null);
        renderer.setVideoSize(width, height);
        renderer.initGLComponents();
        return renderer;
    }

    /**
     * draw applies any pending change to the coordinates first; the clone means the returned array
     * no longer changes when later draws run.
     */
    private static float[] window(ViewPortTextureRenderer renderer) {
        renderer.draw();
        return ((float[]) ReflectionHelpers.getField(renderer, "textureCoords")).clone();
    }

    /**
     * Zoom factors multiply. The 1600x900 video stops at 4, while the shorter 800x400 video still
     * accepts a total of 8.
     */
    @Test
    public void zoomStopsAtTheCapWhichShortVideosRaise() {
        ViewPortTextureRenderer hd = renderer(1600, 900);
        hd.zoom(4);
        // 4 × 1.5 would be 6, but it is held at the cap of 4.
        hd.zoom(1.5);
        assertEquals(4, hd.getCurrentZoom(), 1e-6);

        ViewPortTextureRenderer small = renderer(800, 400);
        small.zoom(4);
        // 4 × 2 = 8 is reached, so this video's cap is at least 8.
        small.zoom(2);
        assertEquals(8, small.getCurrentZoom(), 1e-6);
    }

    /**
     * At zoom 2, a huge move one way pins the values at indices 0 and 5 to 0. The opposite huge
     * move pins those at indices 8 and 13 to 1.
     */
    @Test
    public void windowIsClampedInsideTheTexture() {
        ViewPortTextureRenderer renderer = renderer(1600, 900);
        renderer.zoom(2);
        renderer.move(-100000, 100000);
        float[] coords = window(renderer);
        assertEquals(0f, coords[0], 1e-6);
        assertEquals(0f, coords[5], 1e-6);

        renderer.move(100000, -100000);
        coords = window(renderer);
        assertEquals(1f, coords[8], 1e-6);
        assertEquals(1f, coords[13], 1e-6);
    }

    /**
     * At 0 degrees the matrix is {1,0,0, 0,0,-1, 0,1,0}, the same one moveAndZoomByCode passes as
     * a reset reading.
     */
    private static double[] rotation(double panDegrees) {
        double p = Math.toRadians(panDegrees);
        // Upright device turned about the vertical axis: Rz(p) * Rx(90 degrees), row-major.
        return new double[]{
                Math.cos(p), 0, Math.sin(p),
                Math.sin(p), 0, -Math.cos(p),
                0, 1, 0};
    }

    /**
     * false marks the reading as not a reset. The runnable that move leaves on the renderer is run
     * here, and the window's first coordinate is returned.
     */
    private static float feed(ViewPortTextureRenderer renderer, double panDegrees) {
        renderer.move(rotation(panDegrees), false);
        renderer.runnable.run();
        return window(renderer)[0];
    }

    @Test
    public void rotationPansTheWindowButAJumpOfThirtyDegreesOrMoreDoesNot() {
        ViewPortTextureRenderer renderer = renderer(1600, 900);
        // Zooming in leaves the window room to move inside the texture.
        renderer.zoom(3);
        float x = 0;
        // Forty identical readings let the smoothing settle, so x is the resting position.
        for (int i = 0; i < 40; i++) {
            x = feed(renderer, 0);
        }
        // After smoothing, a half turn shows as pan steps of about 3, 9, then 58 degrees.
        float first = feed(renderer, 170);
        float second = feed(renderer, 170);
        assertNotEquals(x, first, 1e-6);
        assertNotEquals(first, second, 1e-6);
        // The third smoothed step, about 58 degrees, is 30 or more, so the window stays where the
        // second step left it.
        assertEquals(second, feed(renderer, 170), 1e-6);
    }

    /**
     * Thirteen readings whose x part grows by 0.01 each time. No callback arrives up to sample
     * index 10. Index 11 gives the first call, with reset true, and index 12 gives the second,
     * with reset false. After pause, a further reading adds nothing.
     */
    @Test
    public void sensorDropsItsCalibrationSamples() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadow.addSensor(rotationSensor);
        // Records the reset flag of each onMoveArr call in arrival order.
        final List<Boolean> resets = new ArrayList<>();
        NavigationSensor sensor = new NavigationSensor(context, new NavigationSensor.NavigationSensorListener() {
            @Override
            public void onMove(float pitch, float yaw) {
            }

            @Override
            public void sendError(String text) {
            }

            @Override
            public void onMoveArr(double[] rotationMatrix, boolean reset) {
                resets.add(reset);
            }
        });
        assertTrue(sensor.start());
        assertFalse("a second start is refused", sensor.start());
        for (int i = 0; i < 13; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationSensor, new float[]{0.01f * i, 0, 0, 1}).build());
            // Five samples, the first change, then five more are dropped.
            assertEquals("after sample " + i, i < 11 ? 0 : i - 10, resets.size());
        }
        assertEquals(true, resets.get(0));
        assertEquals(false, resets.get(1));
        // After pause the listener must no longer receive events; the size stays at 2.
        sensor.pause();
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationSensor, new float[]{0.5f, 0, 0, 1}).build());
        assertEquals("a paused sensor sends nothing", 2, resets.size());
    }
}
