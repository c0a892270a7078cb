/*
 * Asks the PackageManager whether a named package holds the INTERNET permission, answering true
 * only for PERMISSION_GRANTED.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    private static boolean checkPermission(Context context, String pkg_name, String permission) {
        PackageManager pm = context.getPackageManager();
        // Any other result, including PERMISSION_DENIED, yields false.
        return pm.checkPermission(permission, pkg_name) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasInternetPermission(Context context, String pkg_name) {
        return checkPermission(context, pkg_name, "android.permission.INTERNET");
    }

}
