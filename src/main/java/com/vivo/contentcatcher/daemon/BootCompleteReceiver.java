/*
 * On USER_PRESENT or BOOT_COMPLETED broadcasts, asks ProxyManager to check its dex load exception
 * count, and ignores other actions. If the dex is already ready, the check runs at once. Otherwise
 * a bridge action is queued: it runs a dex preparation pass on the work thread, then calls the
 * listener on the main thread, which does the check.
 */
package com.vivo.contentcatcher.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.Log;

/**
 * 监听开机启动和解锁广播，触发dex文件的加载检查
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootCompleteReceiver", "[onReceive] intent:" + intent);
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            final ProxyManager proxyManager = ProxyManager.getInstance(context);
            if (proxyManager.isDexReady()) {
                proxyManager.checkDexLoadExceptionCount();
            } else {
                proxyManager.addBridgeAction(new ProxyManager.BridgeActionListener() {
                    @Override
                    public void onBridgeActionEnd() {
                        proxyManager.checkDexLoadExceptionCount();
                    }
                });
            }
        }
    }
}
