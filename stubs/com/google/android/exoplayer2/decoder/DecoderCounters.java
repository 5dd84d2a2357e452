// Stand-in for ExoPlayer 2's DecoderCounters: what a renderer counted.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
}
