/*
 * Bridges the framework observer to in-process callbacks. Both events are logged at warn level and
 * dropped when the component is null; otherwise they go unchanged to each listener in registration
 * order. The copy-on-write list lets listeners be added or removed during a dispatch without
 * affecting the loop already under way.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vivo.contentcatcher.IActivityObserver;

/**
 * The observer registered with the framework: hands each resume and pause, on the binder thread
 * that delivers it, to every registered ActivityCallback.
 */
public class ActivityObserverDispatcher extends IActivityObserver.Stub {
    private static final String TAG = "ActivityObserverDispatcher";

    private final List<ActivityCallback> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ActivityCallback listener) {
        // Null and duplicate listeners are ignored, so a listener receives each event at most
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActivityCallback listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void activityPaused(int pid, int uid, ComponentName cn) {
        LogUtils.warn(TAG, "[activityPaused] " + cn);
        if (cn == null) {
            return;
        }
        // A listener that throws stops delivery of that event to the listeners after it.
        for (ActivityCallback listener : listeners) {
            listener.activityPaused(pid, uid, cn);
        }
    }

    @Override
    public void activityResumed(int pid, int uid, ComponentName cn) {
        LogUtils.warn(TAG, "[activityResumed] " + cn);
        if (cn == null) {
            return;
        }
        for (ActivityCallback listener : listeners) {
            listener.activityResumed(pid, uid, cn);
        }
    }
}
