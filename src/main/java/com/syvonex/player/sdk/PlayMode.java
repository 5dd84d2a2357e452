/*
 * Names the three modes a stream can be played in.
 */
package com.syvonex.player.sdk;

public enum PlayMode {
    HD,
    PANORAMIC,
    HIGHLIGHT
}
