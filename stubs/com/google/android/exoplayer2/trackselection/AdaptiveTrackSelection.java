// Stand-in for ExoPlayer 2's AdaptiveTrackSelection: picks the highest bitrate that fits the bandwidth estimate
// (800 kbps while there is none, as ExoPlayer starts), else the lowest.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * The choice is made once, in the constructor, and getSelectedFormat never changes it, whereas
 * ExoPlayer's class revisits it during playback through updateSelectedTrack; for example, 500k, 1M
 * and 2M bps tracks with no estimate give 500k.
 */
public final class AdaptiveTrackSelection implements TrackSelection {
    public static final int DEFAULT_MAX_INITIAL_BITRATE = 800000;
    public static final float DEFAULT_BANDWIDTH_FRACTION = 0.75f;

    public static final class Factory implements TrackSelection.Factory {
        private final DefaultBandwidthMeter bandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    private final TrackGroup group;
    private final int[] tracks;
    private final int selected;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, DefaultBandwidthMeter bandwidthMeter) {
        this.group = group;
        this.tracks = tracks;
        long estimate = bandwidthMeter.getBitrateEstimate();
        long allowed = estimate == DefaultBandwidthMeter.NO_ESTIMATE ? DEFAULT_MAX_INITIAL_BITRATE
                : (long) (estimate * DEFAULT_BANDWIDTH_FRACTION);
        int best = -1;
        int lowest = 0;
        for (int i = 0; i < tracks.length; i++) {
            int bitrate = group.getFormat(tracks[i]).bitrate;
            if (bitrate <= allowed && (best < 0 || bitrate > group.getFormat(tracks[best]).bitrate)) {
                best = i;
            }
            if (bitrate < group.getFormat(tracks[lowest]).bitrate) {
                lowest = i;
            }
        }
        selected = best < 0 ? lowest : best;
    }

    @Override
    public Format getSelectedFormat() {
        return group.getFormat(tracks[selected]);
    }
}
