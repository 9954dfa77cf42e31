/*
 * Repeats an action on the main thread every 500 ms: tick runs the action, then posts itself again
 * only while running is true.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every intervalMillis on the main thread while running; the owner starts it by posting tick. */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500L;
    public boolean running;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        // Clearing the flag before removing callbacks keeps a tick that is running at this moment
        // from posting itself again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
