/*
 * Declares a start call that takes a Context and a stop call that takes nothing.
 */
package com.vivo.contentcatcher.common.plugin;

import android.content.Context;

/**
 * A device-state watcher that the gesture policies start and stop.
 */
public interface IMonitor {

    void startMonitor(Context context);

    void stopMonitor();
}
