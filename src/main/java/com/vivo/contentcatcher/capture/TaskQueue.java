/*
 * Runs ActionCallbacks in order on one background HandlerThread, buffering tasks posted before
 * start and flushing them when start runs. Each post wraps the action in a QueuedTask, which skips
 * work once the queue stops, hops to the main thread when asked and disposes the queue on failure.
 * dispose cancels all queued work, and release quits the thread; a later start builds a new
 * thread.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueue {

    private int threadPriority;

    private Bundle extras;

    private Handler mainHandler;

    private HandlerThread workerThread;

    private Handler workerHandler;

    private ErrorCallback errorCallback;

    /**
     * Holds tasks posted before start; start schedules them in insertion order and then clears the
     * list.
     */
    private LinkedBlockingQueue<QueuedTask> pendingTasks = new LinkedBlockingQueue<>();

    private boolean started = false;

    public static TaskQueue create() {
        return new TaskQueue();
    }

    public TaskQueue() {
        this(0);
    }

    public void dispose() {
        cancelAll();
        release();
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public Handler getMainHandler() {
        // Created lazily; release drops it, so the next call makes a fresh main-looper Handler.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public Bundle getExtras() {
        return extras;
    }

    public TaskQueue start(ErrorCallback callback) {
        // The error callback is replaced on every call, even when the queue is already started.
        errorCallback = callback;

        if (!isStarted()) {
            started = true;

            // Null only after release, which lets a released queue be started again on a new
            // thread.
            if (workerThread == null) {
                // If we haven't yet created the worker thread, create it now.
                workerThread = new HandlerThread("TQueue", threadPriority);

            }

            workerThread.start();
            // getLooper blocks until the new thread has prepared its looper, so the handler is
            // ready before pending tasks are scheduled.
            workerHandler = new Handler(workerThread.getLooper());

            for (QueuedTask t : pendingTasks) {
                t.schedule(workerHandler);
            }
            pendingTasks.clear();
        }

        return this;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void cancelAll() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        pendingTasks.clear();
    }

    public TaskQueue post(ActionCallback action) {
        if (null != action) {
            QueuedTask queuedTask = new QueuedTask(this, action);

            if (started) {
                if (workerHandler != null) {
                    workerHandler.post(queuedTask);
                }
            } else {

                pendingTasks.add(queuedTask);
            }
        }
        return this;
    }

    /**
     * Still posted through the worker handler; QueuedTask moves the action to the main thread when
     * it runs.
     */
    public TaskQueue postOnMainThread(ActionCallback action) {
        if (null != action) {
            QueuedTask queuedTask = new QueuedTask(true, this, action);

            if (started) {
                if (workerHandler != null) {
                    workerHandler.post(queuedTask);
                }
            } else {

                pendingTasks.add(queuedTask);
            }
        }
        return this;
    }

    @SuppressLint("NewApi")
    public void release() {
        try {
            started = false;

            // A second release finds workerThread null; the exception is caught and logged, and
            // extras.clear is skipped on that call.
            workerThread.quitSafely();
            workerThread = null;
            workerHandler = null;
            mainHandler = null;

            extras.clear();
        } catch (Exception e) {
            LogUtils.error("TQueue", "[release] Exception = "
                    + e);
        }
    }

    /**
     * Builds the worker thread without starting it; nothing runs until start.
     */
    public TaskQueue(int priority) {
        threadPriority = priority;
        extras = new Bundle();
        workerThread = new HandlerThread("TQueue", priority);
    }
}
