/*
 * Unchecked exception that carries a dropped-frame count and an average frame rate as public final
 * fields.
 */
package com.syvonex.player.sdk.exception;

public class DroppedFramesException extends RuntimeException {

    public final int droppedFrameCount;
    public final int averageFPS;

    public DroppedFramesException(int droppedFrameCount, int averageFPS) {
        this.droppedFrameCount = droppedFrameCount;
        this.averageFPS = averageFPS;
    }
}
