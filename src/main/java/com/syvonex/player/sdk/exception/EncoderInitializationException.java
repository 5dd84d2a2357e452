/*
 * Unchecked exception exposing, as a public final field, the MediaFormat passed at construction.
 */
package com.syvonex.player.sdk.exception;

import android.media.MediaFormat;

public class EncoderInitializationException extends RuntimeException {

    public final MediaFormat format;

    public EncoderInitializationException(MediaFormat format) {
        this.format = format;
    }
}
