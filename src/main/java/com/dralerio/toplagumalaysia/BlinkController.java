/*
 * Repeats a Runnable: start() posts the first run, each run re-posts itself, and stop() removes
 * the pending post, which ends the chain.
 */
package com.dralerio.toplagumalaysia;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * The no-argument Handler uses the looper of the thread that builds the controller, so ticks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable tick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
