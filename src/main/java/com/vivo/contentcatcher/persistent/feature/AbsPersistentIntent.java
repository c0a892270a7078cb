/*
 * Base class for features that handle intents and messages on a background thread of their own.
 * The constructor starts a HandlerThread for each instance and binds a PersistentHandler to its
 * looper. Subclasses post messages to handler and receive them back in handleMessage on that
 * thread.
 */
package com.vivo.contentcatcher.persistent.feature;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ComponentLifecycle;
import com.vivo.contentcatcher.capture.ProxyBridgeManager;

import java.lang.ref.WeakReference;

public abstract class AbsPersistentIntent implements ComponentLifecycle {

    protected final PersistentHandler handler;

    protected final ProxyBridgeManager bridgeManager;

    public AbsPersistentIntent(ProxyBridgeManager bridgeManager) {
        this.bridgeManager = bridgeManager;
        // Each instance starts its own thread, so the messages for one feature are handled in
        // order, one at a time.
        HandlerThread thread = new HandlerThread("evveVel-thread");
        thread.start();
        this.handler = new PersistentHandler(this, thread.getLooper());
    }

    public abstract void handleMessage(Message msg);

    public abstract void handleIntent(Intent intent);

    public static class PersistentHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the feature object reachable; once it
         * has been collected, messages are logged and dropped.
         */
        private WeakReference<AbsPersistentIntent> intentRef;

        private PersistentHandler(AbsPersistentIntent intent, Looper looper) {
            super(looper);
            this.intentRef = new WeakReference<>(intent);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AbsPersistentIntent persistentIntent = intentRef.get();
            if (persistentIntent != null) {
                persistentIntent.handleMessage(msg);
            } else {
                LogUtils.debug("AbsPersistentIntent", "[handleMessage] persistentIntent is null!");
            }
        }
    }
}
