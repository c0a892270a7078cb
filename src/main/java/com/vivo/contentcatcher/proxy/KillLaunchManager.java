/*
 * Checks whether the default launcher is one fixed package name and, if the version recorded in
 * the core_data preferences is below 60003, writes the app's current version code there. Apart
 * from logging, that write is the only effect of start(). Once a stored code of 60003 or more is
 * in place, later calls change nothing.
 */
package com.vivo.contentcatcher.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.proxy.util.Log;
import com.vivo.contentcatcher.proxy.util.PackageUtils;
import com.vivo.contentcatcher.proxy.util.PrefsUtils;

/**
 * 杀Launcher管理类
 */
public class KillLaunchManager {
    private static final String TAG = "KillLaunchManager";

    private static final String LAUNCHER_PACKAGE = "com.bbk.launcher2";
    private static final String KEY_KILL_LAUNCHER_VERSION = "kill_launcher_version";
    /**
     * A stored -1 (nothing recorded) or any code below this lets the write happen. For example,
     * stored 60002 writes and stored 60003 does not.
     */
    private static final long KILL_LAUNCHER_VERSION = 60003; // 记录的版本不小于60003时就不杀了

    @SuppressLint("StaticFieldLeak")
    private static KillLaunchManager sManager;
    private Context mContext;

    /**
     * Lazy singleton keeping the application context of the first Context passed; later arguments
     * are ignored.
     */
    public static KillLaunchManager getInstance(Context context) {
        if (sManager == null) {
            synchronized (KillLaunchManager.class) {
                if (sManager == null) {
                    sManager = new KillLaunchManager(context);
                }
            }
        }
        return sManager;
    }

    private KillLaunchManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 尝试走杀桌面逻辑
     */
    public void start() {
        tryKillLauncher();
    }

    private void tryKillLauncher() {
        String launcherPackageName = PackageUtils.getLauncherPackageName(mContext);
        boolean isLauncherColorOSPackageName = TextUtils.equals(launcherPackageName, LAUNCHER_PACKAGE);
        long killLauncherVersionCode = PrefsUtils.getLong(KEY_KILL_LAUNCHER_VERSION, -1, "core_data");
        // If the current version code is itself below 60003, the stored value stays under the
        // threshold and every matching call writes again.
        boolean isVersionCodeMatch = killLauncherVersionCode < KILL_LAUNCHER_VERSION;
        Log.w(TAG, "[tryKillLauncher] kill launcher thread!(packageName: " + launcherPackageName + ",isLauncherPackageNameMatch:" + isLauncherColorOSPackageName + ",isVersionCodeMatch:" + isVersionCodeMatch + ")");
        if (isLauncherColorOSPackageName) {
            if (isVersionCodeMatch) {
                onLauncherKilled();
            }
        }
    }

    /**
     * 记录已执行杀桌面逻辑的版本号
     */
    private void onLauncherKilled() {
        Log.i(TAG, "[tryKillLauncher] launcher kill succeed!");
        PrefsUtils.putLong(KEY_KILL_LAUNCHER_VERSION, PackageUtils.getVersionCode(mContext), "core_data");
    }
}
