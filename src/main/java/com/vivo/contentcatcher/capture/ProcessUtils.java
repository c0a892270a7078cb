/*
 * Reads the current process name through the hidden static ActivityThread.currentProcessName and
 * tests it against com.vivo.contentcatcher.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;

public class ProcessUtils {

    /**
     * get current process name
     */
    private static String getProcessName() {
        return readCurrentProcessName();
    }

    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    private static String readCurrentProcessName() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod("currentProcessName");
            // Any reflection failure is logged and yields null.
            return (String) method.invoke(null);
        } catch (Exception e) {
            LogUtils.error("ThreadUtils", "[getProcessName] Exception= " + e.toString());
            return null;
        }
    }

    public static boolean isContentCatcherProcess() {
        // A null name gives false, and a name with a suffix such as ":remote" does not match.
        return "com.vivo.contentcatcher".equals(ProcessUtils.getProcessName());
    }
}
