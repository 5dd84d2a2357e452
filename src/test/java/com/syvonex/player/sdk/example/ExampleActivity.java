/*
 * An app screen that shows a SyvonexPlayer taken from its layout and drives a SyvonexProcessor
 * through the TextureView's surface callbacks. The processor is built only once the surface is
 * available, with the panoramic and HD URIs from the intent's extras, the surface and its size,
 * and a listener. Size changes are passed on, and destroying the surface stops the processor.
 * switchMode, openVr and the package-private fields are reached by ExampleRun, and every listener
 * callback ends up in report.
 */
package com.syvonex.player.sdk.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syvonex.player.sdk.OnPlayerReadyListener;
import com.syvonex.player.sdk.PlayMode;
import com.syvonex.player.sdk.SyvonexPlayer;
import com.syvonex.player.sdk.SyvonexProcessor;

/**
 * The README's example: an app screen whose layout holds a SyvonexPlayer. It plays a panoramic and
 * an HD stream, switches between them and opens the VR screen.
 */
public class ExampleActivity extends Activity implements SyvonexPlayer.SurfaceTextureListener {
    /**
     * Intent extra keys under which the two stream Uris arrive.
     */
    public static final String EXTRA_PANORAMIC = "panoramic";
    public static final String EXTRA_HD = "hd";

    /**
     * Package-private so that ExampleRun in this package can read them.
     */
    SyvonexPlayer player;
    SyvonexProcessor processor;
    SimpleExoPlayer exoPlayer;

    /**
     * Only reports what happens, except that onPlayerCreated keeps the ExoPlayer so its video
     * format can be read later.
     */
    private final OnPlayerReadyListener listener = new OnPlayerReadyListener() {
        @Override
        public void onPlayerReady() {
            report("onPlayerReady, mode " + processor.getPlayMode());
        }

        @Override
        public void onPlayerReleased() {
            report("onPlayerReleased");
        }

        @Override
        public void onPlayerCreated(SimpleExoPlayer player) {
            exoPlayer = player;
            report("onPlayerCreated");
        }

        @Override
        public void onError(Exception e) {
            // The cause is appended only when there is one.
            report("onError: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
        }

        @Override
        public void onPlayerStateChanged(int playbackState) {
            report("onPlayerStateChanged " + playbackState);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syvonex_player_example);
        // Expects the layout's root view to be the SyvonexPlayer.
        player = (SyvonexPlayer) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        player.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Built here because the builder needs the surface and its size; processor stays null
        // until this callback has run, so the other methods depend on it.
        processor = new SyvonexProcessor.Builder(getApplicationContext())
                .info(PlayMode.PANORAMIC, (Uri) getIntent().getParcelableExtra(EXTRA_PANORAMIC))
                .info(PlayMode.HD, (Uri) getIntent().getParcelableExtra(EXTRA_HD))
                .player(player)
                .texture(surface)
                .width(width)
                .height(height)
                .listener(listener)
                .build();
        processor.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Keeps the processor's rendering size in step with the view.
        processor.setSurfaceSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself once playback
        // is stopped.
        processor.stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    void switchMode() {
        // HD switches to PANORAMIC; any other mode switches to HD.
        processor.changePlayMode(processor.getPlayMode() == PlayMode.HD ? PlayMode.PANORAMIC : PlayMode.HD);
    }

    void openVr() {
        processor.startVR(this);
    }

    void report(String line) {
        // Prefixed so the example's output stands out among other log lines.
        System.out.println("example: " + line);
    }
}
