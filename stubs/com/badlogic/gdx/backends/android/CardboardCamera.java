// Stand-in for libGDX Cardboard backend's CardboardCamera: the eye's view applied after the
// camera's own look-at view, with the eye's projection.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class CardboardCamera extends Camera {
    private final Matrix4 eyeView = new Matrix4();
    private final Vector3 target = new Vector3();

    public void setEyeViewAdjustMatrix(Matrix4 eyeView) {
        this.eyeView.set(eyeView);
    }

    public void setEyeProjection(Matrix4 projection) {
        this.projection.set(projection);
    }

    @Override
    public void update() {
        update(true);
    }

    @Override
    public void update(boolean updateFrustum) {
        view.setToLookAt(position, target.set(position).add(direction), up).mulLeft(eyeView);
        combined.set(projection).mul(view);
        if (updateFrustum) {
            invProjectionView.set(combined).inv();
            frustum.update(invProjectionView);
        }
    }
}
