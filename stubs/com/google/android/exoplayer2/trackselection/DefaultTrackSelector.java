// Stand-in for ExoPlayer 2's DefaultTrackSelector: video adaptively over the first group, other types its first track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Renderer format support and selector parameters play no part here, whereas ExoPlayer's selector
 * checks both.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    @Override
    protected TrackSelection selectTrack(int trackType, TrackGroupArray groups) {
        TrackGroup group = groups.get(0);
        if (trackType != C.TRACK_TYPE_VIDEO || adaptiveTrackSelectionFactory == null) {
            return new FixedTrackSelection(group, 0);
        }
        int[] tracks = new int[group.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = i;
        }
        return adaptiveTrackSelectionFactory.createTrackSelection(group, tracks);
    }
}
