package com.syvonex.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Composite view that inflates the syvonex_player layout into itself and forwards the callbacks
 * of the inner TextureView to one listener of this SDK's own SurfaceTextureListener type.
 */
public class SyvonexPlayer extends FrameLayout {

    public interface SurfaceTextureListener {

        /**
         * Invoked when a {@link TextureView}'s SurfaceTexture is ready for use.
         *
         * @param surface The surface returned by
         *                {@link TextureView#getSurfaceTexture()}
         * @param width The width of the surface
         * @param height The height of the surface
         */
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        /**
         * Invoked when the {@link SurfaceTexture}'s buffers size changed.
         *
         * @param surface The surface returned by
         *                {@link TextureView#getSurfaceTexture()}
         * @param width The new width of the surface
         * @param height The new height of the surface
         */
        void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height);

        /**
         * Invoked when the specified {@link SurfaceTexture} is about to be destroyed.
         * If returns true, no rendering should happen inside the surface texture after this method
         * is invoked. If returns false, the client needs to call {@link SurfaceTexture#release()}.
         * Most applications should return true.
         *
         * @param surface The surface about to be destroyed
         */
        boolean onSurfaceTextureDestroyed(SurfaceTexture surface);

        /**
         * Invoked when the specified {@link SurfaceTexture} is updated through
         * {@link SurfaceTexture#updateTexImage()}.
         *
         * @param surface The surface just updated
         */
        void onSurfaceTextureUpdated(SurfaceTexture surface);
    }

    private TextureView textureView;
    private SurfaceTextureListener listener;
    private TextureView.SurfaceTextureListener textureViewListener;

    public SyvonexPlayer(Context context) {
        super(context);
        initializeViews(context);
    }

    public SyvonexPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SyvonexPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The TextureView is looked up once inflation has finished; initializeViews runs this too,
        // as a view made in code is never inflated. getSurfaceTexture, getTextureView and
        // setSurfaceTextureListener all read this field, so they depend on this step having run.
        this.textureView = findViewById(R.id.textureView);

        // Each callback reads the listener field when it fires. Replacing the listener redirects
        // later callbacks without registering again; clearing it unregisters this adapter.
        textureViewListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The return value goes back to the TextureView unchanged. True lets the
                // TextureView release the SurfaceTexture; false leaves the release to the
                // listener.
                return listener.onSurfaceTextureDestroyed(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                listener.onSurfaceTextureSizeChanged(surface, width, height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                listener.onSurfaceTextureUpdated(surface);
            }
        };
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.textureView.getSurfaceTexture();
    }

    public SurfaceTextureListener getSurfaceTextureListener() {
        return listener;
    }

    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
        // The adapter is registered with the TextureView only here, so no surface callbacks are
        // forwarded before the first call, nor after a null listener.
        this.textureView.setSurfaceTextureListener(listener == null ? null : textureViewListener);
    }

    public TextureView getTextureView() {
        return this.textureView;
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's views as direct children of
        // this FrameLayout.
        inflater.inflate(R.layout.syvonex_player, this);
        onFinishInflate();
    }
}
