// Stand-in for ExoPlayer 2's FormatHolder: carries the format of the samples a renderer reads.
package com.google.android.exoplayer2;

public final class FormatHolder {
    public Format format;
}
