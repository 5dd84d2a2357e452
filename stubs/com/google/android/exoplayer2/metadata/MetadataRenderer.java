// Stand-in for ExoPlayer 2's MetadataRenderer: only its Output interface.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    private MetadataRenderer() {
    }

    public interface Output {
        void onMetadata(Metadata metadata);
    }
}
