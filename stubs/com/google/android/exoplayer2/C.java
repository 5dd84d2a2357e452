// Stand-in for ExoPlayer 2's C: the constants this SDK and the stand-in engine use, with ExoPlayer's values.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TYPE_DASH = 0, TYPE_SS = 1, TYPE_HLS = 2, TYPE_OTHER = 3;
    public static final int TRACK_TYPE_UNKNOWN = -1, TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2;
    public static final int DATA_TYPE_MANIFEST = 4;
    public static final int SELECTION_REASON_UNKNOWN = 0;

    private C() {
    }
}
