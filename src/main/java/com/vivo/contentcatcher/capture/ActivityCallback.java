/*
 * Callback contract for page pause and resume events, each carrying the process id, user id and
 * component of the page.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;

/**
 * Listener of page resume and pause, as ActivityMonitorManager hands them on from the framework's
 * IActivityObserver calls (without the Binder).
 */
public interface ActivityCallback {

    void activityPaused(int pid, int uid, ComponentName componentName);

    void activityResumed(int pid, int uid, ComponentName componentName);
}
