/*
 * Wraps ActivityMonitorManager registration behind init, release and retryRegisterIfNeeded. The
 * stored context doubles as the initialized flag: init sets it and release clears it, so a retry
 * before init or after release does nothing.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The persistent process's owner of activity observation: registers ActivityMonitorManager's
 * observer with the framework while PersistentService runs.
 */
public class PersistentActivityMonitor {
    private static final String TAG = "PersistentActivityMonitor";

    /**
     * Only the application context taken in init is stored here, never the context passed in.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PersistentActivityMonitor instance;

    private Context context;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static PersistentActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (PersistentActivityMonitor.class) {
                if (instance == null) {
                    instance = new PersistentActivityMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Each call registers again with ActivityMonitorManager; there is no guard against a second
     * init.
     */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        LogUtils.debug(TAG, "[init]");
        ActivityMonitorManager.getInstance().register(context);
    }

    public void release() {
        LogUtils.debug(TAG, "[release]");
        ActivityMonitorManager.getInstance().unregister();
        context = null;
    }

    /**
     * Called on each trigger: renews the registration unless it is unset or renewed by its timer.
     */
    public void retryRegisterIfNeeded() {
        LogUtils.debug(TAG, "[retryRegisterIfNeeded] initialized:" + (context != null));
        if (context != null) {
            ActivityMonitorManager.getInstance().retryRegister();
        }
    }
}
