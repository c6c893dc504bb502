package com.miletia.trumpetsound.trumpetmusic;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The caller posts
 * runnable to handler and sets running; stop() ends it.
 */
public class BlinkScheduler {
    public final Handler handler = new Handler();
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
