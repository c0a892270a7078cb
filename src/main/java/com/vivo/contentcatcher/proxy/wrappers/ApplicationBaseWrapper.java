/*
 * An Application that hands its startup to an ApplicationProxy, which ProxyManager creates from
 * the class name the subclass returns from getRepresentedClassName. If the dex holding that class
 * is already ready, onCreate builds the proxy at once. Otherwise it registers a listener so that
 * processRepresentedClass runs when ProxyManager reports its bridge action has ended.
 */
package com.vivo.contentcatcher.proxy.wrappers;

import android.app.Application;

import com.vivo.contentcatcher.common.ApplicationProxy;
import com.vivo.contentcatcher.common.IProxy;
import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.Log;

public abstract class ApplicationBaseWrapper extends Application implements IProxy {
    private static final String TAG = "ApplicationBaseWrapper";
    private ApplicationProxy mBase;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[onCreate]");
        ProxyManager proxyManager = ProxyManager.getInstance(getApplicationContext());
        if (proxyManager.isDexReady()) {
            processRepresentedClass();
        } else {
            proxyManager.addBridgeAction(new ProxyManager.BridgeActionListener() {
                @Override
                public void onBridgeActionEnd() {
                    processRepresentedClass();
                }
            });
        }
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager proxyManager = ProxyManager.getInstance(getApplicationContext());
        // Readiness is checked again on both paths. If the dex is not ready, no proxy is created,
        // mBase stays null, and ProxyManager's state is dumped to the log.
        if (proxyManager.isDexReady()) {
            Object object = proxyManager.createRepresentedObject(getRepresentedClassName());
            if (object instanceof ApplicationProxy) {
                mBase = (ApplicationProxy) object;
                mBase.setContext(getApplicationContext());
                mBase.onCreate();
            } else {
                Log.e(TAG, "[processRepresentedClass]load application class failed");
            }
        } else {
            Log.w(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
            proxyManager.dumpProxyInfo();
        }
    }
}
