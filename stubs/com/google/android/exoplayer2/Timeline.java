// Stand-in for ExoPlayer 2's Timeline: only the type that Player.EventListener.onTimelineChanged carries.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
