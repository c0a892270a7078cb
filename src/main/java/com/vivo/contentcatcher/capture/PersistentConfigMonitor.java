/*
 * Watches the ".../updateConfig" content URI and passes each change's query string, split on "=",
 * to UpdateConfigManager.updateList. init must run before register or unregister because it
 * creates the handler and observer they use. Both registration and unregistration run on the
 * WorkerThreads heavy thread, where observerRegistered is set, and unregister skips the resolver
 * call when nothing was registered. PersistentContentObserver posts message 1 to
 * ConfigMessageHandler, which does the split and the update.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Arrays;

public class PersistentConfigMonitor {
    private Context context;
    private ConfigMessageHandler handler;
    private PersistentContentObserver contentObserver;
    private boolean observerRegistered;
    private UpdateConfigManager configManager;

    /**
     * The nested Holder class is initialized by the JVM on first use, so the instance is created
     * lazily and exactly once.
     */
    public static PersistentConfigMonitor getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns this so the setup can chain, as in
     * getInstance().init(context).registerContentObserver().
     */
    public PersistentConfigMonitor init(Context context) {
        this.context = context;
        configManager = UpdateConfigManager.getInstance().init(context);
        // Handler's no-argument constructor binds to the looper of the thread calling init, so
        // that thread needs a Looper.
        handler = new ConfigMessageHandler(context);
        contentObserver = new PersistentContentObserver(handler);
        return this;
    }

    public void registerContentObserver() {
        LogUtils.debug("PersistentConfigMonitor",
                "[registerContentObserver] mContext=" + context);

        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // notifyForDescendants is false, so changes under child paths of this URI are not
                // delivered.
                context.getContentResolver().registerContentObserver(
                        Uri.parse("content://"
                                + "vivo.content.catcher.traffic.bus"
                                + "/updateConfig"),
                        false,
                        contentObserver);
                observerRegistered = true;
            }
        });
    }

    public void unregisterContentObserver() {
        if (handler != null) {
            // Pending config messages are dropped at once, before the queued unregistration runs.
            handler.removeCallbacksAndMessages(null);
        }
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                if (observerRegistered) {
                    context.getContentResolver().unregisterContentObserver(contentObserver);
                    observerRegistered = false;
                }
            }
        });
    }

    private class ConfigMessageHandler extends Handler {
        private SoftReference<Context> contextRef;

        public ConfigMessageHandler(Context context) {
            this.contextRef = new SoftReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextRef.get();
            // The context is held softly and may be cleared under memory pressure, in which case
            // the message is discarded.
            if (context == null) {
                LogUtils.debug("PersistentConfigMonitor", "[handleMessage] context is null.");
                return;
            }
            switch (msg.what) {
                case 1:
                    // A query of "a=b" becomes the list ["a", "b"], and a query without "="
                    // becomes a one-element list.
                    configManager.updateList(Arrays.asList(msg.obj.toString().split("=")));
                    break;
                default:
                    break;
            }
        }
    }
    private static class Holder {
        private static final PersistentConfigMonitor INSTANCE = new PersistentConfigMonitor();
    }
}
