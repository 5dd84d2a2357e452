// Stand-in for ExoPlayer 2's PlaybackParameters: only the type Player.EventListener carries (the stand-in never changes speed).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
