package com.syvonex.player.sdk.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface of an EglCore, with the calls the renderers make on it.
 */
public class EglSurfaceBase {
    protected EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Makes the window surface; the surface is a Surface or a SurfaceTexture.
     */
    public void createWindowSurface(Object surface) {
        eglSurface = eglCore.createWindowSurface(surface);
    }

    /**
     * Width in pixels; 0 where EGL can't tell.
     */
    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Draws into this surface while reading from the other one, as glBlitFramebuffer needs.
     */
    public void makeCurrentReadFrom(EglSurfaceBase readSurface) {
        eglCore.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }
}
