/*
 * Reads a system property by calling SystemProperties.get through reflection, returning the given
 * default when the call fails.
 */
package com.vivo.contentcatcher.capture;

public class SystemPropertiesUtils {


    public static String getSystemProperty(String key, String defValue) {
        String result = defValue;
        try {
            // Any exception from loading the class or invoking get is logged, and defValue stays
            // the result.
            result = (String) ReflectUtils.invokeStaticMethod(ReflectUtils.loadClass("android.os.SystemProperties"), "get",
                    new Class[]{String.class, String.class}, key, defValue);
        } catch (Exception e) {
            LogUtils.error("SystemProperties", "SystemProperties get ex:"
                    + e.getMessage());
        }
        return result;
    }
}
