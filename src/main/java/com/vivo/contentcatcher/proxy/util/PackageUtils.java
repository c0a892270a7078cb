/*
 * Reads this app's own version code and name from the package manager once and caches them in
 * static fields, and finds which package answers the home intent. getVersionCode and
 * getVersionName both go through initIfNeed, which uses a double-checked lock on the class so that
 * init normally runs once per process. While sVersionCode is still -1 the cache counts as not
 * loaded. If the package info cannot be read, init ends the process instead of returning defaults.
 */
package com.vivo.contentcatcher.proxy.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class PackageUtils {
    /**
     * The value -1 means "not loaded yet". The field is volatile so that the unlocked first check
     * in initIfNeed sees a write another thread made under the lock.
     */
    private static volatile long sVersionCode = -1;
    private static String sVersionName = null;

    private static final String TAG = "ContentCatcher-PUtil";

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                return packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "[getPackageInfo] NameNotFoundException");
            }
        }
        // Returns null when there is no package manager or the name is unknown. init treats either
        // case as fatal.
        return null;
    }

    private static void init(Context context) {
        Context appContext = context.getApplicationContext();
        PackageInfo info = getPackageInfo(appContext, appContext.getPackageName());
        if (info != null) {
            // The name is set first: a set code is what tells other threads both are loaded.
            sVersionName = info.versionName;
            sVersionCode = info.versionCode;
        } else {
            Log.e(TAG, "init can not get package info! exit!");
            // Ending the process here means callers of the getters never get back the -1
            // placeholder.
            System.exit(0);
        }
    }

    private static void initIfNeed(Context context) {
        // The fast path skips the lock once the values are loaded. The second check inside the
        // lock stops a thread that was waiting on the lock from loading the values again.
        if (sVersionCode == -1) {
            synchronized (PackageUtils.class) {
                if (sVersionCode == -1) {
                    init(context);
                }
            }
        }
    }

    public static long getVersionCode(Context context) {
        initIfNeed(context);
        return sVersionCode;
    }

    public static String getVersionName(Context context) {
        initIfNeed(context);
        return sVersionName;
    }

    public static String getLauncherPackageName(Context context) {
        String packageName = null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            // A match in the "android" package is the framework's own activity rather than a
            // launcher, so it is reported as null, the same as when nothing resolves.
            if (resolveInfo.activityInfo.packageName.equals("android")) {
                return null;
            } else {
                packageName = resolveInfo.activityInfo.packageName;
            }
        }
        return packageName;
    }
}
