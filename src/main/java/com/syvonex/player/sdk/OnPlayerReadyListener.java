/*
 * Callbacks for an ExoPlayer-based player's lifecycle: creation with the player instance,
 * readiness, state changes, errors and release.
 */
package com.syvonex.player.sdk;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface OnPlayerReadyListener {
    void onPlayerReady();
    void onPlayerReleased();
    void onPlayerCreated(SimpleExoPlayer player);
    void onError(Exception e);
    void onPlayerStateChanged(int playbackState);
}
