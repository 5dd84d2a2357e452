// Stand-in for ExoPlayer 2's MediaCodecRenderer, with this SDK's ReadListener, setReadListener and getTrackCount.
// No decoder: the stand-in SimpleExoPlayer enables it with its track's format and, while it is started, has it
// read its track's samples from the source and hand them to the ReadListener.
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaSource;

public class MediaCodecRenderer implements Renderer {
    public interface ReadListener {
        void onRead(DecoderInputBuffer buffer, FormatHolder formatHolder);

        void onEndOfStream();
    }

    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(Format format, Throwable cause, boolean secureDecoderRequired, String decoderName) {
            super("Decoder init failed: " + decoderName + ", " + format, cause);
            this.mimeType = format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    private final int trackType;
    private final FormatHolder formatHolder = new FormatHolder();
    private volatile int state = STATE_DISABLED;
    private volatile ReadListener readListener;
    private MediaSource source;
    private boolean inputEnded;

    public MediaCodecRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public int getState() {
        return state;
    }

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    /**
     * The number of tracks this renderer plays: 1 while enabled with a track, else 0.
     */
    public int getTrackCount() {
        return formatHolder.format == null ? 0 : 1;
    }

    public Format getFormat() {
        return formatHolder.format;
    }

    /**
     * The stand-in's own: enables the renderer for a track of the source, or disables it for null.
     */
    public void enable(Format format, MediaSource source) {
        formatHolder.format = format;
        this.source = source;
        inputEnded = false;
        state = format == null ? STATE_DISABLED : state == STATE_DISABLED ? STATE_ENABLED : state;
    }

    /**
     * The stand-in's own: started while the player plays, enabled otherwise.
     */
    public void setStarted(boolean started) {
        if (state != STATE_DISABLED) {
            state = started ? STATE_STARTED : STATE_ENABLED;
        }
    }

    /**
     * The stand-in's own: after a seek, reading starts again.
     */
    public void resetPosition() {
        inputEnded = false;
    }

    /**
     * The stand-in's own: while started, reads the track's next sample and hands it to the ReadListener.
     */
    public void render() {
        if (state != STATE_STARTED || inputEnded) {
            return;
        }
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        ReadListener listener = readListener;
        if (source.readSample(formatHolder.format, buffer) == C.RESULT_END_OF_INPUT) {
            inputEnded = true;
            if (listener != null) {
                listener.onEndOfStream();
            }
        } else if (listener != null) {
            listener.onRead(buffer, formatHolder);
        }
    }
}
