/*
 * Repeats a toggle every half second on the main looper until it is stopped.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle again and again while running is true. The caller starts it by posting runnable
 * with delayMillis and setting running; reset() stops it.
 */
final class TitleBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    /**
     * volatile, so a write from any thread is seen by the runnable on the main thread.
     */
    volatile boolean running;
    final Runnable runnable;

    TitleBlinker(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Once running is false the runnable does not post itself again, so the chain
                // ends.
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void reset() {
        // Dropping the pending post and clearing the flag together stop both a waiting run and one
        // already under way from going on.
        handler.removeCallbacks(runnable);
        running = false;
    }
}
