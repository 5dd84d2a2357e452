/*
 * Exercises SyvonexPlayer and SyvonexProcessor as an app would, under Robolectric. It covers the
 * player's forwarding of TextureView surface callbacks, the Builder's ordered parameter checks and
 * the playback states reported to the listener. It also covers renderer choice per mode and
 * surface type, decoder crop, pause and resume across mode switches, seeking, and the forwarding
 * of player events and errors. Each test gets a fresh PlaybackFixture and a 960x720, 10-second
 * video at /media/hd.mp4. Offsets are checked against the milliseconds that
 * PlaybackFixture.advance lets pass on the main looper, and tearDown stops whatever processor the
 * fixture holds.
 */
package com.syvonex.player.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.syvonex.player.sdk.exception.DroppedFramesException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SyvonexPlayer in an Activity, a processor built and started as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final PlaybackFixture fixture = new PlaybackFixture();
    /**
     * 960x720 is 4:3, narrower than the fixture's 1280x720 surface, so HD shows side bars.
     */
    private final Uri hd = PlaybackFixture.media("/media/hd.mp4", PlaybackFixture.video(960, 720, 10000), null);

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** A listener that adds each call, with its arguments after the surface, to calls. */
    private SyvonexPlayer.SurfaceTextureListener recorder(List<String> calls) {
        // Every listener method is answered by the handler. Boolean methods return true, so the
        // value onSurfaceTextureDestroyed forwards back can be checked.
        return (SyvonexPlayer.SurfaceTextureListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SyvonexPlayer.SurfaceTextureListener.class},
                (proxy, method, args) -> {
                    // args[0] is the surface and is dropped. For example,
                    // onSurfaceTextureAvailable(texture, 640, 360) records
                    // "onSurfaceTextureAvailable[640, 360]" and onSurfaceTextureUpdated(texture)
                    // records "onSurfaceTextureUpdated[]".
                    calls.add(method.getName() + Arrays.asList(args).subList(1, args.length));
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }

    /**
     * The TextureView's own listener is called directly; all four calls must reach the player's
     * listener in order, with the destroyed result passed back.
     */
    @Test
    public void viewForwardsTheTextureViewCallbacks() {
        List<String> calls = new ArrayList<>();
        fixture.player.setSurfaceTextureListener(recorder(calls));
        TextureView textureView = fixture.player.getTextureView();
        assertEquals(R.id.textureView, textureView.getId());
        SurfaceTexture texture = new SurfaceTexture(0);
        TextureView.SurfaceTextureListener inner = textureView.getSurfaceTextureListener();
        inner.onSurfaceTextureAvailable(texture, 640, 360);
        inner.onSurfaceTextureSizeChanged(texture, 320, 180);
        inner.onSurfaceTextureUpdated(texture);
        assertTrue(inner.onSurfaceTextureDestroyed(texture));
        assertEquals(Arrays.asList("onSurfaceTextureAvailable[640, 360]", "onSurfaceTextureSizeChanged[320, 180]",
                "onSurfaceTextureUpdated[]", "onSurfaceTextureDestroyed[]"), calls);
    }

    /**
     * A player made in code rather than inflated must forward too. Only the destroy call is
     * expected, since setting a surface texture by hand records nothing.
     */
    @Test
    public void viewMadeInCodeForwardsTheTextureViewCallbacks() {
        List<String> calls = new ArrayList<>();
        SyvonexPlayer player = new SyvonexPlayer(fixture.activity);
        fixture.activity.addContentView(player, new ViewGroup.LayoutParams(640, 360));
        player.setSurfaceTextureListener(recorder(calls));
        player.getTextureView().setSurfaceTexture(new SurfaceTexture(0));
        // Detaching the view destroys the TextureView's surface, which calls its listener.
        ((ViewGroup) player.getParent()).removeView(player);
        assertEquals(Arrays.asList("onSurfaceTextureDestroyed[]"), calls);
    }

    /**
     * With the listener cleared, detaching the view must release the SurfaceTexture itself, which
     * the overriding subclass records.
     */
    @Test
    public void clearedListenerLeavesTheSurfaceToTheTextureView() {
        fixture.player.setSurfaceTextureListener(recorder(new ArrayList<>()));
        fixture.player.setSurfaceTextureListener(null);
        List<String> released = new ArrayList<>();
        fixture.player.getTextureView().setSurfaceTexture(new SurfaceTexture(0) {
            @Override
            public void release() {
                released.add("released");
            }
        });
        ((ViewGroup) fixture.player.getParent()).removeView(fixture.player);
        assertEquals(Arrays.asList("released"), released);
    }

    /**
     * Passes only if build throws IllegalArgumentException carrying exactly this message.
     */
    private static void assertRejected(SyvonexProcessor.Builder builder, String message) {
        try {
            builder.build();
            fail("built without: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * One builder is reused, and each step supplies the piece the previous message asked for. The
     * messages show the check order: context, mode, info for the mode, its availability, the
     * player view, a texture, a non-null view, width and then height.
     */
    @Test
    public void builderChecksItsParametersInOrder() {
        SurfaceTexture texture = new SurfaceTexture(0);
        SyvonexPlayer unsized = new SyvonexPlayer(fixture.activity);
        assertRejected(new SyvonexProcessor.Builder(null), "Context is not set or is null");
        SyvonexProcessor.Builder builder = new SyvonexProcessor.Builder(fixture.activity);
        assertRejected(builder, "Mode should be set before use");
        // PANORAMIC is the chosen mode, but the only info given is for HD.
        assertRejected(builder.mode(PlayMode.PANORAMIC).info(PlayMode.HD, hd), "There is no info set for mode:PANORAMIC");
        assertRejected(builder.info(PlayMode.PANORAMIC, hd, false), "Mode:PANORAMICmode is not available");
        assertRejected(builder.mode(PlayMode.HD), "TextureView is not set or is null");
        assertRejected(builder.player(fixture.player), "Neither surface nor SurfaceTexture is send to processor");
        // A texture is now present, but the player is cleared again, so the view check fails.
        assertRejected(builder.texture(texture).player(null), "View is not set or is null");
        // An unlaid-out player has width 0 and no width was given.
        assertRejected(builder.player(unsized), "Width cannot be less or equal to 0");
        assertRejected(builder.width(640), "Height cannot be less or equal to 0");
        // The size falls back to the laid-out player's.
        SyvonexProcessor processor = builder.player(fixture.player).width(0).build();
        assertEquals(PlayMode.HD, processor.getPlayMode());
        assertTrue(fixture.player.getWidth() > 0);
    }

    /**
     * The listener sees "created", two "state 2", "state 3" and then "ready". Advancing the full
     * 10 s ends playback with "state 4" at offset 10000.
     */
    @Test
    public void playReachesReadyAndTheVideoSizeReachesTheRenderer() {
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.HD, hd));
        assertEquals(Arrays.asList("created", "state 2", "state 2", "state 3", "ready"), fixture.events);
        AspectRatioTextureRenderer renderer = fixture.renderer();
        // 4:3 video on a 16:9 surface: bars of 1/8 on each side.
        assertEquals(960, renderer.getVideoWidth());
        // The video is scaled to the surface height: 960 × 720 / 720 = 960 px wide, leaving 1280 -
        // 960 = 320 px, or 160 px per side, and 160 / 1280 = 0.125.
        assertEquals(0.125f, (float) ReflectionHelpers.getField(renderer, "deltaX"), 1e-6);
        PlaybackFixture.waitUntil(() -> ReflectionHelpers.<Boolean>getField(processor, "onFrameAvailable"));
        assertEquals(10000, processor.getDuration());
        PlaybackFixture.advance(10000);
        assertEquals("state 4", fixture.events.get(fixture.events.size() - 1));
        assertEquals(10000, processor.getCurrentOffset());
    }

    /**
     * Passing a GLSurfaceView to the builder selects GlSurfaceRenderer, and the player's surface
     * must end up on that renderer's texture.
     */
    @Test
    public void glSurfaceViewPlaysThroughGlSurfaceRenderer() {
        fixture.start(fixture.builder(PlayMode.HD, hd).surfaceView(new GLSurfaceView(fixture.activity)));
        GlSurfaceRenderer renderer = fixture.renderer();
        PlaybackFixture.waitUntil(fixture::playingIntoRenderer);
        PlaybackFixture.waitUntil(() -> renderer.getVideoWidth() == 960);
    }

    /**
     * A 1920x1088 coded frame cropped to rows 0 to 1079 gives a visible height of 1080. Both the
     * panoramic and the HD renderer must set upperLimit to 1080 / 1088 - 0.001, about 0.99168.
     */
    @Test
    public void decoderCropSetsBothRenderersUpperLimit() {
        MediaFormat format = PlaybackFixture.video(1920, 1088, 10000);
        format.setInteger("crop-left", 0);
        format.setInteger("crop-right", 1919);
        format.setInteger("crop-top", 0);
        format.setInteger("crop-bottom", 1079);
        Uri cropped = PlaybackFixture.media("/media/cropped.mp4", format, null);
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.PANORAMIC, cropped).info(PlayMode.HD, cropped));
        ViewPortTextureRenderer panoramic = fixture.renderer();
        assertEquals(1080, panoramic.getVideoHeight());
        assertEquals(1080f / 1088 - 0.001f, (float) ReflectionHelpers.getField(panoramic, "upperLimit"), 1e-6);
        processor.changePlayMode(PlayMode.HD);
        PlaybackFixture.waitUntil(() -> fixture.renderer() instanceof AspectRatioTextureRenderer
                && fixture.renderer().getVideoHeight() == 1080);
        assertEquals(1080f / 1088 - 0.001f, (float) ReflectionHelpers.getField(fixture.renderer(), "upperLimit"), 1e-6);
    }

    @Test
    public void pauseResumeAndStop() {
        // Built without fixture.start, so pause can come before "ready"; assigning
        // fixture.processor lets tearDown stop it.
        SyvonexProcessor processor = fixture.processor = fixture.builder(PlayMode.HD, hd).info(PlayMode.PANORAMIC, hd).build();
        processor.start();
        // Paused before the renderer is up: applied once it is.
        processor.pause();
        PlaybackFixture.waitUntil(() -> fixture.events.contains("ready"));
        PlaybackFixture.advance(1000);
        assertEquals(0, processor.getCurrentOffset());
        processor.resume();
        PlaybackFixture.advance(1000);
        assertEquals(1000, processor.getCurrentOffset());

        // A mode change while paused: the new mode is built paused, resume plays it.
        processor.pause();
        assertTrue(processor.changePlayMode(PlayMode.PANORAMIC));
        PlaybackFixture.waitUntil(() -> fixture.renderer() instanceof ViewPortTextureRenderer && fixture.playingIntoRenderer());
        PlaybackFixture.advance(1000);
        assertEquals(1000, processor.getCurrentOffset());
        processor.resume();
        PlaybackFixture.advance(1000);
        assertEquals(2000, processor.getCurrentOffset());

        // Resumed while the new mode is still being built: it restarts there and plays on.
        processor.pause();
        assertTrue(processor.changePlayMode(PlayMode.HD));
        processor.resume();
        PlaybackFixture.waitUntil(() -> fixture.renderer() instanceof AspectRatioTextureRenderer && fixture.playingIntoRenderer());
        int offset = processor.getCurrentOffset();
        // The rebuilt player restarts near 2000 ms, within 100 ms either way.
        assertEquals(2000, offset, 100);
        PlaybackFixture.advance(1000);
        assertEquals(offset + 1000, processor.getCurrentOffset());

        // "released" is already the last event when stop returns. Restarting waits for
        // getOutTexture to be null, and playback must then advance by the looper time again.
        processor.stop();
        assertEquals("released", fixture.events.get(fixture.events.size() - 1));
        PlaybackFixture.waitUntil(() -> processor.getOutTexture() == null);
        fixture.events.clear();
        processor.start();
        PlaybackFixture.waitUntil(() -> fixture.events.contains("ready"));
        offset = processor.getCurrentOffset();
        PlaybackFixture.advance(1000);
        assertEquals(offset + 1000, processor.getCurrentOffset());
    }

    /**
     * An unavailable mode is refused, as is switching to the current mode. A switch asked during
     * the PANORAMIC rebuild returns false, yet getPlayMode already reports HIGHLIGHT, and the
     * final renderer is an AspectRatioTextureRenderer near the 3000 ms jump target.
     */
    @Test
    public void modeSwitchKeepsPositionAndRunsTheSwitchAskedDuringTheRebuild() {
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.HD, hd).info(PlayMode.PANORAMIC, hd)
                .info(PlayMode.HIGHLIGHT, hd));
        processor.changeModeAvailability(PlayMode.HIGHLIGHT, false);
        assertFalse(processor.isModeAvailable(PlayMode.HIGHLIGHT));
        assertFalse(processor.changePlayMode(PlayMode.HIGHLIGHT));
        processor.jumpToTimestamp(3000);
        assertFalse(processor.changePlayMode(PlayMode.HD));

        TextureSurfaceRenderer first = fixture.renderer();
        assertTrue(processor.changePlayMode(PlayMode.PANORAMIC));
        processor.changeModeAvailability(PlayMode.HIGHLIGHT, true);
        assertFalse(processor.changePlayMode(PlayMode.HIGHLIGHT));
        assertEquals(PlayMode.HIGHLIGHT, processor.getPlayMode());
        PlaybackFixture.waitUntil(() -> fixture.renderer() != first && fixture.renderer() instanceof AspectRatioTextureRenderer
                && fixture.playingIntoRenderer());
        int offset = processor.getCurrentOffset();
        assertEquals(3000, offset, 100);
        PlaybackFixture.advance(500);
        assertEquals(offset + 500, processor.getCurrentOffset());
    }

    /**
     * jumpToTimestamp returns false before start. After start, jumpBackwards counts in seconds:
     * 4000 - 3 × 1000 = 1000, and 10 more would go below zero, so it stops at 0.
     */
    @Test
    public void seekAndJumpBackwardsClampAtZero() {
        SyvonexProcessor processor = fixture.builder(PlayMode.HD, hd).build();
        assertFalse(processor.jumpToTimestamp(1000));
        fixture.start(processor).pause();
        assertTrue(processor.jumpToTimestamp(4000));
        assertEquals(4000, processor.getCurrentOffset());
        processor.jumpBackwards(3);
        assertEquals(1000, processor.getCurrentOffset());
        processor.jumpBackwards(10);
        assertEquals(0, processor.getCurrentOffset());
    }

    @Test
    public void surfaceSizeAndTextureReachTheRenderer() {
        SyvonexProcessor processor = fixture.start(fixture.builder(PlayMode.HD, hd));
        AspectRatioTextureRenderer renderer = fixture.renderer();
        // With a 720x720 surface, deltaX drops from 0.125 to 0.
        processor.setSurfaceSize(720, 720);
        // A square surface is narrower than 4:3, so the bars go.
        assertEquals(0f, (float) ReflectionHelpers.getField(renderer, "deltaX"), 1e-6);
        SurfaceTexture texture = new SurfaceTexture(5);
        processor.setTexture(texture);
        assertSame(texture, processor.getTexture());
        assertSame(texture, ReflectionHelpers.getField(renderer, "texture"));
        // The processor's out texture is the renderer's video texture, not the SurfaceTexture just
        // set.
        assertSame(renderer.getVideoTexture(), processor.getOutTexture());
    }

    /**
     * Three non-live 4-second segments give a duration of 12000 ms. The proxy records the load
     * start and completion for the master playlist and then the media playlist. Metadata and
     * dropped frames must show in the EventLogger log, and the dropped frames must also reach
     * onError as a DroppedFramesException.
     */
    @Test
    public void eventListenersGetTheForwardedEvents() throws IOException {
        Uri hls = PlaybackFixture.hls(RuntimeEnvironment.getApplication().getCacheDir(), 3, false, new int[]{400000, 640, 360});
        List<String> loads = new ArrayList<>();
        SyvonexProcessor processor = fixture.builder(PlayMode.PANORAMIC, hls).build();
        assertNull(processor.getVideoDebugListener());
        processor.setAdaptiveMediaSourceEventListener((AdaptiveMediaSourceEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AdaptiveMediaSourceEventListener.class},
                (proxy, method, args) -> loads.add(method.getName() + " " + ((DataSpec) args[0]).uri.getLastPathSegment())));
        fixture.start(processor);
        assertEquals(Arrays.asList("onLoadStarted master.m3u8", "onLoadCompleted master.m3u8",
                "onLoadStarted media.m3u8", "onLoadCompleted media.m3u8"), loads);
        assertEquals(12000, processor.getDuration());
        processor.getMetadataOutput().onMetadata(new Metadata(new Metadata.Entry() {
            @Override
            public String toString() {
                return "TIT2";
            }
        }));
        processor.getVideoDebugListener().onDroppedFrames(3, 100, 1000);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            // Cuts everything from the first " [" on, keeping only the event name.
            logged.add(item.msg.replaceAll(" \\[.*", ""));
        }
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList("loadCompleted", "videoEnabled", "videoFormatChanged",
                "videoSizeChanged", "renderedFirstFrame", "metadata", "droppedFrames")));
        assertTrue(fixture.errors.get(0) instanceof DroppedFramesException);
    }

    /**
     * A path with no registered track fails to load. The ExoPlaybackException passed to onError
     * must wrap the same IOException the extractor listener got, the last state is 1 and "ready"
     * never comes.
     */
    @Test
    public void unreadableSourceReachesOnError() {
        List<IOException> loadErrors = new ArrayList<>();
        fixture.processor = fixture.builder(PlayMode.HD, Uri.parse("/media/missing.mp4")).build();
        fixture.processor.setExtractorEventListener(loadErrors::add);
        fixture.processor.start();
        PlaybackFixture.waitUntil(() -> !fixture.errors.isEmpty() && !loadErrors.isEmpty());
        ExoPlaybackException error = (ExoPlaybackException) fixture.errors.get(0);
        assertSame(loadErrors.get(0), error.getSourceException());
        assertEquals("state 1", fixture.events.get(fixture.events.size() - 1));
        assertFalse(fixture.events.contains("ready"));
    }
}
