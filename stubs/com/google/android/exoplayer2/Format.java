// Stand-in for ExoPlayer 2's Format: a track's format (ids, mime types, bitrate, video size, audio layout).
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final int width;
    public final int height;
    public final float frameRate;
    public final float pixelWidthHeightRatio = 1f;
    public final int channelCount;
    public final int sampleRate;

    private Format(String id, String containerMimeType, String sampleMimeType, int bitrate,
                   int maxInputSize, int width, int height, float frameRate, int channelCount, int sampleRate) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public static Format createVideoContainerFormat(String id, String containerMimeType, String sampleMimeType,
                                                    String codecs, int bitrate, int width, int height,
                                                    float frameRate, List<byte[]> initializationData) {
        // codecs and initializationData are dropped here, while ExoPlayer's Format keeps them in
        // its codecs and initializationData fields.
        return new Format(id, containerMimeType, sampleMimeType, bitrate, NO_VALUE, width, height,
                frameRate, NO_VALUE, NO_VALUE);
    }

    /**
     * The stand-in's own: the format of a track that android.media.MediaExtractor reports.
     */
    public static Format createSampleFormat(String id, MediaFormat f) {
        return new Format(id, null, f.getString(MediaFormat.KEY_MIME), get(f, MediaFormat.KEY_BIT_RATE),
                get(f, MediaFormat.KEY_MAX_INPUT_SIZE), get(f, MediaFormat.KEY_WIDTH), get(f, MediaFormat.KEY_HEIGHT),
                f.getNumber(MediaFormat.KEY_FRAME_RATE, NO_VALUE).floatValue(),
                get(f, MediaFormat.KEY_CHANNEL_COUNT), get(f, MediaFormat.KEY_SAMPLE_RATE));
    }

    private static int get(MediaFormat f, String key) {
        return f.getNumber(key, NO_VALUE).intValue();
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + bitrate + ", ["
                + width + ", " + height + ", " + frameRate + "], [" + channelCount + ", " + sampleRate + "])";
    }
}
