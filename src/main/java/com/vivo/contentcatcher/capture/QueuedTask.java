/*
 * Wraps an action so a TaskQueue's Handler can run it. The task holds the queue weakly and skips
 * the action once the queue is gone or no longer started. Tasks run on the queue's worker thread,
 * or hop to the main thread when runOnMain is set. Any Throwable from the action is reported to
 * the queue's error callback on the main thread, after which the whole queue is disposed.
 */
package com.vivo.contentcatcher.capture;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class QueuedTask implements Runnable {

    /**
     * Weak, so a task still queued on a Handler does not keep its TaskQueue reachable.
     */
    private WeakReference<TaskQueue> queueRef;

    private ActionCallback action;

    /**
     * Mode 1 posts at once, mode 2 treats delay as an absolute uptime for postAtTime, and mode 3
     * treats it as a relative delay; any other value schedules nothing.
     */
    private int mode;

    private long delay;

    private boolean runOnMain;

    /**
     * Defaults to worker-thread execution, immediate posting (mode 1) and zero delay.
     */
    protected QueuedTask(TaskQueue queue, ActionCallback callback) {
        this(false, queue, callback);
    }

    private void reportError(TaskQueue queue, Throwable t) {
        ErrorCallback errorCallback = queue.getErrorCallback();
        if (null != errorCallback) {
            errorCallback.onError(t, queue.getExtras());
        }
    }

    protected void schedule(Handler worker) {
        // A null handler silently drops the task.
        if (worker != null) {
            if (this.mode == 1) {
                worker.post(this);
            } else if (this.mode == 2) {
                worker.postAtTime(this, delay);
            } else if (this.mode == 3) {
                worker.postDelayed(this, delay);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Equality and hashCode depend only on the action, so two tasks wrapping the same action
        // compare equal whatever their mode or thread.
        return Objects.equals(action, ((QueuedTask) obj).action);
    }

    @Override
    public int hashCode() {
        return action != null ? action.hashCode() : 0;
    }

    @Override
    public void run() {
        if (this.queueRef != null && action != null) {
            final TaskQueue queue = queueRef.get();

            // release sets started to false, so tasks still queued after it do nothing.
            if ((queue != null) && queue.isStarted()) {
                if (runOnMain) {
                    queue.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                action.onAction(queue, queue.getExtras());
                            } catch (Throwable t) {
                                reportError(queue, t);
                                // dispose cancels everything pending on both handlers and stops
                                // the worker thread.
                                queue.dispose();
                            }
                        }
                    });
                } else {
                    // If there is nothing to do on UI thread, we are going to run this task on
                    // the thread of queue handler.
                    try {
                        action.onAction(queue, queue.getExtras());
                    } catch (Throwable t) {
                        // If the action fails, report it on the main thread.
                        queue.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                reportError(queue, t);
                                queue.dispose();
                            }
                        });
                    }
                }
            }
        }
    }

    protected QueuedTask(boolean runOnMain, TaskQueue queue, ActionCallback callback) {
        this(runOnMain, queue, callback, 1, 0L);
    }

    protected QueuedTask(boolean runOnMain, TaskQueue queue, ActionCallback callback, int mode, long delay) {
        this.runOnMain = runOnMain;
        queueRef = new WeakReference<>(queue);
        this.action = callback;
        this.mode = mode;
        this.delay = delay;
    }
}
