package com.syvonex.player.sdk;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.syvonex.player.sdk.gles.EglCore;
import com.syvonex.player.sdk.gles.WindowSurface;

/**
 * Panoramic renderer that draws into the Surface of the given GLSurfaceView instead of a
 * SurfaceTexture, on its own GL thread like the other renderers.
 */
class GlSurfaceRenderer extends ViewPortTextureRenderer {

    private final GLSurfaceView glSurfaceView;

    GlSurfaceRenderer(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight,
                      OnFrameAvailableListener frameAvailableListener, GLSurfaceView glSurfaceView) {
        super(surfaceTexture, surfaceWidth, surfaceHeight, frameAvailableListener);
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void initGL() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        windowSurface = new WindowSurface(eglCore, glSurfaceView.getHolder().getSurface(), false);
        windowSurface.makeCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        isInitiated = true;
    }
}
