/*
 * Repeats a step on the main thread every 500 ms while running is true; stop ends the cycle.
 */
package com.torlelor.synthesizersoundboard;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every intervalMillis on the main thread while running.
 */
final class BlinkController
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable step)
    {
        this.runnable = new Runnable() {
            @Override
            public void run()
            {
                // Checking the flag first lets a post that was already queued when stop ran end
                // without stepping or re-posting itself.
                if (running) {
                    step.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
