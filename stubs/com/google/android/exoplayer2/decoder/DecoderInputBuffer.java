// Stand-in for ExoPlayer 2's DecoderInputBuffer: one sample's bytes and time.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public ByteBuffer data;
    public long timeUs;
    private final int bufferReplacementMode;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public void ensureSpaceForWrite(int length) {
        if (data == null || data.capacity() < length) {
            if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED) {
                throw new IllegalStateException("Buffer too small (" + (data == null ? 0 : data.capacity()) + " < " + length + ")");
            }
            // Unlike ExoPlayer, the capacity is checked against the length alone, and the old
            // bytes are not copied into the new buffer.
            data = ByteBuffer.allocate(length);
        }
    }

    public void clear() {
        if (data != null) {
            data.clear();
        }
    }
}
