/*
 * Plays one stream described by a StreamInfo through a single ExoPlayer instance, creating,
 * preparing and releasing that instance on demand. The stream URI becomes an HLS or extractor
 * media source whose data source factory shares a static bandwidth meter with the adaptive track
 * selector. play() needs a surface set first; it creates and prepares the player once, and
 * prepares it again only after release() or a playback error has set playerNeedsPrepare. Player,
 * renderer and media-source events go to the EventLogger first and then to the optional app
 * listeners, with readiness, errors and release reported through OnPlayerReadyListener. Video
 * tracks are exposed as one flat list across track groups, and manual selection maps a flat index
 * back to a group and a track.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.syvonex.player.sdk.exception.DroppedFramesException;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VideoPlayer {
    public static final int UNDEFINED_INDEX = -1;
    private static final String TAG = "VideoPlayer";
    /**
     * Shared by every instance and passed both to adaptive track selection and to the HTTP data
     * sources, so the measured transfers feed the bandwidth estimate used to pick adaptive tracks.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Used only for manual overrides in setSelectedTrack, which pin the video renderer to one
     * track instead of letting it adapt.
     */
    private static final TrackSelection.Factory FIXED_FACTORY = new FixedTrackSelection.Factory();
    /**
     * The US locale fixes the decimal point and the grouping comma, so session times log the same
     * way on every device.
     */
    private static final NumberFormat TIME_FORMAT = NumberFormat.getInstance(Locale.US);

    public static final int TYPE_INVALID = -1;

    static {
        // With both limits at two digits, 1234 ms logs as "1.23" and 65000 ms as "65.00".
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Set once in the constructor and kept across player re-creation, so selection overrides set
     * on it outlive a release().
     */
    private final MappingTrackSelector trackSelector;
    private Context context;
    private Handler mainHandler;
    private EventLogger eventLogger;
    @Nullable
    private AdaptiveMediaSourceEventListener adaptiveMediaSourceEventListener;
    @Nullable
    private ExtractorMediaSource.EventListener extractorEventListener;
    private MediaSource source;
    private Surface surface;
    private DataSource.Factory mediaDataSourceFactory;
    private StreamInfo streamInfo;
    private long[] availableRangeValuesUs;
    /**
     * Set by startSession; until then it is 0, so session times logged before the first play()
     * count from device boot.
     */
    private long sessionStartTimeMs;
    @Nullable
    private SimpleExoPlayer player;
    /**
     * The position play() and preparePlayer() seek to before preparing; release() resets it to 0.
     */
    private long playerPosition = 0L;
    /**
     * Kept true whenever player is null, since it starts true and release() sets it together with
     * clearing player; onPlayerError also sets it while the player is kept, so the next play()
     * prepares the same source again.
     */
    private boolean playerNeedsPrepare = true;
    private boolean playWhenReady = false;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnPlayerReadyListener listener;
    /**
     * Makes onPlayerReady fire once per player: the first READY sets it and release() clears it.
     */
    private boolean isInitialized = false;
    private int groupIndex = UNDEFINED_INDEX;

    /**
     * The listener may be null, and every callback checks for that before it is used.
     */
    public VideoPlayer(Context context, StreamInfo streamInfo, OnPlayerReadyListener listener) {
        this.context = context;
        this.streamInfo = streamInfo;
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        // Adaptive selection is the default; setSelectedTrack can override it for the video
        // renderer and setSelectedTrack(-1) brings it back.
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        eventLogger = new EventLogger(trackSelector);
        this.listener = listener;
        // Handler() binds to the constructing thread's Looper, so the player must be built on a
        // thread that has one; media-source events are delivered through this handler.
        mainHandler = new Handler();
        // Built once here, so every media source built later reads through the same factory and
        // bandwidth meter.
        mediaDataSourceFactory = buildDataSourceFactory(BANDWIDTH_METER);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory reads file, asset and content URIs itself and passes http and
        // https URIs to the HTTP factory built below.
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent is built from the app context plus the fixed "SyvonexPlayer" name.
        String userAgent = Util.getUserAgent(context, "SyvonexPlayer");
        // The bandwidth meter is passed as the transfer listener, so every HTTP read updates the
        // shared estimate.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Logs the seconds since the last startSession, in the two-decimal form of getTimeString.
     */
    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Nullable
    public AudioRendererEventListener getAudioDebugListener() {
        // Stays null until play() or preparePlayer() has created a player, even though the
        // listener field itself always exists.
        return player == null ? null : audioDebugListener;
    }


    public int getCurrentOffset() {
        // Gives -1 without a player; otherwise the player position in milliseconds, narrowed to
        // int.
        return player == null ? UNDEFINED_INDEX : (int) player.getCurrentPosition();
    }

    public long getDuration() {
        if (player != null) {
            // ExoPlayer returns C.TIME_UNSET here while the duration is unknown, which is distinct
            // from the -1 returned without a player.
            return player.getDuration();
        }
        return -1;
    }

    @Nullable
    public MetadataRenderer.Output getMetadataOutput() {
        return player == null ? null : eventLogger;
    }

    /**
     * Gives an empty array instead of null when no player exists, so callers can loop over the
     * result without a check.
     */
    public Renderer[] getRenderers() {
        return player == null ? new Renderer[0] : player.getRenderers();
    }

    /**
     * Returns a position in the flat list of getTrackData, or -1 when no video renderer is enabled
     * or started, or when no override is set and the adaptive selector is choosing.
     */
    public int getSelectedTrack() {
        if (trackSelector == null) {
            Log.e(TAG, "getSelectedTrack -> Fail. Player not ready. Please start playing");
            return TYPE_INVALID;
        }
        int rendererIndex = getVideoRendererIndex();
        if (rendererIndex == TYPE_INVALID) {
            Log.e(TAG, "getSelectedTrack -> Fail. Player not ready. Please start playing");
            return TYPE_INVALID;
        }
        TrackGroupArray tracks = getVideoRendererInfo();
        int trackIndex = TYPE_INVALID;
        // The override is looked up for the exact TrackGroupArray currently mapped to the video
        // renderer; an override set for other groups is not found.
        MappingTrackSelector.SelectionOverride selectionOverride = trackSelector.getSelectionOverride(rendererIndex, tracks);
        if (selectionOverride != null && selectionOverride.tracks.length != 0) {
            // Counted through the groups before it, as getTrackData flattens them.
            trackIndex = selectionOverride.tracks[0];
            // Example: groups of 3 and 4 formats with an override on group 1, track 2 give 2 + 3 =
            // 5.
            for (int i = 0; i < selectionOverride.groupIndex; i++) {
                trackIndex += tracks.get(i).length;
            }
        }
        return trackIndex;
    }

    /**
     * Takes a position in getTrackData's flat list, or -1 to clear the override and return to
     * adaptive selection; a non-negative index must be below the total number of video formats.
     */
    public void setSelectedTrack(int index) {
        if (player == null) {
            Log.e(TAG, "setSelectedTrack -> Fail. Player not ready. Please start playing");
            return;
        }
        int rendererIndex = getVideoRendererIndex();
        if (rendererIndex == TYPE_INVALID) {
            Log.e(TAG, "setSelectedTrack -> Fail. Player not ready. Please start playing");
            return;
        }
        if (index == TYPE_INVALID) {
            // Clearing removes all overrides for this renderer, so the track selector picks
            // adaptively again.
            trackSelector.clearSelectionOverrides(rendererIndex);
        } else {
            TrackGroupArray tracks = getVideoRendererInfo();
            // index counts through the groups as getTrackData flattens them; find its group.
            int group = 0;
            // Example: groups of 3 and 4 formats with index 5; since 5 >= 3, index becomes 2 in
            // group 1, and 2 < 4 ends the loop.
            while (index >= tracks.get(group).length) {
                index -= tracks.get(group++).length;
            }
            MappingTrackSelector.SelectionOverride selectionOverride = new MappingTrackSelector.SelectionOverride(FIXED_FACTORY, group, index);
            // Applying the override makes the selector re-select tracks, so the switch takes
            // effect while the player keeps running.
            trackSelector.setSelectionOverride(rendererIndex, tracks, selectionOverride);
        }
    }

    /**
     * The formats of every video track group in group order, so a position here matches the
     * indexes used by getSelectedTrack and setSelectedTrack; the list is empty without a player or
     * before tracks are mapped.
     */
    public List<Format> getTrackData() {
        List<Format> formatList = new ArrayList<Format>();
        TrackGroupArray trackGroups = getVideoRendererInfo();
        getFormatList(formatList, trackGroups);
        return formatList;
    }

    @Nullable
    public VideoRendererEventListener getVideoDebugListener() {
        return player == null ? null : videoDebugListener;
    }


    public boolean isLive() {
        // True when the current timeline window is dynamic, as with a live HLS playlist that keeps
        // growing.
        return player != null && player.isCurrentWindowDynamic();
    }

    public boolean isPlaying() {
        // Reflects the play-when-ready flag rather than the playback state, so it is already true
        // while the player is still buffering.
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Pausing works before the player has reached READY too, so the processor's delayed pause
     * right after play() holds.
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Order matters: the player is created if needed, the surface is attached, then the source is
     * prepared on first use, and only then does playback start.
     */
    public void play() {
        Log.d(TAG, " onPreparePlay1. Need prepare:" + playerNeedsPrepare);
        startSession();
        if (playerNeedsPrepare) {
            if (player != null) {
                // An existing player reaches here only after a playback error, and is rewound to
                // the stored position before being prepared again below.
                player.seekTo(playerPosition);
            } else {
                player = createPlayer();
            }
        }
        Log.d(TAG, " onPreparePlay surface" + Thread.currentThread().hashCode());
        // Without a surface, play() reports the error to the listener, stops and releases the
        // player, so the caller must call setSurface before play.
        if (surface != null) {
            player.setVideoSurface(surface);
        } else {
            printInternalError("loadError", new NullPointerException("Surface is not set"));
            stop();
            release();
            return;
        }
        if (playerNeedsPrepare) {
            // The source is built once and reused, so preparing again after an error reloads the
            // same URI.
            ensureSourceIsCreated();
            player.prepare(source);
        }
        // Cleared here so that a later play() or resume() only sets play-when-ready and does not
        // prepare again.
        playerNeedsPrepare = false;
        player.setPlayWhenReady(true);
    }

    /**
     * Unlike play(), this always seeks and prepares, even when the player is already prepared, and
     * it neither attaches a surface nor starts playback.
     */
    public void preparePlayer() {
        if (player != null) {
            player.seekTo(playerPosition);
            ensureSourceIsCreated();
            player.prepare(source);
        } else {
            player = createPlayer();
            player.seekTo(playerPosition);
            ensureSourceIsCreated();
            player.prepare(source);
        }
        playerNeedsPrepare = false;
    }

    /**
     * The finally block makes onPlayerReleased fire even when player.release() throws, and also
     * when no player existed.
     */
    public void release() {
        try {
            if (player != null) {
                playerPosition = 0L;
                // The source and surface are kept, so the next play() builds a new player and
                // reuses both.
                player.release();
                player = null;
                isInitialized = false;
                playerNeedsPrepare = true;
            }
        } finally {
            if (listener != null) {
                listener.onPlayerReleased();
            }
        }
    }

    public void resume() {
        // Both branches with a player only set play-when-ready, whether or not it has been READY
        // yet; without a player, play() builds and prepares one.
        if (player != null && isInitialized) {
            player.setPlayWhenReady(true);
        } else {
            if (player != null) {
                player.setPlayWhenReady(true);
            } else {
                play();
            }
        }
    }

    public boolean seekTo(long offset) {
        // Refused with false before the first prepare and after a playback error, so callers can
        // tell that the seek did not happen; the offset is in milliseconds.
        if (player != null && !playerNeedsPrepare) {
            player.seekTo(offset);
            return true;
        }
        return false;
    }

    public void setAdaptiveMediaSourceEventListener(@Nullable AdaptiveMediaSourceEventListener eventListener) {
        adaptiveMediaSourceEventListener = eventListener;
    }

    public void setExtractorEventListener(@Nullable ExtractorMediaSource.EventListener eventListener) {
        extractorEventListener = eventListener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
    }

    /**
     * The player owns the surface it is given: the one it replaces is released.
     */
    public void setSurface(Surface surface) {
        Log.d(TAG, "setSurface: " + surface);
        // Setting the same surface again releases nothing; the new surface reaches the player only
        // on the next play().
        if (this.surface != null && this.surface != surface) {
            this.surface.release();
        }
        this.surface = surface;
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void startSession() {
        // Uses elapsedRealtime so the session time keeps counting while the device sleeps and is
        // not changed by wall-clock adjustments.
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [" + 0 + "]");
    }


    public void stop() {
        if (player != null) {
            // Only pauses: the player, its position and its buffers are kept, so resume() or
            // play() continue from here.
            player.setPlayWhenReady(false);
        }
        endSession();
    }

    /**
     * An empty or null extension infers the type from the URI path, so a path ending in ".m3u8"
     * gives HLS and an unknown ending gives TYPE_OTHER; DASH and SmoothStreaming paths reach the
     * default branch and throw.
     */
    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri.getPath())
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_HLS:
                // Load events of either source type go to the internal listeners on mainHandler,
                // which log them and then forward them to the app's optional listeners.
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler,
                        internalAdaptiveMediaSourceEventListener);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, internalExtractorEventListener);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private SimpleExoPlayer createPlayer() {
        // All players share the same trackSelector, so overrides set before a release still apply
        // to the next player.
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        player.setMetadataOutput(eventLogger);
        player.setVideoListener(videoListener);
        player.setVideoDebugListener(videoDebugListener);
        player.setAudioDebugListener(audioDebugListener);
        player.addListener(playerListener);
        // The listener gets the player right after its listeners are wired and before any prepare,
        // so it can attach extra listeners of its own.
        if (listener != null) {
            listener.onPlayerCreated(player);
        }
        return player;
    }


    private void ensureSourceIsCreated() {
        if (source == null) {
            // An empty extension is passed, so the type always comes from the URI path of the
            // initial stream.
            source = buildMediaSource(streamInfo.initialStreamInfo.uri, "");
        }
    }


    private void getFormatList(List<Format> formatList,
                               TrackGroupArray trackGroups) {
        // A null array comes from getVideoRendererInfo when there is no player or no mapped track
        // info; the list is then left as it was.
        if (trackGroups == null) {
            Log.w(TAG, "getFormatList:  Track group Array is null..");
            return;
        }
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            // the last visited group; setSelectedTrack finds the group of the index it is given
            groupIndex = i;
            Log.d(TAG, "getTrackData: Group:" + trackGroup);
            // Formats are added group by group in order, which is the flattening that the index
            // arithmetic in getSelectedTrack and setSelectedTrack relies on.
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                formatList.add(format);
                Log.d(TAG, "getTrackData: " + format);
            }
        }
    }

    private String getSessionTimeString() {
        return getTimeString(SystemClock.elapsedRealtime() - sessionStartTimeMs);
    }

    private String getTimeString(long timeMs) {
        // Float division keeps the fraction, so 1500 ms becomes 1.5 and is formatted as "1.50".
        return TIME_FORMAT.format(timeMs / 1000f);
    }

    /**
     * Only a video renderer that is enabled or started counts, so this is -1 until tracks have
     * been selected for video, even when the player exists.
     */
    private int getVideoRendererIndex() {
        if (player != null) {
            int rendererCount = player.getRendererCount();

            for (int i = 0; i < rendererCount; i++) {
                Renderer renderer = player.getRenderers()[i];
                // Takes the first match, so with several video renderers the lowest active index
                // is used.
                if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO && ((renderer.getState() == Renderer.STATE_ENABLED) || renderer.getState() == Renderer.STATE_STARTED)) {
                    return i;
                }
            }
        }
        return TYPE_INVALID;
    }


    /**
     * Unlike getVideoRendererIndex, this takes the first video renderer whatever its state and
     * returns its mapped groups, or null before the track selector has mapped tracks.
     */
    private TrackGroupArray getVideoRendererInfo() {
        if (player != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            int rendererCount = player.getRendererCount();
            for (int i = 0; i < rendererCount; i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    return mappedTrackInfo == null ? null : mappedTrackInfo.getTrackGroups(i);
                }
            }
        }
        return null;
    }

    /**
     * The listener is told before logging, and the log uses the elapsed session time.
     */
    private void printInternalError(String type, Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", " + type + "]", e);
    }

    private SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The size reaches the app only while a player exists, with that player's current
            // video output format; the event is logged either way.
            if (onVideoSizeChangedListener != null) {
                if (player != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio, player.getVideoOutputFormat());
                }
            }

            Log.d(TAG, "videoSizeChanged [" + width + ", " + height
                    + ", " + unappliedRotationDegrees + ", " + pixelWidthHeightRatio + "]");
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };


    private VideoRendererEventListener videoDebugListener = new VideoRendererEventListener() {
        @Override
        public void onVideoEnabled(DecoderCounters counters) {
            eventLogger.onVideoEnabled(counters);
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            eventLogger.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {
            eventLogger.onVideoInputFormatChanged(format);
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs, int intervalMs) {
            // Every report of dropped frames is also sent to the listener as an error carrying the
            // count and the interval.
            eventLogger.onDroppedFrames(count, elapsedMs, intervalMs);
            if (listener != null) {
                listener.onError(new DroppedFramesException(count, intervalMs));
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio, MediaFormat mediaFormat) {
            eventLogger.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio, mediaFormat);
            // A second path to the app's size listener, carrying the decoder's MediaFormat instead
            // of the player's output format.
            if (onVideoSizeChangedListener != null) {
                if (player != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio, mediaFormat);
                }
            }
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            eventLogger.onRenderedFirstFrame(surface);
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            eventLogger.onVideoDisabled(counters);
        }
    };


    private AudioRendererEventListener audioDebugListener = new AudioRendererEventListener() {
        @Override
        public void onAudioEnabled(DecoderCounters counters) {
            eventLogger.onAudioEnabled(counters);
        }

        @Override
        public void onAudioSessionId(int sessionId) {
            eventLogger.onAudioSessionId(sessionId);
        }

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            eventLogger.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        @Override
        public void onAudioInputFormatChanged(Format format) {
            eventLogger.onAudioInputFormatChanged(format);
        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            eventLogger.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }

        @Override
        public void onAudioDisabled(DecoderCounters counters) {
            eventLogger.onAudioDisabled(counters);
        }
    };

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // Every state change is forwarded before logging, including repeats of the same state.
            if (listener != null) {
                listener.onPlayerStateChanged(playbackState);
            }

            StringBuilder log = new StringBuilder("playWhenReady=").append(playWhenReady).append(", playbackState=");
            switch (playbackState) {

                case Player.STATE_IDLE:
                    log.append("idle");
                    break;
                case Player.STATE_BUFFERING:
                    log.append("buffering");
                    break;
                case Player.STATE_READY:
                    // The first READY after creating or releasing the player sets isInitialized
                    // and calls onPlayerReady; later READY states after buffering do not. With no
                    // listener, the flag stays false.
                    if (listener != null && !isInitialized) {
                        isInitialized = true;
                        listener.onPlayerReady();
                    }
                    log.append("ready");
                    break;
                case Player.STATE_ENDED:
                    log.append("ended");
                    break;
                default:
                    log.append("unknown");
                    break;
            }
            Log.d(TAG, log.toString());
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
            if (listener != null) {
                listener.onError(e);
            }
            String errorString = null;
            // Decoder setup failures are turned into localized messages; any other error shows its
            // own message, if it has one.
            if (e.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) e.getCause();
                // A null decoder name means no decoder was instantiated: the codec list could not
                // be queried, a secure decoder was needed but absent, or none handles the MIME
                // type.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = context.getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = context.getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = context.getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    // Here a decoder was found by name but failed to instantiate.
                    errorString = context.getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            } else {
                errorString = e.getMessage();
            }
            if (errorString != null) {
                Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();
                Log.e(TAG, errorString);
            }
            // The player is kept; the next play() will seek to playerPosition and prepare again,
            // and seekTo returns false until then.
            playerNeedsPrepare = true;
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
        }
    };


    private ExtractorMediaSource.EventListener internalExtractorEventListener = new ExtractorMediaSource.EventListener() {
        @Override
        public void onLoadError(IOException error) {
            // The EventLogger sees the error first; the app listener is read at event time, so it
            // can be set or replaced while playback runs.
            eventLogger.onLoadError(error);
            if (extractorEventListener != null) {
                extractorEventListener.onLoadError(error);
            }
        }
    };

    private AdaptiveMediaSourceEventListener internalAdaptiveMediaSourceEventListener = new AdaptiveMediaSourceEventListener() {

        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
            // Each adaptive load event goes first to the EventLogger, then to the app listener if
            // one is set at that moment, with the same arguments.
            eventLogger.onLoadStarted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onLoadStarted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs);
            }
        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                    long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            eventLogger.onLoadCompleted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs,
                    mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onLoadCompleted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs,
                        mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
            }
        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                   long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            eventLogger.onLoadCanceled(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs,
                    mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onLoadCanceled(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs,
                        mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
            }
        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                                IOException error, boolean wasCanceled) {
            eventLogger.onLoadError(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs,
                    mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded, error, wasCanceled);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onLoadError(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData,
                        mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded, error, wasCanceled);
            }
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
            // Reports media that was discarded from the buffer, passed on like the other adaptive
            // events.
            eventLogger.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
            }
        }

        @Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
            // Reports a change of the format being played, for example when adaptive selection
            // switches bitrate, so an app listener can follow quality changes.
            eventLogger.onDownstreamFormatChanged(trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaTimeMs);
            if (adaptiveMediaSourceEventListener != null) {
                adaptiveMediaSourceEventListener.onDownstreamFormatChanged(trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaTimeMs);
            }
        }
    };

    /**
     * Called from both the player's video listener and the renderer's size event, so an
     * implementation may receive the same size twice with different format objects.
     */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio, MediaFormat outputFormat);
    }


}
