/*
 * Turns the device's game rotation vector sensor into 3x3 rotation matrices for a listener. start
 * registers for that sensor at the fastest rate if the device has one. Each event goes through
 * calibrateSensor, which drops readings until the values begin to change and then skips a few
 * more; after that, the matrix is widened to doubles and sent to onMoveArr with a reset flag. The
 * flag is true on the first matrix after start, pause, resume or test, and false after that. pause
 * drops events without unregistering, while stop unregisters.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

class NavigationSensor implements SensorEventListener {

    private final static String TAG = NavigationSensor.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context context;
    private Sensor rotationSensor;
    private SensorManager sensorManager;
    /**
     * Last four rotation vector components seen while calibrating, compared with each new reading.
     */
    private final float calibrationSample[] = new float[4];
    private float[] orientation = new float[3];
    private NavigationSensorListener navigationListener;
    private boolean isCalibrated = false;
    /**
     * Static, so every instance shares it: a pause or resume on one instance marks the next matrix
     * of any instance as a reset.
     */
    private static boolean resetPreviousOrientation = true;
    private final static int SENSOR_CALIBRATION_CONST = 4; // this is a calibartion const for sensor
    /**
     * Counts events during calibration, then serves as the countdown of events still to skip.
     */
    private int sensorCalibration = 0;
    private boolean isPause = false;
    private boolean isStarted = false;

    public NavigationSensor(Context context, NavigationSensorListener navigationListener) {

        this.context = context;
        this.navigationListener = navigationListener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Log.w(TAG, "New Instance - NavigationSensor created");

    }

    public void resetOrientation() {

    }

    public boolean isPaused() {
        synchronized (this) {
            return isPause;
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean start() {
        synchronized (this) {
            // Guards against registering twice; stop clears isStarted so start can run again.
            if (isStarted) {
                Log.e(TAG, " Critical error!!!. Cant start two sensor instances. Close previous first");
                return false;
            }
            // Returns false and changes nothing if the device lacks a game rotation vector sensor.
            if (isSensorAvailable(Sensor.TYPE_GAME_ROTATION_VECTOR)) {
                Log.d(TAG, " Sensor is started ");
                isStarted = true;
                resetPreviousOrientation = true;
                // Each start recalibrates, so the first readings after a start are dropped again.
                isCalibrated = false;
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                return true;
            }
            return false;
        }
    }

    public void pause() {
        synchronized (this) {
            isPause = true;
            resetPreviousOrientation = true;
        }
    }

    public void resume() {
        synchronized (this) {
            isPause = false;
            resetPreviousOrientation = true;
        }
    }

    public void test() {
        synchronized (this) {
            resetPreviousOrientation = true;
        }
    }

    public void stop() {
        if (sensorManager != null) {
            Log.d(TAG, "Sensor is stopped sensorManager=" + sensorManager.hashCode());
            // isStarted is cleared so a later start can register again.
            isStarted = false;
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Paused events are dropped before calibration, so pausing does not advance the
        // calibration count.
        if (isPause) {
            return;

        }

        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            if (!calibrateSensor(event)) return;
            float rotation[] = new float[9];
            // A 9-element array receives a 3x3 row-major rotation matrix.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            sendRotationMatrixToNDK(rotation, resetPreviousOrientation);
        }
    }

    private boolean calibrateSensor(final SensorEvent event) {
        if (!isCalibrated) {
            // The first five events (counts 0 to 4) only record samples; from the sixth on, the
            // first event whose values differ from the previous reading ends calibration.
            if (sensorCalibration++ > SENSOR_CALIBRATION_CONST) {
                // The non-short-circuit | still compares all four values; any one difference is
                // enough.
                if ((event.values[0] != calibrationSample[0]) |
                        (event.values[1] != calibrationSample[1]) |
                        (event.values[2] != calibrationSample[2]) |
                        (event.values[3] != calibrationSample[3])) {
                    isCalibrated = true;
                    // Sets the countdown to 5, so this changed event and the next five are
                    // dropped, and the seventh event after it is the first one sent.
                    sensorCalibration = SENSOR_CALIBRATION_CONST + 1;
                    return false;
                }
            }
            calibrationSample[0] = event.values[0];
            calibrationSample[1] = event.values[1];
            calibrationSample[2] = event.values[2];
            calibrationSample[3] = event.values[3];
            // Samples are refreshed on every uncalibrated event, so each comparison is against the
            // reading just before it.
            return false;
        } else if (isCalibrated && sensorCalibration > 0) {
            sensorCalibration--;
            return false;
        }
        return true;
    }

    private boolean isSensorAvailable(int sensorType) {
        // Scans the full sensor list for a matching type instead of asking for a default sensor.
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : deviceSensors) {
            if (sensor.getType() == sensorType) {
                return true;
            }
        }
        return false;
    }

    private void sendRotationMatrixToNDK(float[] rotationMatrix, boolean reset) {
        // Widened to doubles element by element for the listener.
        double [] widenedMatrix = new double[rotationMatrix.length];
        for (int i = 0; i < rotationMatrix.length; i++) {
            widenedMatrix[i] = rotationMatrix[i];
        }
        navigationListener.onMoveArr(widenedMatrix, reset);
        // Cleared only after the listener returns, so one matrix per reset request carries true.
        resetPreviousOrientation = false;
    }

    interface NavigationSensorListener {
        public void onMove(float pitch, float yaw);

        public void sendError(String text);

        public void onMoveArr(double[] rotationMatrix, boolean reset);
    }


}
