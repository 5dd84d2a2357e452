// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: nothing is transferred here, so there is never an estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
    public static final long NO_ESTIMATE = -1;

    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
