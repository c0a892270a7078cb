/*
 * Lets an Android Application subclass hand its startup to a proxy object that ProxyManager loads
 * under the name the subclass returns from getRepresentedClassName. If the dex is already ready,
 * onCreate runs the hand-off at once. Otherwise it registers a listener that runs the hand-off
 * when the bridge reports ready. processRepresentedClass checks readiness again, gives the loaded
 * ApplicationProxy the application context and then calls its onCreate.
 */
package com.vivo.contentcatcher.wrappers;

import android.app.Application;

import com.vivo.contentcatcher.ProxyManager;
import com.vivo.contentcatcher.common.plugin.IProxy;
import com.vivo.contentcatcher.common.proxy.ApplicationProxy;
import com.vivo.contentcatcher.capture.CatcherLog;

public abstract class ApplicationBaseWrapper extends Application implements IProxy{
    private final static String TAG = "ApplicationBaseWrapper";

    @Override
    public void onCreate() {
        super.onCreate();
        CatcherLog.info(TAG, "[onCreate]");
        ProxyManager manager = ProxyManager.getInstance(getApplicationContext());
        if (manager.isDexReady()) {
            processRepresentedClass();
        } else {
            manager.addBridgeActionListener(new ProxyManager.BridgeActionListener() {
                @Override
                public void onBridgeReady() {
                    processRepresentedClass();
                }
            });
        }
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager manager = ProxyManager.getInstance(getApplicationContext());
        if(manager.isDexReady()) {
            Object obj = manager.loadProxy(getRepresentedClassName());
            // Any loaded object that is not an ApplicationProxy, null included, is only logged.
            // The proxy is not kept in a field, so nothing else in this class can reach it
            // afterwards.
            if(obj instanceof ApplicationProxy) {
                ApplicationProxy proxy = (ApplicationProxy) obj;
                proxy.setContext(getApplicationContext());
                proxy.onCreate();
            } else {
                CatcherLog.verbose(TAG, "[processRepresentedClass]load application class failed");
            }
        } else {
            CatcherLog.trace(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
        }
    }
}
