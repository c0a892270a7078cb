/*
 * Provides one background HandlerThread for heavy work, plus shortcuts for posting to it or to the
 * main thread. The thread is started in the static initializer when the class is first
 * initialized. Every postToHeavy task runs on that single thread, one at a time.
 */
package com.vivo.contentcatcher.capture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerThreads {
    private static HandlerThread heavyThread = new HandlerThread("ContentCatcher-HeavyWorkerThread-App");
    private static Handler heavyHandler;

    static {
        heavyThread.start();
        heavyHandler = new Handler(heavyThread.getLooper());
    }

    private WorkerThreads() {
    }

    public static WorkerThreads getInstance() {
        return WorkerThreads.SingletonHolder.INSTANCE;
    }

    public Handler getHandler() {
        return heavyHandler;
    }

    public Looper getLooper() {
        return heavyThread.getLooper();
    }

    /**
     * Each call makes a new Handler bound to the main looper.
     */
    public void postToMain(Runnable r) {
        (new Handler(Looper.getMainLooper())).post(r);
    }

    public void postToMainDelayed(Runnable r, long delayMillis) {
        (new Handler(Looper.getMainLooper())).postDelayed(r, delayMillis);
    }

    public void postToHeavy(Runnable r) {
        heavyHandler.post(r);
    }

    public void postToHeavyDelayed(Runnable r, long delayMillis) {
        heavyHandler.postDelayed(r, delayMillis);
    }

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized, which happens on the first
         * getInstance call.
         */
        private static WorkerThreads INSTANCE = new WorkerThreads();

        public SingletonHolder() {
        }
    }
}
