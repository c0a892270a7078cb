/*
 * A Service that forwards its lifecycle to a ServiceProxy built through ProxyManager. onCreate
 * blocks while polling for the dex for up to about 10 seconds, then tries to create the proxy;
 * hasServiceInitialized records whether that succeeded. onBind, onStartCommand, onUnbind and
 * onDestroy each retry creation first if it has not succeeded, then delegate to mBase or fall back
 * to the Service defaults.
 */
package com.vivo.contentcatcher.proxy.wrappers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vivo.contentcatcher.common.IProxy;
import com.vivo.contentcatcher.common.ServiceProxy;
import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.Log;

public abstract class ServiceBaseWrapper extends Service implements IProxy {
    private static final String TAG = "ServiceBaseWrapper";
    private static final int MAX_RETRY_COUNT = 50;//50 * 200ms = 10s

    private ServiceProxy mBase;
    /**
     * Set only after the proxy's onCreate returns. While it is false, every lifecycle call tries
     * creation again.
     */
    private boolean hasServiceInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[onCreate]");
        waitApplicationDexReady();
        processRepresentedClass();
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager proxyManager = ProxyManager.getInstance(getApplicationContext());
        if (proxyManager.isDexReady()) {
            Object object = proxyManager.createRepresentedObject(getRepresentedClassName());
            if (object instanceof ServiceProxy) {
                mBase = (ServiceProxy) object;
                mBase.setContext(getApplicationContext());
                mBase.onCreate();
                hasServiceInitialized = true;
                Log.w(TAG, "[processRepresentedClass] service is ready! " + getRepresentedClassName());
            }
        } else {
            Log.w(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
            proxyManager.dumpProxyInfo();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "[onBind], intent is " + intent);
        // Retrying here lets a service whose dex was late at onCreate still bind. A null binder is
        // returned if the proxy is still unavailable.
        if (!hasServiceInitialized) processRepresentedClass();
        if (mBase != null) {
            return mBase.onBind(intent);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[onStartCommand], intent is " + intent);
        if (!hasServiceInitialized) processRepresentedClass();
        if (mBase != null) {
            return mBase.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "[onUnbind], intent is " + intent);
        if (!hasServiceInitialized) processRepresentedClass();
        if (mBase != null) {
            return mBase.onUnbind(intent);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[onDestroy]");
        // Even at destroy time, a proxy that was never created is created first, so its onCreate
        // runs immediately before its onDestroy.
        if (!hasServiceInitialized) processRepresentedClass();
        if (mBase != null) {
            mBase.onDestroy();
        }
    }

    private void waitApplicationDexReady() {
        ProxyManager proxyManager = ProxyManager.getInstance(getApplicationContext());
        int count = 0;
        // Polls every 200 ms for up to 50 tries. For example, if the dex becomes ready after 1.1
        // s, the loop ends after 6 sleeps, at 1.2 s.
        while (!proxyManager.isDexReady() && count < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Log.e(TAG, "[waitApplicationDexReady], InterruptedException is " + e);
            }
            count++;
        }
        Log.i(TAG, "[waitApplicationDexReady], count is " + count);
    }
}
