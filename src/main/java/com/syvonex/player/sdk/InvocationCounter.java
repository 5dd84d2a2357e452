/*
 * Counts calls to invoke and reports the running count to a listener at most about once per
 * second, then restarts the count.
 */
package com.syvonex.player.sdk;

import java.util.concurrent.TimeUnit;

class InvocationCounter {

    private int counter = 0;
    private final static long MAX_DELAY = TimeUnit.SECONDS.toNanos(1);
    private long notificationTime;


    private OnEventListener listener;

    void invoke() {
        counter++;
        long delay = System.nanoTime() - notificationTime;

        if (delay >= MAX_DELAY) {
            // With no listener the count keeps growing and the timer is not reset, so a listener
            // set later receives every call made in the meantime.
            if (listener != null) {
                listener.onEvent(counter);
                counter = 0;
                notificationTime = System.nanoTime();
            }
        }
    }

    void setListener(OnEventListener listener) {
        this.listener = listener;
    }

    interface OnEventListener {
        void onEvent(int count);
    }
}
