/*
 * Listens to the accelerometer and counts shakes. Each reading becomes a magnitude in units of g,
 * and readings above the threshold are debounced and counted before the count goes to the
 * listener. start() registers with the sensor manager and stop() unregisters. The listener's
 * return value decides whether counting starts over.
 */
package com.syvonex.player.sdk.vr;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class ShakeDetector implements SensorEventListener {
    /**
     * Readings within 100 ms of the last counted shake are ignored; a gap over 1000 ms starts the
     * count again from zero.
     */
    private static final int SHAKE_SLOP_TIME_MS = 100;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 1000;

    /**
     * Measured in g; a device at rest reads about 1 g from gravity alone, so 1.2 needs extra
     * movement.
     */
    private float shakeThresholdGravity = 1.2f;
    private long shakeTimestamp;
    private int shakeCount;
    private OnShakeListener shakeListener;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    public interface OnShakeListener {
        boolean onShake(int count);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (shakeListener == null)
            return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float gravityX = x / SensorManager.GRAVITY_EARTH;
        float gravityY = y / SensorManager.GRAVITY_EARTH;
        float gravityZ = z / SensorManager.GRAVITY_EARTH;

        // Length of the acceleration vector in g; (0, 0, 9.81) gives about 1.
        float amplitude = (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);

        if (amplitude > shakeThresholdGravity) {
            final long now = System.currentTimeMillis();
            // The timestamp updates only for counted shakes, so ignored readings do not extend the
            // window. Shakes at 0, 50 and 400 ms count 1, skip and 2, and a shake at 1600 ms
            // starts again at 1.
            if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                shakeCount = 0;
            }

            shakeTimestamp = now;
            shakeCount++;
            // Returning true makes the next counted shake count as 1.
            boolean resetCount = shakeListener.onShake(shakeCount);
            if (resetCount)
                shakeCount = 0;
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setOnShakeListener(OnShakeListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    public void setShakeThreshold(float shakeThresholdGravity) {
        this.shakeThresholdGravity = shakeThresholdGravity;
    }

    public boolean start(SensorManager sensorManager) {
        this.sensorManager = sensorManager;

        // Already registered, so it returns without registering twice; the new manager is still
        // stored for stop().
        if (accelerometer != null)
            return true;

        // getDefaultSensor gives null on a device without an accelerometer, and start() then
        // returns false.
        accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;

            this.sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }

        return accelerometer != null;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Cleared so a later start() registers again.
            accelerometer = null;
        }
    }
}
