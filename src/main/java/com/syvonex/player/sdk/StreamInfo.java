/*
 * Pairs one stream's fixed data (URI, mode and availability, held in an InitialStreamInfo) with a
 * MediaCodecRenderer that can be attached or cleared at any time. Mode and availability, both read
 * and write, go straight through to that InitialStreamInfo object.
 */
package com.syvonex.player.sdk;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

/**
 * Helper model class which encapsulates information associated with particular stream/mode -
 * Highlight, Panoramic or HD
 */
public class StreamInfo {


    @NonNull
    final InitialStreamInfo initialStreamInfo;

    @Nullable
    private MediaCodecRenderer mediaCodecRenderer;

    public StreamInfo(PlayMode mode, @Nullable MediaCodecRenderer mediaCodecRenderer, Uri uri, boolean isAvailable) {
        this.initialStreamInfo = new InitialStreamInfo(uri, mode, isAvailable);
        this.mediaCodecRenderer = mediaCodecRenderer;
    }

    /**
     * Rejects a null InitialStreamInfo with an IllegalArgumentException from Utils.checkNotNull;
     * the public constructor builds its own, so only this path needs the check.
     */
    private StreamInfo(@NonNull InitialStreamInfo initialStreamInfo,
                       @Nullable MediaCodecRenderer mediaCodecRenderer) {

        Utils.checkNotNull(initialStreamInfo, "Initial stream info can not be null");

        this.initialStreamInfo = initialStreamInfo;
        this.mediaCodecRenderer = mediaCodecRenderer;
    }

    /**
     * Starts with no renderer; one can be attached later through setMediaCodecRenderer.
     */
    StreamInfo(@NonNull InitialStreamInfo initialStreamInfo) {
        this(initialStreamInfo, null);
    }

    public PlayMode getMode() {
        return initialStreamInfo.mode;
    }

    public boolean isAvailable() {
        return initialStreamInfo.isAvailable();
    }

    @Nullable
    MediaCodecRenderer getMediaCodecRenderer() {
        return mediaCodecRenderer;
    }

    public void setMediaCodecRenderer(@Nullable MediaCodecRenderer mediaCodecRenderer) {
        this.mediaCodecRenderer = mediaCodecRenderer;
    }

    /**
     * The change is written into the InitialStreamInfo object itself, so a caller that passed that
     * object to the package constructor sees it too.
     */
    void setIsAvailable(boolean isAvailable) {
        this.initialStreamInfo.setIsAvailable(isAvailable);
    }


}
