// Stand-in for ExoPlayer 2's MediaSource. Its methods are the stand-in's own contract with SimpleExoPlayer
// (the real one prepares media periods on a loading thread).
package com.google.android.exoplayer2.source;

import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

public interface MediaSource {
    /**
     * Reads the media and returns its track groups; throws when the media can't be read.
     */
    TrackGroupArray prepareSource() throws IOException;

    /**
     * Duration in microseconds, or C.TIME_UNSET.
     */
    long getDurationUs();

    /**
     * True for a live window that keeps growing.
     */
    boolean isDynamic();

    /**
     * The decoder output format a track of this source gives (size, and crop keys if any).
     */
    MediaFormat getOutputFormat(Format format);

    /**
     * Reads the track's next sample into the buffer; returns its size or C.RESULT_END_OF_INPUT.
     */
    int readSample(Format format, DecoderInputBuffer buffer);

    /**
     * Sample reading goes on from the sync sample at or before the position.
     */
    void seekToUs(long positionUs);

    void releaseSource();
}
