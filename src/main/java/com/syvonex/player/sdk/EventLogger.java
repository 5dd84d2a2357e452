package com.syvonex.player.sdk;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs every player, renderer and source event VideoPlayer hands it, with the seconds since it was
 * built. Video formats are logged with their place among the tracks the selector mapped.
 */
final class EventLogger implements MetadataRenderer.Output, VideoRendererEventListener,
        AudioRendererEventListener, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {
    private static final String TAG = "EventLogger";

    private final MappingTrackSelector trackSelector;
    private final long startTimeMs;

    EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        startTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            log("metadata", metadata.get(i));
        }
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        log("videoEnabled");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        log("videoDecoderInitialized", decoderName);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        log("videoFormatChanged", format, "track " + videoTrackIndex(format));
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs, int intervalMs) {
        log("droppedFrames", count);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio, MediaFormat mediaFormat) {
        log("videoSizeChanged", width, height, unappliedRotationDegrees, pixelWidthHeightRatio, mediaFormat);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        log("renderedFirstFrame", surface);
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        log("videoDisabled", "rendered " + counters.renderedOutputBufferCount);
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        log("audioEnabled");
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        log("audioSessionId", audioSessionId);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        log("audioDecoderInitialized", decoderName);
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        log("audioFormatChanged", format);
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        log("audioTrackUnderrun", bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        log("audioDisabled");
    }

    @Override
    public void onLoadError(IOException error) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", loadError]", error);
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                              long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        log("loadStarted", dataSpec, dataType);
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        log("loadCompleted", dataSpec, bytesLoaded + " bytes", loadDurationMs + " ms");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                               long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        log("loadCanceled", dataSpec);
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                            IOException error, boolean wasCanceled) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", loadError, " + dataSpec + "]", error);
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        log("upstreamDiscarded", trackType, mediaStartTimeMs, mediaEndTimeMs);
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        log("downstreamFormatChanged", trackType, trackFormat, mediaTimeMs);
    }

    /**
     * The format's index among the tracks the selector mapped, or -1 when the selector has not mapped it.
     */
    private int videoTrackIndex(Format format) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        for (int r = 0, index = 0; info != null && r < info.length; r++) {
            TrackGroupArray groups = info.getTrackGroups(r);
            for (int g = 0; g < groups.length; g++) {
                for (int t = 0; t < groups.get(g).length; t++, index++) {
                    if (groups.get(g).getFormat(t) == format) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    private void log(String event, Object... values) {
        StringBuilder line = new StringBuilder(event).append(" [").append(getSessionTimeString());
        for (Object value : values) {
            line.append(", ").append(value);
        }
        Log.d(TAG, line.append("]").toString());
    }

    private String getSessionTimeString() {
        return String.format(java.util.Locale.US, "%.2f", (SystemClock.elapsedRealtime() - startTimeMs) / 1000f);
    }
}
