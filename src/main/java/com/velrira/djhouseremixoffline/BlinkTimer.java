/*
 * Calls the given runnable on the main thread every 500 ms between start() and stop(). The loop
 * reposts itself after each tick, and the first tick comes one interval after start(), not at
 * once.
 */
package com.velrira.djhouseremixoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means a slow tick pushes the next one back rather than
            // letting ticks pile up.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing any queued loop first means calling start() twice still leaves a single loop
        // running.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
