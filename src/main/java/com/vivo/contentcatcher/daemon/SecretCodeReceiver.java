/*
 * Shows a long toast with the app's version name and version code for every broadcast it receives;
 * the intent's action and extras are not read.
 */
package com.vivo.contentcatcher.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.vivo.contentcatcher.proxy.util.PackageUtils;

/**
 * 接收拨号盘秘密代码消息，用于调试
 *
 */
public class SecretCodeReceiver extends BroadcastReceiver {

    /**
     * 处理接收到的广播
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "版本号:" + PackageUtils.getVersionName(context) + ",code:" + PackageUtils.getVersionCode(context), Toast.LENGTH_LONG).show();
    }
}
