/*
 * Provides helpers for the persisted configuration lists. It reads a version number from JSON
 * config text, loads a config class's default text from the app assets, and writes config text to
 * a cache file named after the class. The methods share no state and can be called in any order.
 * The only shared data is the public static map of list names to class names.
 */
package com.vivo.contentcatcher.persistent.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.FileUtils;
import com.vivo.contentcatcher.capture.IoUtils;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.persistent.config.combine.CombineComponentBlackList;
import com.vivo.contentcatcher.persistent.config.favorite.FavoriteActivityBlackList;
import com.vivo.contentcatcher.persistent.config.favorite.FavoriteActivityChangeWhiteList;
import com.vivo.contentcatcher.persistent.config.favorite.FavoriteActivityMonitorWhiteList;
import com.vivo.contentcatcher.persistent.config.tips.TipsActivityChangeWhiteList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelClipBoardWhiteList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentBlackList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentWhiteList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelDelayTimeWhiteList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameAppNameBlackList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameComponentBlackList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameKeyWordWhiteList;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelSystemAppWhiteList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

public class PersistentConfigHelper {
    private static final String TAG = "PersistentConfigHelper";

    /**
     * JSON key that holds the version number of a configuration string.
     */
    public static final String VERSION = "version";
    /**
     * Returned by getConfigVersion whenever no version can be read.
     */
    public static final int DEFAULT_VERSION = -1;

    /**
     * Uses double-brace initialization, which builds an anonymous HashMap subclass. The map is
     * public, static and mutable. Each key equals the simple name of its class, the same name
     * saveContentToCache uses for cache files, so that name maps back to the fully qualified class
     * name.
     */
    public static HashMap<String, String> configClassNames = new HashMap<String, String>() {
        {
            put("FavoriteActivityBlackList", FavoriteActivityBlackList.class.getName());
            put("FavoriteActivityChangeWhiteList", FavoriteActivityChangeWhiteList.class.getName());
            put("FavoriteActivityMonitorWhiteList", FavoriteActivityMonitorWhiteList.class.getName());
            put("TipsActivityChangeWhiteList", TipsActivityChangeWhiteList.class.getName());
            put("EvveVelComponentBlackList", EvveVelComponentBlackList.class.getName());
            put("EvveVelComponentWhiteList", EvveVelComponentWhiteList.class.getName());
            put("CombineComponentBlackList", CombineComponentBlackList.class.getName());
            put("EvveVelGameAppNameBlackList", EvveVelGameAppNameBlackList.class.getName());
            put("EvveVelSystemAppWhiteList", EvveVelSystemAppWhiteList.class.getName());
            put("EvveVelGameComponentBlackList", EvveVelGameComponentBlackList.class.getName());
            put("EvveVelGameKeyWordWhiteList", EvveVelGameKeyWordWhiteList.class.getName());
            put("EvveVelClipBoardWhiteList", EvveVelClipBoardWhiteList.class.getName());
            put("EvveVelDelayTimeWhiteList", EvveVelDelayTimeWhiteList.class.getName());
        }
    };

    /**
     * Get configuration version number.
     * @param content configuration string information.
     * @param className configuration class name.
     * @return configuration version number.
     */
    public static int getConfigVersion(String content, String className) {
        LogUtils.debug(TAG, "[getConfigVersion] start name=" + className);
        // Gives -1 in three cases: null content, JSON without an int-convertible "version" (optInt
        // falls back to the default), or a parse failure. For example, {"version":3} yields 3 and
        // {"name":"a"} yields -1.
        int version = DEFAULT_VERSION;
        if (content == null) {
            return version;
        }
        try {
            JSONObject contentJson = new JSONObject(content);
            version = contentJson.optInt(VERSION, DEFAULT_VERSION);
        } catch (Exception e) {
            String versionErrorMessage = StringUtils.stackTraceToString(e);
            PersistentCatcherReporter.getInstance().reportConfigUpdate(className, versionErrorMessage);
        }
        return version;
    }

    /**
     * Get the contents of the configuration file from assets.
     * @param context context.
     * @param clazz configuration class.
     * @return the contents of the configuration file.
     */
    public static String getContentFromAssets(Context context, Class<?> clazz) {
        BufferedReader bufSteam = null;
        StringBuilder content = new StringBuilder();
        try {
            // The asset path is read reflectively from a static field of the given class. Every
            // config class passed here needs that field, or the exception is logged and "" is
            // returned.
            String fileName = (String) ReflectUtils.getStaticFieldValue(clazz, "DEFAULT_CONFIG_ASSETS_PATH");
            if (TextUtils.isEmpty(fileName)) {
                LogUtils.warn(TAG, "[getContentFromAssets] path is null or empty");
                // This early return still runs the finally block, where bufSteam is still null.
                return "";
            }
            AssetManager assets = context.getAssets();
            // InputStreamReader is built without a charset, so the platform default charset
            // decodes the asset.
            bufSteam = new BufferedReader(new InputStreamReader(assets.open(fileName)));
            String lineResult;
            while ((lineResult = bufSteam.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so the lines are
                // joined. For example, "{\n\"version\":2\n}" becomes "{\"version\":2}", which is
                // harmless for JSON.
                content.append(lineResult);
            }
        } catch (Exception e) {
            // On any failure the text read so far is returned. That text is empty if the asset
            // could not be opened.
            LogUtils.error(TAG, "[getContentFromAssets], the error is " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(bufSteam);
        }
        return content.toString();
    }

    /**
     * Save the configuration file to the cache directory.
     * @param context context.
     * @param clazz configuration class.
     * @param content configuration content to save.
     * @return whether the content was saved.
     */
    public static boolean saveContentToCache(Context context, Class<?> clazz, String content) {
        try {
            // concat inserts no separator, so the cache dir path is expected to end with one. For
            // example, ".../cache/" + "EvveVelComponentWhiteList" + ".json".
            String fileName = FileUtils.getCacheDirPath(context).concat(clazz.getSimpleName()).concat(".json");
            // Returns whatever writeLargeDiskFile reports. Any Throwable, including a failure to
            // build the path, becomes false.
            return FileUtils.writeLargeDiskFile(fileName, content);
        } catch (Throwable throwable) {
            LogUtils.error(TAG, "[saveContentToCache] Throwable=" + throwable);
            return false;
        }
    }
}
