// Stand-in for ExoPlayer 2's Metadata: a list of metadata entries.
package com.google.android.exoplayer2.metadata;

public final class Metadata {
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
