/*
 * Forwards each broadcast that a BroadcastReceiver subclass receives to a BroadcastProxy, which
 * ProxyManager loads under getRepresentedClassName. onReceive first stores the context and intent
 * in fields. It then blocks until the dex reports ready or the retries run out. Finally
 * processRepresentedClass loads the proxy and passes it that same context and intent.
 */
package com.vivo.contentcatcher.wrappers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.contentcatcher.ProxyManager;
import com.vivo.contentcatcher.common.plugin.IProxy;
import com.vivo.contentcatcher.common.proxy.BroadcastProxy;
import com.vivo.contentcatcher.capture.CatcherLog;

public abstract class BroadcastBaseWrapper extends BroadcastReceiver implements IProxy {

    private static final String TAG = "BroadcastBaseWrapper";
    private static final int MAX_RETRY_COUNT = 25;
    private Context mContext;
    private Intent mIntent;

    /**
     * Polls isDexReady every 200 ms, up to MAX_RETRY_COUNT times, so it blocks the receiving
     * thread for at most about 25 × 200 = 5000 ms. An interrupt is logged and the loop goes on
     * counting.
     */
    private void waitApplicationDexReady() {
        int count;

        ProxyManager manager = ProxyManager.getInstance(mContext);
        for(count = 0; !manager.isDexReady() && count < MAX_RETRY_COUNT; ++count) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                CatcherLog.verbose(TAG, "[waitDexReady], InterruptedException is " + e);
            }
        }

        CatcherLog.debug(TAG, "[waitDexReady], count is " + count);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CatcherLog.info(TAG, "[onReceive] intent is " + intent);
        mContext = context;
        mIntent = intent;
        // The wait must come before the load because processRepresentedClass gives up with only a
        // trace log if the dex is still not ready.
        waitApplicationDexReady();
        processRepresentedClass();
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager manager = ProxyManager.getInstance(mContext);
        if (manager.isDexReady()) {
            Object obj = manager.loadProxy(getRepresentedClassName());
            // A fresh proxy is loaded for every broadcast. If the object is not a BroadcastProxy,
            // the broadcast is dropped without any log.
            if (obj instanceof BroadcastProxy) {
                BroadcastProxy proxy = (BroadcastProxy) obj;
                proxy.setContext(mContext);
                proxy.onReceive(mContext, mIntent);
            }
        } else {
            CatcherLog.trace(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
        }
    }
}
