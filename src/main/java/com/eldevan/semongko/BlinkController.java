/*
 * start() posts a runnable that calls the tick and reposts itself on the main looper, so the first
 * tick comes half a second after start(); stop() cancels the pending post.
 */
package com.eldevan.semongko;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing any pending post first keeps a second start() from running two tick chains at
        // once.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
