/*
 * Groups the double-finger trigger and the favorite-app sync trigger under one lifecycle. Both are
 * built with the shared ProxyBridgeManager, started together in initialize and stopped together in
 * release, so initialize has to come before release.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

public class CatcherComponents implements ComponentLifecycle {
    private DoubleFingerTrigger doubleFingerTrigger;
    private FavoriteAppSyncTrigger favoriteAppSyncTrigger;

    public CatcherComponents(ProxyBridgeManager proxyBridgeManager) {
        doubleFingerTrigger = new DoubleFingerTrigger(proxyBridgeManager);
        favoriteAppSyncTrigger = new FavoriteAppSyncTrigger(proxyBridgeManager);
    }

    @Override
    public void initialize(Context context) {
        doubleFingerTrigger.start(context);
        favoriteAppSyncTrigger.register(context);
    }

    @Override
    public void release() {
        doubleFingerTrigger.stop();
        favoriteAppSyncTrigger.unregister();
    }
}
