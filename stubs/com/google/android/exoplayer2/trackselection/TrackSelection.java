// Stand-in for ExoPlayer 2's TrackSelection: the tracks of one group a renderer may play, and the one it plays.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    Format getSelectedFormat();
}
