/*
 * Unchecked exception carrying an integer error code; one constructor also sets a message, while
 * the other leaves the message null.
 */
package com.syvonex.player.sdk.exception;

/**
 * GL configuration error
 */
public class GLConfigurationException extends RuntimeException {

    public final int errorCode;

    public GLConfigurationException(int errorCode) {
        this.errorCode = errorCode;
    }

    public GLConfigurationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
