/*
 * Thin wrappers over Android Log that build messages with String.format and use a Logable's simple
 * class name as the tag.
 */
package com.syvonex.player.sdk;

import android.util.Log;

class Logger {

    public static void d(Logable logable, String template, Object ... args) {
        // Checked before formatting, so no string is built when logging is off.
        if(logable.shouldLog()){
            d(logable, String.format(template, args));
        }
    }

    public static void w(Logable logable, String template, Object ... args) {
        // Warnings ignore shouldLog and are written every time.
        w(logable.getClass().getSimpleName(), String.format(template, args));
    }

    public static void d(String tag, String template, Object ... args) {
        d(tag, String.format(template, args));
    }

    public static void d(Logable logable, String message) {
        if(logable.shouldLog()) {
            d(logable.getClass().getSimpleName(), message);
        }
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String messaage) {
        Log.w(tag, messaage);
    }

}
