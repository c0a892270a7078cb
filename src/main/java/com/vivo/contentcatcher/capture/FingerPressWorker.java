/*
 * Keeps one process-wide background thread for press timers. The static block starts the
 * HandlerThread when the class loads, and every caller posts through that thread's single Handler,
 * so press runnables queue in post order and can be cancelled through getHandler().
 * postToMainThread is the only route back to the UI thread.
 */
package com.vivo.contentcatcher.capture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The press timers run on this one thread, in post order, so a runnable and the removeCallbacks
 * that cancels it never race.
 */
public class FingerPressWorker {
    /**
     * Started once in the static initializer and never quit, so the thread lives as long as the
     * process.
     */
    private static HandlerThread pressThread = new HandlerThread("ContentCatcher-FingerPressWorker");
    private static Handler pressHandler;

    static {
        pressThread.start();
        pressHandler = new Handler(pressThread.getLooper());
    }

    private FingerPressWorker() {
    }

    public static FingerPressWorker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Handler getHandler() {
        return pressHandler;
    }

    public void post(Runnable r) {
        pressHandler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        pressHandler.postDelayed(r, delayMillis);
    }

    /**
     * Builds a fresh main-looper Handler on each call and does not keep it; only the post matters.
     */
    public void postToMainThread(Runnable r) {
        (new Handler(Looper.getMainLooper())).post(r);
    }

    private static class SingletonHolder {
        private static final FingerPressWorker INSTANCE = new FingerPressWorker();
    }
}
