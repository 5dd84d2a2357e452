// Stand-in for androidx.core's MotionEventCompat: hands on to the platform's MotionEvent.
package androidx.core.view;

import android.view.MotionEvent;

public final class MotionEventCompat {

    private MotionEventCompat() {
    }

    public static int getActionIndex(MotionEvent event) {
        return event.getActionIndex();
    }
}
