/*
 * Null-argument guards that throw IllegalArgumentException, one variant naming the rejected object
 * in its message.
 */
package com.syvonex.player.sdk;

class Utils {


    public static void checkNotNull(Object object) {

        if (object == null) {
            throw new IllegalArgumentException("Object cannot be null");
        }

    }

    public static void checkNotNull(Object object, String objectName) {

        if (object == null) {
            throw new IllegalArgumentException("Object " + objectName + "cannot be null");
        }

    }


}
