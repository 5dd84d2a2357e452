// Stand-in for the Cardboard SDK's Eye: which eye is drawn, its view matrix and its perspective projection.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    /** Degrees of the lens' field of view on each side of the eye's axis. */
    private static final float FIELD_OF_VIEW = 40;
    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    public Eye(int type) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
    }

    public int getType() {
        return type;
    }

    /** The viewer writes each frame's eye view (head view and eye offset) into this matrix. */
    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float side = zNear * (float) Math.tan(Math.toRadians(FIELD_OF_VIEW));
        Matrix.frustumM(perspective, 0, -side, side, -side, side, zNear, zFar);
        return perspective;
    }
}
