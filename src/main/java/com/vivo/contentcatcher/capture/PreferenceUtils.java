/*
 * Static helpers over SharedPreferences files opened by name in MODE_PRIVATE, with "main" as the
 * default file. init must run before any other call, because every accessor reads the stored
 * context and throws NullPointerException without it. putLong and putLongApply write
 * asynchronously with apply; putLongCommit, putInt and remove use commit and block until the write
 * finishes.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils
{
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Context context)
    {
        // Keeping the application context rather than the caller's context avoids holding an
        // activity in this static field.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences getPrefs(String file)
    {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue, String file)
    {
        return getPrefs(file).getLong(key, defaultValue);
    }

    // 默认关联sp文件
    public static long getLong(String key, long defaultValue)
    {
        return getLong(key, defaultValue, "main");
    }

    public static int getInt(String key, int defaultValue, String file)
    {
        return getPrefs(file).getInt(key, defaultValue);
    }

    public static void putLong(String key, long value)
    {
        putLongApply(key, value, "main");
    }

    public static void putLongCommit(String key, long value, String file)
    {
        getPrefs(file).edit().putLong(key, value).commit();
    }


    public static void putLongApply(String key, long value, String file)
    {
        getPrefs(file).edit().putLong(key, value).apply();
    }

    public static void putInt(String key, int value, String file)
    {
        getPrefs(file).edit().putInt(key, value).commit();
    }

    public static void remove(String key, String file)
    {
        getPrefs(file).edit().remove(key).commit();
    }

}
