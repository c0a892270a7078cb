/*
 * Makes a Service subclass forward its lifecycle to a ServiceProxy, which ProxyManager loads under
 * getRepresentedClassName. onCreate blocks until the dex is ready or the retries run out, then
 * loads the proxy. Any later callback that still finds hasServiceInitialized false tries the load
 * again before forwarding. Until mBase is set, onBind returns null, onDestroy forwards nothing,
 * and onStartCommand and onUnbind use the Service defaults.
 */
package com.vivo.contentcatcher.wrappers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vivo.contentcatcher.ProxyManager;
import com.vivo.contentcatcher.common.plugin.IProxy;
import com.vivo.contentcatcher.common.proxy.ServiceProxy;
import com.vivo.contentcatcher.capture.CatcherLog;

public abstract class ServiceBaseWrapper extends Service implements IProxy {
    private final static String TAG = "ServiceBaseWrapper";
    private final static int MAX_RETRY_COUNT = 50;
    private ServiceProxy mBase;
    /**
     * Becomes true only after a proxy has been loaded and its onCreate has run. While it is false,
     * each lifecycle callback retries processRepresentedClass.
     */
    private boolean hasServiceInitialized = false;

    /**
     * Polls isDexReady every 200 ms, up to MAX_RETRY_COUNT times, so onCreate's thread is blocked
     * for at most 50 × 200 = 10000 ms. An interrupt is logged and still counts as one try.
     */
    private void waitApplicationDexReady() {
        int count = 0;
        ProxyManager manager = ProxyManager.getInstance(getApplicationContext());
        while(!manager.isDexReady() && count < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(200);
            }catch (InterruptedException e) {
                CatcherLog.verbose(TAG, "[waitApplicationDexReady], InterruptedException is " + e);
            }
            count++;
        }
        CatcherLog.debug(TAG, "[waitApplicationDexReady], count is " + count);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CatcherLog.info(TAG, "[onBind], intent is " + intent);
        if(!hasServiceInitialized) {
            processRepresentedClass();
        }
        if (mBase != null) {
            return mBase.onBind(intent);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CatcherLog.info(TAG, "[onCreate]");
        waitApplicationDexReady();
        processRepresentedClass();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CatcherLog.info(TAG, "[onDestroy]");
        // When the dex became ready only after onCreate, the proxy is loaded and its onCreate run
        // here, just before its onDestroy, so it still sees the create call first.
        if(!hasServiceInitialized) {
            processRepresentedClass();
        }
        if(mBase != null) {
            mBase.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CatcherLog.info(TAG, "[onStartCommand], intent is " + intent);
        if(!hasServiceInitialized) {
            processRepresentedClass();
        }
        if (mBase != null) {
            return mBase.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CatcherLog.info(TAG, "[onUnbind], intent is " + intent);
        if(!hasServiceInitialized) {
            processRepresentedClass();
        }
        if(mBase != null) {
            return mBase.onUnbind(intent);
        } else {
            return super.onUnbind(intent);
        }
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager manager = ProxyManager.getInstance(getApplicationContext());
        if(manager.isDexReady()) {
            Object obj = manager.loadProxy(getRepresentedClassName());
            if(obj instanceof ServiceProxy) {
                mBase = (ServiceProxy) obj;
                mBase.setContext(getApplicationContext());
                mBase.onCreate();
                // Set only after the proxy's onCreate returns. If that onCreate throws, the flag
                // stays false and the next callback loads a fresh proxy.
                hasServiceInitialized = true;
                CatcherLog.trace(TAG, "[processRepresentedClass] service is ready! " + getRepresentedClassName());
            }
        } else {
            CatcherLog.trace(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
        }
    }

}
