// Stand-in for ExoPlayer 2's SimpleExoPlayer (r2.5 API as this SDK calls it, plus this SDK's getRenderers() and
// getVideoOutputFormat()): a plain media engine without decoders. prepare() reads the source on the player's
// looper and walks IDLE, BUFFERING, READY, ENDED; the position runs on SystemClock.elapsedRealtime while
// playing and stops at the duration; each frame interval while playing draws a frame into the video Surface
// and lets the renderers read their tracks' samples. A video and an audio MediaCodecRenderer.
package com.google.android.exoplayer2;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player, MappingTrackSelector.InvalidationListener {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private static final long DEFAULT_FRAME_INTERVAL_MS = 40;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final MediaCodecRenderer videoRenderer = new MediaCodecRenderer(C.TRACK_TYPE_VIDEO);
    private final MediaCodecRenderer audioRenderer = new MediaCodecRenderer(C.TRACK_TYPE_AUDIO);
    private final MediaCodecRenderer[] renderers = {videoRenderer, audioRenderer};
    private final DecoderCounters videoCounters = new DecoderCounters();
    private final DecoderCounters audioCounters = new DecoderCounters();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final MappingTrackSelector trackSelector;
    private final Runnable loader = this::load;
    private final Runnable ticker = this::tick;
    private final Runnable seekDone = this::finishSeek;
    private VideoListener videoListener;
    private VideoRendererEventListener videoDebugListener;
    private AudioRendererEventListener audioDebugListener;
    private MetadataRenderer.Output metadataOutput;
    private MediaSource source;
    private TrackGroupArray trackGroups;
    private MediaFormat videoOutputFormat;
    private volatile Surface surface;
    private boolean firstFrameRendered;
    private boolean videoSizePending;
    private volatile int playbackState = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long durationMs = C.TIME_UNSET;
    private volatile boolean dynamic;
    private volatile long positionMs;
    private volatile long positionUpdateTimeMs;
    private float volume = 1f;

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.init(this);
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    /**
     * Kept only: the stand-in has no metadata renderer, so no Metadata reaches it.
     */
    public void setMetadataOutput(MetadataRenderer.Output output) {
        metadataOutput = output;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        firstFrameRendered = false;
        videoSizePending = true;
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            renderFrame();
        }
    }

    public void prepare(MediaSource mediaSource) {
        handler.removeCallbacks(loader);
        handler.removeCallbacks(seekDone);
        releaseMedia();
        source = mediaSource;
        firstFrameRendered = false;
        setState(STATE_BUFFERING);
        // The source is read on the player's own looper, not on a separate loading thread as in
        // ExoPlayer, so a slow read holds up that looper.
        handler.post(loader);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            updatePlayback();
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = clamp(Math.max(0, positionMs));
        positionUpdateTimeMs = SystemClock.elapsedRealtime();
        if (trackGroups != null) {
            source.seekToUs(this.positionMs * 1000);
            for (MediaCodecRenderer renderer : renderers) {
                renderer.resetPosition();
            }
        }
        if (playbackState == STATE_READY || playbackState == STATE_ENDED || handler.hasCallbacks(seekDone)) {
            setState(STATE_BUFFERING);
            handler.removeCallbacks(seekDone);
            handler.post(seekDone);
        }
    }

    public long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            return clamp(positionMs + SystemClock.elapsedRealtime() - positionUpdateTimeMs);
        }
        return positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    public boolean isCurrentWindowDynamic() {
        return dynamic;
    }

    public void setVolume(float volume) {
        // Only stored: no audio is played in this stub, unlike ExoPlayer, which passes the volume
        // on to its audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getRendererCount() {
        // Two here, video and audio, while ExoPlayer's SimpleExoPlayer also builds text and
        // metadata renderers.
        return renderers.length;
    }

    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    public Renderer[] getRenderers() {
        return renderers;
    }

    public MediaFormat getVideoOutputFormat() {
        return videoOutputFormat;
    }

    public void release() {
        handler.removeCallbacks(loader);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(seekDone);
        releaseMedia();
        listeners.clear();
        surface = null;
        playbackState = STATE_IDLE;
    }

    /**
     * Selects the renderers' tracks again, e.g. after a selection override changed.
     */
    @Override
    public void onTrackSelectionsInvalidated() {
        if (trackGroups == null) {
            return;
        }
        TrackSelectionArray selections = trackSelector.selectTracks(renderers, trackGroups);
        for (int i = 0; i < renderers.length; i++) {
            TrackSelection selection = selections.get(i);
            select(renderers[i], selection == null ? null : selection.getSelectedFormat());
        }
        updatePlayback();
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
    }

    private void load() {
        try {
            trackGroups = source.prepareSource();
        } catch (IOException e) {
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setState(STATE_IDLE);
            return;
        }
        long durationUs = source.getDurationUs();
        durationMs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        dynamic = source.isDynamic();
        positionMs = clamp(positionMs);
        for (EventListener listener : listeners) {
            // An empty Timeline and a null manifest are passed, unlike ExoPlayer, which hands over
            // the source's own timeline and manifest.
            listener.onTimelineChanged(new Timeline() {
            }, null);
        }
        onTrackSelectionsInvalidated();
        setState(STATE_READY);
        renderFrame();
    }

    private void select(MediaCodecRenderer renderer, Format format) {
        if (format == renderer.getFormat()) {
            return;
        }
        boolean enabling = renderer.getState() == Renderer.STATE_DISABLED;
        renderer.enable(format, source);
        if (renderer == videoRenderer && videoDebugListener != null) {
            if (format == null) {
                videoDebugListener.onVideoDisabled(videoCounters);
                return;
            }
            if (enabling) {
                videoDebugListener.onVideoEnabled(videoCounters);
            }
            videoDebugListener.onVideoInputFormatChanged(format);
        } else if (renderer == audioRenderer && audioDebugListener != null) {
            if (format == null) {
                audioDebugListener.onAudioDisabled(audioCounters);
                return;
            }
            if (enabling) {
                audioDebugListener.onAudioEnabled(audioCounters);
            }
            audioDebugListener.onAudioInputFormatChanged(format);
        }
        if (renderer == videoRenderer && format != null) {
            videoOutputFormat = source.getOutputFormat(format);
            videoSizePending = true;
        }
    }

    /**
     * As ExoPlayer's video renderer: the size goes out with the first frame drawn into a surface.
     */
    private void notifyVideoSize() {
        Format format = videoRenderer.getFormat();
        videoSizePending = false;
        if (format.width > 0 && format.height > 0) {
            int width = cropped(videoOutputFormat, "crop-left", "crop-right", format.width);
            int height = cropped(videoOutputFormat, "crop-top", "crop-bottom", format.height);
            if (videoListener != null) {
                videoListener.onVideoSizeChanged(width, height, 0, format.pixelWidthHeightRatio);
            }
            if (videoDebugListener != null) {
                videoDebugListener.onVideoSizeChanged(width, height, 0, format.pixelWidthHeightRatio, videoOutputFormat);
            }
        }
    }

    /**
     * A decoder output format's crop rectangle (inclusive) gives the picture size, as ExoPlayer reads it.
     */
    private static int cropped(MediaFormat format, String from, String to, int size) {
        return format.containsKey(from) && format.containsKey(to) ? format.getInteger(to) - format.getInteger(from) + 1 : size;
    }

    private void releaseMedia() {
        for (MediaCodecRenderer renderer : renderers) {
            select(renderer, null);
        }
        if (source != null) {
            source.releaseSource();
        }
        trackGroups = null;
    }

    private void setState(int state) {
        if (state != playbackState) {
            syncPosition();
            playbackState = state;
            updatePlayback();
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void finishSeek() {
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        setState(STATE_READY);
    }

    private void updatePlayback() {
        boolean playing = playWhenReady && playbackState == STATE_READY;
        for (MediaCodecRenderer renderer : renderers) {
            renderer.setStarted(playing);
        }
        handler.removeCallbacks(ticker);
        if (playing) {
            handler.postDelayed(ticker, frameIntervalMs());
        }
    }

    private void tick() {
        renderFrame();
        for (MediaCodecRenderer renderer : renderers) {
            renderer.render();
        }
        // Playback ends when the clock reaches the duration, not, as in ExoPlayer, when the
        // renderers have read all their input, and a dynamic window never ends here.
        if (!dynamic && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
            setState(STATE_ENDED);
        } else if (playWhenReady && playbackState == STATE_READY) {
            handler.postDelayed(ticker, frameIntervalMs());
        }
    }

    private void renderFrame() {
        Surface target = surface;
        if (target == null || videoRenderer.getState() == Renderer.STATE_DISABLED) {
            return;
        }
        try {
            // An empty frame is posted, whereas in ExoPlayer a decoded picture reaches the
            // surface.
            target.unlockCanvasAndPost(target.lockCanvas(null));
        } catch (RuntimeException e) {
            return; // a released surface takes no frame
        }
        videoCounters.renderedOutputBufferCount++;
        if (videoSizePending) {
            notifyVideoSize();
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (videoListener != null) {
                videoListener.onRenderedFirstFrame();
            }
            if (videoDebugListener != null) {
                videoDebugListener.onRenderedFirstFrame(target);
            }
        }
    }

    private long frameIntervalMs() {
        Format format = videoRenderer.getFormat();
        return format != null && format.frameRate > 0 ? (long) (1000 / format.frameRate) : DEFAULT_FRAME_INTERVAL_MS;
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        positionUpdateTimeMs = SystemClock.elapsedRealtime();
    }

    private long clamp(long positionMs) {
        return dynamic || durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
    }
}
