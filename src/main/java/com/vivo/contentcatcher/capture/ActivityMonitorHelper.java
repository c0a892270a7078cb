/*
 * Static wrapper around the framework observer registry. Register and unregister pass the observer
 * straight through and log success at debug level. Every Throwable is caught, so a missing or
 * failing registry never reaches the caller.
 */
package com.vivo.contentcatcher.capture;

import vivo.contentcatcher.ActivityObserverRegistry;
import vivo.contentcatcher.IActivityObserver;

/**
 * Registers the activity observer with the device framework's observer registry. A framework
 * without the registry is logged, not thrown.
 */
public final class ActivityMonitorHelper {
    private static final String TAG = "ActivityMonitorHelper";

    private ActivityMonitorHelper() {
    }

    public static void registerActivityObserver(IActivityObserver observer) {
        try {
            ActivityObserverRegistry.registerActivityObserver(observer);
            LogUtils.debug(TAG, "[registerActivityObserver] done");
        } catch (Throwable t) {
            LogUtils.error(TAG, "[registerActivityObserver] failed", t);
        }
    }

    public static void unregisterActivityObserver(IActivityObserver observer) {
        try {
            ActivityObserverRegistry.unregisterActivityObserver(observer);
            LogUtils.debug(TAG, "[unregisterActivityObserver] done");
        } catch (Throwable t) {
            LogUtils.error(TAG, "[unregisterActivityObserver] failed", t);
        }
    }
}
