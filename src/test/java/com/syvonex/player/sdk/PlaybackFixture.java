package com.syvonex.player.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared support for playback tests: an Activity with a SyvonexPlayer inflated from a layout, media
 * registered with ShadowMediaExtractor or written as HLS playlists, a processor built and started
 * as an app does it, and waitUntil for what the GL thread does.
 */
public final class PlaybackFixture implements OnPlayerReadyListener {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final SyvonexPlayer player;
    /** What the listener got, in order: "created", "ready", "state 3", "error <message>", "released". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<Exception> errors = new CopyOnWriteArrayList<>();
    public SyvonexProcessor processor;

    public PlaybackFixture() {
        // The example app's layout, whose root is the player.
        activity.setContentView(com.syvonex.player.sdk.example.R.layout.syvonex_player_example);
        player = (SyvonexPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A video track's format as MediaExtractor reports it.
     */
    public static MediaFormat video(int width, int height, long durationMs) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        return video;
    }

    /**
     * Registers the video track, and an AAC audio track of audioBytes unless null, for the path.
     */
    public static Uri media(String path, MediaFormat video, byte[] audioBytes) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[]{0, 0, 0, 1});
        if (audioBytes != null) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            audio.setLong(MediaFormat.KEY_DURATION, video.getLong(MediaFormat.KEY_DURATION));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, audioBytes);
        }
        return Uri.parse(path);
    }

    /**
     * Writes a master playlist with one variant per {bandwidth, width, height} and the variants'
     * media playlist of segmentCount 4-second segments; no end tag makes it live.
     */
    public static Uri hls(File dir, int segmentCount, boolean live, int[]... variants) throws IOException {
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (int[] v : variants) {
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[0]).append(",RESOLUTION=")
                    .append(v[1]).append('x').append(v[2]).append("\nmedia.m3u8\n");
        }
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < segmentCount; i++) {
            media.append("#EXTINF:4.0,\nsegment").append(i).append(".ts\n");
        }
        media.append(live ? "" : "#EXT-X-ENDLIST\n");
        Files.write(new File(dir, "media.m3u8").toPath(), media.toString().getBytes());
        File file = new File(dir, "master.m3u8");
        Files.write(file.toPath(), master.toString().getBytes());
        return Uri.fromFile(file);
    }

    /**
     * A builder as an app fills it: the stream, this player and its texture, the size, this listener.
     */
    public SyvonexProcessor.Builder builder(PlayMode mode, Uri uri) {
        return new SyvonexProcessor.Builder(activity).info(mode, uri).player(player)
                .texture(new SurfaceTexture(0)).width(WIDTH).height(HEIGHT).listener(this);
    }

    /**
     * Builds and starts the processor, then waits until the player is ready.
     */
    public SyvonexProcessor start(SyvonexProcessor.Builder builder) {
        return start(builder.build());
    }

    /**
     * Starts the processor (stop() stops it later), then waits until the player is ready.
     */
    public SyvonexProcessor start(SyvonexProcessor processor) {
        this.processor = processor;
        processor.start();
        waitUntil(() -> events.contains("ready"));
        return processor;
    }

    /**
     * Stops the processor and waits until its renderer thread has finished.
     */
    public void stop() {
        if (processor != null) {
            processor.stop();
            waitUntil(() -> processor.getOutTexture() == null);
        }
    }

    /**
     * The processor's current renderer (AspectRatio-, ViewPort- or GlSurfaceRenderer).
     */
    public <T extends TextureSurfaceRenderer> T renderer() {
        return ReflectionHelpers.getField(processor, "videoTextureRenderer");
    }

    /**
     * True once the current renderer's GL thread is up and the player plays into its texture.
     */
    public boolean playingIntoRenderer() {
        TextureSurfaceRenderer renderer = renderer();
        Surface surface = ReflectionHelpers.getField(ReflectionHelpers.getField(processor, "videoPlayer"), "surface");
        return renderer != null && surface != null && renderer.getVideoTexture() != null
                && shadowOf(surface).getSurfaceTexture() == renderer.getVideoTexture();
    }

    /**
     * Lets ms of main-looper time pass: the player's clock, its frames and posted work.
     */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper in 10 ms steps, with short real sleeps for the renderer's GL thread,
     * until the condition holds; fails after 5 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onPlayerReady() {
        events.add("ready");
    }

    @Override
    public void onPlayerReleased() {
        events.add("released");
    }

    @Override
    public void onPlayerCreated(SimpleExoPlayer player) {
        events.add("created");
    }

    @Override
    public void onError(Exception e) {
        errors.add(e);
        events.add("error " + e.getMessage());
    }

    @Override
    public void onPlayerStateChanged(int playbackState) {
        events.add("state " + playbackState);
    }
}
