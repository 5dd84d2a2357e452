package com.syvonex.player.sdk.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class WindowSurface extends
        EglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.  This is convenient, but can interfere with framework classes that expect to
     * manage the Surface themselves (e.g. if you release a SurfaceView's Surface, the
     * surfaceDestroyed() callback won't fire).
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);

        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * Associates an EGL surface with the SurfaceTexture.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createWindowSurface(surfaceTexture);
    }

    /**
     * Recreates the EGL surface for the held Surface using a new EglCore.
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // The field is replaced before createWindowSurface so the new surface is built on the new
        // core.
        eglCore = newEglCore;          //refresh EglCore
        createWindowSurface(mSurface); //recreate surfaces
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     * <p>
     * Does not require that the surface's EGL context be current.
     */
    public void release() {
        releaseEglSurface();
        if(mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            // Cleared so a repeated release() never releases the Surface twice.
            mSurface = null;
        }
    }
}
