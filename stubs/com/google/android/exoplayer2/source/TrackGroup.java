// Stand-in for ExoPlayer 2's TrackGroup: formats of the same content (e.g. an HLS stream's variants); equal when its formats are.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public String toString() {
        return "TrackGroup(" + length + ")";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrackGroup && Arrays.equals(formats, ((TrackGroup) other).formats);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(formats);
    }
}
