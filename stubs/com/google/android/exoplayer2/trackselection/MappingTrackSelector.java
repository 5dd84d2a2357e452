// Stand-in for ExoPlayer 2's MappingTrackSelector: maps the source's track groups to the renderers by track type,
// keeps the current MappedTrackInfo and the per-renderer SelectionOverrides, and tells the player when they change.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each group goes to the first renderer whose track type matches the MIME prefix of the group's
 * first format, whereas ExoPlayer asks each renderer's capabilities about every format. A group
 * whose type no renderer has gets INDEX_UNSET and is dropped, not kept among the unassociated
 * track groups as ExoPlayer's MappedTrackInfo does.
 */
public abstract class MappingTrackSelector {
    /**
     * ExoPlayer's TrackSelector.InvalidationListener: the player selects again.
     */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        public TrackSelection createTrackSelection(TrackGroupArray groups) {
            return factory.createTrackSelection(groups.get(groupIndex), tracks);
        }
    }

    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
    private InvalidationListener listener;
    private MappedTrackInfo currentMappedTrackInfo;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    /**
     * Each group goes to the first renderer of its track type; an override for a renderer wins over
     * the default selection.
     */
    public final TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
        TrackGroupArray[] mapped = new TrackGroupArray[renderers.length];
        TrackSelection[] selections = new TrackSelection[renderers.length];
        for (int r = 0; r < renderers.length; r++) {
            List<TrackGroup> groups = new ArrayList<>();
            for (int g = 0; g < trackGroups.length; g++) {
                if (rendererFor(renderers, trackGroups.get(g).getFormat(0)) == r) {
                    groups.add(trackGroups.get(g));
                }
            }
            mapped[r] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            SelectionOverride override = getSelectionOverride(r, mapped[r]);
            if (override != null) {
                selections[r] = override.createTrackSelection(mapped[r]);
            } else if (mapped[r].length > 0) {
                selections[r] = selectTrack(renderers[r].getTrackType(), mapped[r]);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(mapped);
        return new TrackSelectionArray(selections);
    }

    protected abstract TrackSelection selectTrack(int trackType, TrackGroupArray groups);

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides == null ? null : overrides.get(groups);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            selectionOverrides.put(rendererIndex, overrides);
        }
        overrides.put(groups, override);
        invalidate();
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        selectionOverrides.remove(rendererIndex);
        invalidate();
    }

    private void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }

    private static int rendererFor(Renderer[] renderers, Format format) {
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
        int type = mime == null ? C.TRACK_TYPE_UNKNOWN : mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO
                : mime.startsWith("video/") || mime.equals("application/x-mpegURL") ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_UNKNOWN;
        for (int r = 0; r < renderers.length; r++) {
            if (renderers[r].getTrackType() == type) {
                return r;
            }
        }
        return C.INDEX_UNSET;
    }
}
