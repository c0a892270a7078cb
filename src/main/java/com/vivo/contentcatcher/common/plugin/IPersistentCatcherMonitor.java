/*
 * Both report calls take the same arguments: an int event type and an Intent.
 */
package com.vivo.contentcatcher.common.plugin;

import android.content.Intent;

/**
 * Sends the persistent side's fault (FFPM) and VCode reports out over the bridge.
 */
public interface IPersistentCatcherMonitor {

    void reportFFPM(int eventType, Intent intent);

    void reportVCode(int eventType, Intent intent);
}
