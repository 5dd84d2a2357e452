// Stand-in for ExoPlayer 2's Renderer: track type and state (disabled, enabled, started).
package com.google.android.exoplayer2;

public interface Renderer {
    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;
    int STATE_STARTED = 2;

    int getTrackType();

    int getState();
}
