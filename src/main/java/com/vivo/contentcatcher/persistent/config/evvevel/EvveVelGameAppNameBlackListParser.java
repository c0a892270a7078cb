/*
 * Answers whether an app counts as a game by its display name. isGameAppByAppName loads the name
 * list lazily. While the shared EvveVelGameAppNameBlackList instance has no names, it parses the
 * stored JSON into that instance, then checks the app's display name against each name. Parsing
 * writes into the shared instance in place and keeps no state of its own, so a later successful
 * parse replaces the list.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>DES     ：EvveVelGameAppBlackList配置的解析类</p>
 */
public class EvveVelGameAppNameBlackListParser {

    private static final String TAG = "VTouchGameAppBlackListParserV2";

    // 描述
    private static final String JSON_KEY_NOTE = "note";

    private static final String JSON_KEY_APP_NAME = "appName";
    // 版本号
    private static final String JSON_KEY_VERSION = "version";

    /**
     * 解析配置文件
     */
    private static void parseEvveVelGameAppBlackList(Context context) {
        // A missing appName key throws after the empty list is set. The list then stays empty, and
        // each lookup parses again.
        String json = UpdateConfigManager.getInstance().init(context).readContent(EvveVelGameAppNameBlackList.class);
        EvveVelGameAppNameBlackList evveVelGameAppBlackList;

        try {
            // Mutates the shared instance directly rather than building a new one, so every holder
            // of it sees the new values.
            evveVelGameAppBlackList = EvveVelGameAppNameBlackList.instance;
            JSONObject object = new JSONObject(json);
            // optInt and optString fall back to 0 and an empty string when the key is missing, so
            // only appName is required.
            int version = object.optInt(JSON_KEY_VERSION);
            evveVelGameAppBlackList.setVersion(version);
            String note = object.optString(JSON_KEY_NOTE);
            evveVelGameAppBlackList.setNote(note);

            List<String> appNames = new ArrayList<>();
            // The list is installed before it is filled, so entries added below appear in the
            // instance at once. A failure halfway keeps the names read so far.
            evveVelGameAppBlackList.setAppName(appNames);
            JSONArray app_Array = object.getJSONArray(JSON_KEY_APP_NAME);
            int length = app_Array.length();
            for (int i = 0; i < length; i++) {
                String arrayString = app_Array.getString(i);
                appNames.add(arrayString);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed JSON string, is only logged; the method has no
            // result to report it through.
            LogUtils.info(TAG, "[parseEvveVelGameAppBlackList] Exception is " + e.getMessage());
        }
    }

    /**
     * 判断此应用是否在黑名单中
     */
    public static boolean isGameAppByAppName(Context context, String pkg) {
        EvveVelGameAppNameBlackList evveVelGameAppBlackList = EvveVelGameAppNameBlackList.instance;
        List<String> list = evveVelGameAppBlackList.getAppName();
        // A null or empty list counts as not loaded, so the first lookup triggers the parse.
        if (list == null || list.isEmpty()) {
            parseEvveVelGameAppBlackList(context);
            list = evveVelGameAppBlackList.getAppName();
        }
        // If parsing still found no names, no app is a game.
        if (list == null || list.isEmpty()) {
            return false;
        }
        // Matches on the app's display name for pkg, not on the package name. If there is no name,
        // the app is not treated as a game.
        String appName = PackageUtils.getAppName(context, pkg);
        if (TextUtils.isEmpty(appName)) {
            return false;
        }
        for (String keyword : list) {
            // Skipped because every string contains "", which would match all apps.
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            // Substring match, so an entry "Chess" matches a name "Chess Master".
            if (appName.contains(keyword)) {
                return true;
            }
        }

        return false;
    }
}
