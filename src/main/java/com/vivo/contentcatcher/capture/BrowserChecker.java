/*
 * Reports whether the running app's own package name equals one fixed package string.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

public class BrowserChecker {

    public static boolean isBrowserApp(Context context) {
        return "com.vivo.browser".equals(context.getPackageName());
    }
}
