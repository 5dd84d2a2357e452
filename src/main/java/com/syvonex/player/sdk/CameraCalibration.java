/*
 * Wraps a native camera calibration object, held as a long handle, that is built from a
 * calibration XML file either directly or sized to a given frame width and height. The frame-size
 * getters and the transform-matrix helper pass that handle into static native methods, and
 * finalize releases it when the wrapper is collected. The int constants name kinds of movement;
 * the movement and rotation methods are native instance methods that also take a handle argument.
 */
package com.syvonex.player.sdk;

final class CameraCalibration {

    public static final int PAN = 1;
    public static final int TILT = 2;
    public static final int ROLL = 3;
    public static final int ZOOM = 4;
    public static final int ROTATION_MATRIX = 5;
    public static final int ROTATION_MATRIX_RESET = 6;
    public static final int START_PAN = 7;
    public static final int END_PAN = 8;

    /**
     * Handle to the native object; 0 means none was created, and finalize frees only a non-zero
     * handle.
     */
    private long nativeObj = 0;

    /**
     * Leaves nativeObj at 0, so an instance made this way owns nothing to free.
     */
    private CameraCalibration() {
    }

    public CameraCalibration(String xmlCalibrationFile, int frameWidth, int frameHeight) {
        nativeObj = createFrameCameraFromPanoXml(xmlCalibrationFile, frameWidth, frameHeight);
    }

    public CameraCalibration(String xmlCalibrationFile) {
        nativeObj = initFromXml(xmlCalibrationFile);
    }


    private static native double getFrameWidth(long nativeObj);

    @Override
    protected void finalize() throws Throwable {
        if (nativeObj != 0) {
            freeCamereCalibration(nativeObj);
        }
        // Zeroing after the free means a repeated finalize call cannot release the same handle
        // twice.
        nativeObj = 0;
        super.finalize();
    }

    private native long createFrameCameraFromPanoXml(String xmlCalibrationFile, int frameWidth, int frameHeight);

    private native long initFromXml(String xmlCalibrationFile);

    private static native void freeCamereCalibration(long object);

    private static native double getFrameHeight(long nativeAddress);

    public native void processMove(int type, double delta, long nativeObj);

    public native void updateRotation(double[] rotationMatrix, boolean reset, long nativeObj);

    public native void startMovementFrom(double x, double y);

    public native void endMovementAt(long nativeObj, double x, double y);

    public static native double[] calculateTransformMatrixByBlock(long oldCamera, long newCamera, int newFrameWidth, int newFrameHeight, int blockX, int blockY);

    public double[] calculateTransformMatrixByBlock(CameraCalibration newCamera, int newFrameWidth, int newFrameHeight, int blockX, int blockY) {
        // Passes this camera's handle as the old camera and newCamera's as the new one; a null
        // newCamera throws NullPointerException here, before native code runs.
        return calculateTransformMatrixByBlock(getNativeObj(), newCamera.getNativeObj(), newFrameWidth, newFrameHeight, blockX, blockY);
    }

    public double getFrameHeight() {
        return getFrameHeight(nativeObj);
    }

    public double getFrameWidth() {
        return getFrameWidth(nativeObj);
    }

    public long getNativeObj() {
        return nativeObj;
    }
}
