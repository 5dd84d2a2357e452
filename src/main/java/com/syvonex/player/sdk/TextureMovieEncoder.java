package com.syvonex.player.sdk;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Feeds a VideoEncoderCore from its own thread: each frame drains the encoder there, and the stop
 * drains to the end of the stream and releases the core. The thread has a Looper, which
 * VideoEncoderCore's audio writes run on.
 */
class TextureMovieEncoder {

    private final VideoEncoderCore encoderCore;
    private final HandlerThread thread = new HandlerThread("TextureMovieEncoder");
    private final Handler handler;
    private volatile long lastTimestampUs;

    TextureMovieEncoder(VideoEncoderCore encoderCore) {
        this.encoderCore = encoderCore;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Tells the encoder a frame is about to be swapped into its input surface.
     */
    void frameAvailableSoon(final long timestampUs) {
        lastTimestampUs = timestampUs;
        handler.post(new Runnable() {
            @Override
            public void run() {
                encoderCore.drainEncoder(timestampUs, false);
            }
        });
    }

    /**
     * Ends the stream after the frames already queued, then releases the encoder and the thread.
     */
    void stopRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                encoderCore.drainEncoder(lastTimestampUs, true);
                encoderCore.release();
                thread.quitSafely();
            }
        });
    }
}
