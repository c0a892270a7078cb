/*
 * Static helpers that read and write typed values in named SharedPreferences files, all opened in
 * private mode through the context passed to init. init must be called before any other method,
 * because every access goes through sContext. Overloads without a file name use the main file,
 * whose handle is cached in sPrefs; other file names are fetched from the context on every call.
 * Writes differ in durability: putIntSync, putLongSync and putString commit and block until the
 * value is stored, while the other put methods and removePrefs apply and return before the disk
 * write.
 */
package com.vivo.contentcatcher.proxy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static final String TAG = "PrefsUtils";

    /**
     * Lint flags a Context held in a static field as a leak, and this annotation silences that
     * warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Caches only the main file's handle. Other names are looked up on each call.
     */
    private static SharedPreferences sPrefs;

    public static void init(Context context){
        sContext = context;
    }

    private static SharedPreferences getSharedPreferences(String spName) {
        if (Prefs.MAIN.equals(spName)) {
            if (sPrefs == null) {
                sPrefs = sContext.getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE);
            }
            return sPrefs;
        }
        return sContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        putInt(key, value, Prefs.MAIN);
    }

    @SuppressLint("ApplySharedPref")
    public static void putInt(String key, int value, String spName) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // process killed right away can lose the value.
        getSharedPreferences(spName).edit().putInt(key, value).apply();
    }

    @SuppressLint("ApplySharedPref")
    public static void putIntSync(String key, int value, String spName) {
        // commit blocks until the value is written to disk. Its success result is discarded here.
        getSharedPreferences(spName).edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return getInt(key, defValue, Prefs.MAIN);
    }

    public static int getInt(String key, int defValue, String spName) {
        return getSharedPreferences(spName).getInt(key, defValue);
    }

    public static void putLong(String key, long value) {
        putLong(key, value, Prefs.MAIN);
    }

    @SuppressLint("ApplySharedPref")
    public static void putLongSync(String key, long value, String spName) {
        getSharedPreferences(spName).edit().putLong(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putLong(String key, long value, String spName) {
        getSharedPreferences(spName).edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getLong(key, defValue, Prefs.MAIN);
    }

    public static long getLong(String key, long defValue, String spName) {
        return getSharedPreferences(spName).getLong(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, Prefs.MAIN);
    }

    @SuppressLint("ApplySharedPref")
    public static void putBoolean(String key, boolean value, String spName) {
        getSharedPreferences(spName).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getBoolean(key, defValue, Prefs.MAIN);
    }

    public static boolean getBoolean(String key, boolean defValue, String spName) {
        return getSharedPreferences(spName).getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        putString(key, value, Prefs.MAIN);
    }

    @SuppressLint("ApplySharedPref")
    public static void putString(String key, String value, String spName) {
        // Unlike the other setters without "Sync" in the name, strings are committed
        // synchronously.
        getSharedPreferences(spName).edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return getString(key, defValue, Prefs.MAIN);
    }

    public static String getString(String key, String defValue, String spName) {
        return getSharedPreferences(spName).getString(key, defValue);
    }

    public static void removePrefs(String key) {
        removePrefs(key, Prefs.MAIN);
    }

    @SuppressLint("ApplySharedPref")
    public static void removePrefs(String key, String spName) {
        // The removal is applied asynchronously, like putInt.
        getSharedPreferences(spName).edit().remove(key).apply();
    }

    /**
     * Preference file names. CORE_DATA is the file PeriodAccumulator uses.
     */
    public static class Prefs {
        public static final String MAIN = "main";
        public static final String CORE_DATA = "core_data";
    }
}
