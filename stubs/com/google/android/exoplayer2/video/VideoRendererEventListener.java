// Stand-in for ExoPlayer 2's VideoRendererEventListener, with this SDK's onVideoSizeChanged(..., MediaFormat).
package com.google.android.exoplayer2.video;

import android.media.MediaFormat;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/**
 * Lacks the nested EventDispatcher class that ExoPlayer's interface provides.
 */
public interface VideoRendererEventListener {
    void onVideoEnabled(DecoderCounters counters);

    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs, int intervalMs);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio,
                            MediaFormat mediaFormat);

    void onRenderedFirstFrame(Surface surface);

    void onVideoDisabled(DecoderCounters counters);
}
