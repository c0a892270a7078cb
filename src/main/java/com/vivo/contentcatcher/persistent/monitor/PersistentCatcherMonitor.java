/*
 * Holds one process-wide monitor that turns report events into bridge messages and posts them
 * through a ProxyBridgeManager. init stores the manager, restarts the ticker and registers this
 * object with both reporters. release clears the manager and stops the ticker. Reports are posted
 * only between init and release; at any other time they are silently dropped.
 */
package com.vivo.contentcatcher.persistent.monitor;

import android.content.Intent;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.common.plugin.IPersistentCatcherMonitor;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.PersistentTicker;
import com.vivo.contentcatcher.capture.ProxyBridgeManager;
import com.vivo.contentcatcher.capture.VCodeReporter;

/**
 * Description:Message manager.
 */
public class PersistentCatcherMonitor implements IPersistentCatcherMonitor {
    private static final String TAG = "PersistentCatcherMonitor";

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile PersistentCatcherMonitor instance = null;
    /**
     * Null before init and after release. Both report methods check it before posting.
     */
    private ProxyBridgeManager mPersistentManager;

    /**
     * Get PersistentCatcherMonitor instance.
     *
     * @return PersistentCatcherMonitor instance.
     */
    public static PersistentCatcherMonitor getInstance() {
        if (null == instance) {
            synchronized (PersistentCatcherMonitor.class) {
                if (null == instance) {
                    instance = new PersistentCatcherMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize message management.
     *
     * @param catcherManager catcherManager
     */
    public void init(ProxyBridgeManager catcherManager) {
        mPersistentManager = catcherManager;
        // Each init call restarts the ticker, so calling init again also restarts it.
        PersistentTicker.getInstance().restart();
        VCodeReporter.getInstance().setMonitor(this);
        PersistentCatcherReporter.getInstance().setMonitor(this);
    }

    /**
     * Release message management.
     */
    public void release() {
        mPersistentManager = null;
        PersistentTicker.getInstance().stop();
    }

    @Override
    public void reportFFPM(int eventType, Intent intent) {
        if (mPersistentManager == null) {
            return;
        }
        // The first argument, 50, separates these messages from those of reportVCode, which uses
        // 51. The event type and intent travel with the message.
        BridgePoster catcherMessage = new BridgePoster(50, eventType);
        LogUtils.debug(TAG, "[reportFFPM]," + "eventType:" + eventType);
        catcherMessage.setIntent(intent);
        mPersistentManager.postMessage(catcherMessage);
    }

    @Override
    public void reportVCode(int eventType, Intent intent) {
        if (mPersistentManager == null) {
            return;
        }
        BridgePoster catcherMessage = new BridgePoster(51, eventType);
        LogUtils.debug(TAG, "[reportVCode]," + "eventType:" + eventType);
        catcherMessage.setIntent(intent);
        mPersistentManager.postMessage(catcherMessage);
    }
}
