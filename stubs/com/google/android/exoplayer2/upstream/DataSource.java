// Stand-in for ExoPlayer 2's DataSource: only the types; the stand-in sources read files themselves.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
