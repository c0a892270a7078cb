/*
 * Runs on the heavy worker thread every ten seconds. A tick that finds the last probe answered
 * posts a new one to the main thread; a tick that finds it still pending reports the main thread's
 * stack once. The answered and reported flags carry state between ticks. restart must run first,
 * because tick uses mainHandler. stop removes the pending tick and probe but leaves the flags as
 * they are.
 */
package com.vivo.contentcatcher.capture;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread watchdog of the persistent process: each tick posts a no-op to the main thread; a
 * main thread that has not run it by the next tick is reported once as an ANR with its stack.
 */
public class PersistentTicker {
    private static final String TAG = "PersistentTicker";
    private static final long TICK_MS = 10_000L;
    private static final PersistentTicker INSTANCE = new PersistentTicker();

    private Handler mainHandler;
    /**
     * Starts true so the first tick posts a probe rather than reporting. It is volatile because
     * the main thread writes it and the worker reads it.
     */
    private volatile boolean answered = true;
    private boolean reported;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            answered = true;
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (answered) {
                answered = false;
                // Cleared only when the main thread has answered again, so a long stall gives one
                // report rather than one per tick.
                reported = false;
                mainHandler.post(answer);
            } else if (!reported) {
                reported = true;
                StringBuilder stack = new StringBuilder();
                for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
                    stack.append(element).append('\n');
                }
                LogUtils.debug(TAG, "[tick] main thread blocked");
                PersistentCatcherReporter.getInstance().reportAnr(stack.toString());
            }
            // Reschedules itself on every run, whether it probed or reported.
            WorkerThreads.getInstance().postToHeavyDelayed(this, TICK_MS);
        }
    };

    public static PersistentTicker getInstance() {
        return INSTANCE;
    }

    public synchronized void restart() {
        // Removes any earlier tick first, so two tick chains never run at once.
        stop();
        mainHandler = new Handler(Looper.getMainLooper());
        answered = true;
        WorkerThreads.getInstance().postToHeavyDelayed(tick, TICK_MS);
    }

    public synchronized void stop() {
        WorkerThreads.getInstance().getHandler().removeCallbacks(tick);
        if (mainHandler != null) {
            mainHandler.removeCallbacks(answer);
        }
    }
}
