// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: only the type (the stand-in has no network).
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
    }
}
