// Stand-in for ExoPlayer 2's HttpDataSource: only the factory type (the stand-in has no network).
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
