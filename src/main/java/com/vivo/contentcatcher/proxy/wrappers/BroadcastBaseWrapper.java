/*
 * A BroadcastReceiver that forwards each broadcast to a BroadcastProxy created through
 * ProxyManager. onReceive stores the context and intent, blocks while polling for the dex for up
 * to about 5 seconds, then builds a new proxy and calls its onReceive with them. If the dex is
 * still not ready, the broadcast is only logged and dropped.
 */
package com.vivo.contentcatcher.proxy.wrappers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.contentcatcher.common.BroadcastProxy;
import com.vivo.contentcatcher.common.IProxy;
import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.Log;

public abstract class BroadcastBaseWrapper extends BroadcastReceiver implements IProxy {
    private static final String TAG = "BroadcastBaseWrapper";
    private static final int MAX_RETRY_COUNT = 25;//25 * 200ms = 5s

    private Context mContext;
    private Intent mIntent;
    private BroadcastProxy mBase;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "[onReceive] intent is " + intent);
        // These are stored because processRepresentedClass takes no arguments and reads both
        // values from these fields.
        mContext = context;
        mIntent = intent;
        // Wait for the dex to be loaded before handing the broadcast on
        waitApplicationDexReady();
        processRepresentedClass();
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager proxyManager = ProxyManager.getInstance(mContext);
        if (proxyManager.isDexReady()) {
            Object object = proxyManager.createRepresentedObject(getRepresentedClassName());
            // An object of any other type is dropped without a log entry, and the broadcast goes
            // unhandled.
            if (object instanceof BroadcastProxy) {
                mBase = (BroadcastProxy) object;
                mBase.setContext(mContext);
                mBase.onReceive(mContext, mIntent);
            }
        } else {
            Log.w(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
            proxyManager.dumpProxyInfo();
        }
    }

    private void waitApplicationDexReady() {
        ProxyManager proxyManager = ProxyManager.getInstance(mContext);
        int count = 0;
        // Polls every 200 ms. The loop ends as soon as the dex is ready or after 25 sleeps, so a
        // dex that is already ready costs no wait. An interrupt is logged and still counts as one
        // try.
        while (!proxyManager.isDexReady() && count < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Log.e(TAG, "[waitDexReady], InterruptedException is " + e);
            }
            count++;
        }
        Log.i(TAG, "[waitDexReady], count is " + count);
    }
}
