package com.syvonex.player.sdk;

import android.net.Uri;

/**
 * The stream of one mode as the app hands it in: its URI, its mode and whether it may be played.
 */
public class InitialStreamInfo {

    public final Uri uri;
    public final PlayMode mode;
    private volatile boolean isAvailable;

    public InitialStreamInfo(Uri uri, PlayMode mode) {
        this(uri, mode, true);
    }

    public InitialStreamInfo(Uri uri, PlayMode mode, boolean isAvailable) {
        this.uri = uri;
        this.mode = mode;
        this.isAvailable = isAvailable;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
}
