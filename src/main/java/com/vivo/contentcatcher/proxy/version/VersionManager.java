/*
 * A lazily created singleton whose two methods have empty bodies.
 */
package com.vivo.contentcatcher.proxy.version;

import com.vivo.contentcatcher.proxy.ProxyManager;

public class VersionManager {

    private static VersionManager sInstance;

    public static VersionManager getInstance() {
        if (sInstance == null) {
            // Creation locks on ProxyManager.class, so it shares that monitor with any code that
            // synchronizes on that class.
            synchronized (ProxyManager.class) {
                if (sInstance == null) {
                    sInstance = new VersionManager();
                }
            }
        }
        return sInstance;
    }

    public void checkVersion() {

    }

    public void downloadSubjectApk() {

    }
}
