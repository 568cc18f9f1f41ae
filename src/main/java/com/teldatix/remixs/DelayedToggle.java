package com.teldatix.remixs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action repeatedly on the main thread, every delayMillis, while running. The owner posts
 * toggleRunnable and sets running to start it; stop() ends it.
 */
public class DelayedToggle {

    public Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public boolean running;
    public Runnable toggleRunnable;

    public DelayedToggle(final Runnable action) {
        toggleRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /** Remove the pending run and stop repeating. */
    public void stop() {
        handler.removeCallbacks(toggleRunnable);
        running = false;
    }
}
