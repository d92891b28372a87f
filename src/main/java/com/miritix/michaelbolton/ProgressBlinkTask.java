package com.miritix.michaelbolton;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task twice a second on the main thread until stopped, to blink a label.
 */
class ProgressBlinkTask {
    static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    ProgressBlinkTask(Runnable task) {
        this.task = task;
    }

    void startBlinking() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, BLINK_INTERVAL_MILLIS);
    }

    void stopBlinking() {
        handler.removeCallbacks(repeater);
    }
}
