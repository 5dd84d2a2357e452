package com.syvonex.player.sdk;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates time per play mode on a Handler that ticks every interval. Only the current mode
 * advances.
 */
public class TimeTracker {
    public static final String TAG = "TimeTracker";
    private final long interval;
    private final Handler handler;
    private boolean isRunning;
    private HashMap<PlayMode, Long> times = new HashMap<>();
    private HashMap<PlayMode, Long> lastTriggeredTimes = new HashMap<>();
    private TimeChangedListener timeChangedListener;
    private PlayMode currentMode;

    public TimeTracker(long intervalSeconds) {
        // The Handler binds to the Looper of the constructing thread, which must have one. Ticks
        // run on that thread.
        handler = new Handler();
        // For example, 5 seconds becomes 5000 ms.
        interval = TimeUnit.SECONDS.toMillis(intervalSeconds);
        for (PlayMode playMode : PlayMode.values()) {
            times.put(playMode, 0L);
            lastTriggeredTimes.put(playMode, 0L);
        }
    }

    public TimeChangedListener getTimeChangedListener() {
        return timeChangedListener;
    }

    public void setTimeChangedListener(TimeChangedListener listener) {
        this.timeChangedListener = listener;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) {
                return;
            }
            Long value = times.get(currentMode);
            // Each tick adds a full interval. stop() adds the partial interval that has passed
            // since the start or the last tick.
            times.put(currentMode, value + interval);
            lastTriggeredTimes.put(currentMode, System.currentTimeMillis());
            if (timeChangedListener != null) timeChangedListener.onTimeChanged(currentMode, getTimeForType(currentMode));
            handler.postDelayed(this, interval);
        }
    };

    /**
     * Converting to seconds rounds down, so 12,500 ms is reported as 12.
     */
    public long getTimeForType(PlayMode playMode) {
        if (times.containsKey(playMode)) {
            return TimeUnit.MILLISECONDS.toSeconds(times.get(playMode));
        }
        // Returns -1 only for a mode missing from the map, such as null.
        return -1;
    }

    public void reset() {
        stop();
        for (PlayMode playMode : PlayMode.values()) {
            times.put(playMode, 0L);
        }
    }

    public void start(PlayMode mode) {
        if (isRunning)
            stop();

        isRunning = true;
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "start:" + mode + ". startTime:" + startTime);
        // Times counted so far are kept across a pause, resume or seek; reset() clears them.
        for (PlayMode playMode : PlayMode.values()) {
            lastTriggeredTimes.put(playMode, 0L);
        }
        lastTriggeredTimes.put(mode, startTime);
        currentMode = mode;
        handler.postDelayed(runnable, interval);
    }

    public void stop() {
        if (isRunning) {
            long lastTime = lastTriggeredTimes.get(currentMode);
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, "stop: lastTime:" + lastTime + ". currentTime:" + currentTime);
            // lastTime is the start or the last tick; 0 means that time was already added. With a
            // 10 s interval, stopping 3 s after the first tick gives 13 s, and 9 s after start 9 s.
            if (lastTime > 0) {
                long delta = currentTime - lastTime;
                // Cleared so that a second stop without a new tick adds nothing.
                lastTriggeredTimes.put(currentMode, 0L);
                long value = times.get(currentMode) + delta;
                Log.d(TAG, "SDK: stop: delta:" + delta + ". value:" + value);
                times.put(currentMode, value);
            }
            handler.removeCallbacks(runnable);
            isRunning = false;
        }
    }

    public interface TimeChangedListener {
        void onTimeChanged(PlayMode mode, long seconds);
    }
}
