/*
 * Answers whether an activity, given as a ComponentName, appears in the list held by the shared
 * FavoriteTouchWhiteList instance. The lookup fills that instance lazily. When the stored list is
 * null or empty, it reads the config text through ConfigAssetLoader, parses it with org.json into
 * the instance, and then reads the list again. A match needs the package to equal an entry's
 * package ignoring case and the exact class name to be among that entry's activity names.
 */
package com.vivo.contentcatcher.persistent.conifg.favorite;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.common.log.AppLog;
import com.vivo.contentcatcher.persistent.loader.ConfigAssetLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteTouchWhiteListParser {
    private static final String TAG = "FavoriteTouchWhiteListParser";
    // Json key.
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_LIST = "list";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_ACTIVITY_NAME_LIST = "activityNameList";

    private static void parseFavoriteTouchWhiteList(Context context) {
        String rawJson = ConfigAssetLoader.load(context, FavoriteTouchWhiteList.class);
        try {
            JSONObject jsonObject = new JSONObject(rawJson);
            FavoriteTouchWhiteList instance = FavoriteTouchWhiteList.instance;

            instance.setVersion(jsonObject.optInt(JSON_KEY_VERSION));
            instance.setNote(jsonObject.optString(JSON_KEY_NOTE));

            List<FavoriteTouchWhiteList.ListBean> list = new ArrayList<>();
            // The list is attached before it is filled, so entries parsed before an exception stay
            // on the instance.
            instance.setList(list);

            JSONArray listArray = jsonObject.getJSONArray(JSON_KEY_LIST);
            int size = listArray.length();
            for (int index = 0; index < size; index++) {
                JSONObject listElement = listArray.getJSONObject(index);
                FavoriteTouchWhiteList.ListBean elementListBean = new FavoriteTouchWhiteList.ListBean();
                elementListBean.setLabel(listElement.optString(JSON_KEY_LABEL));
                elementListBean.setPackageName(listElement.optString(JSON_KEY_PACKAGE_NAME));
                List<String> listElementActivityNameList = new ArrayList<>();
                elementListBean.setActivityNameList(listElementActivityNameList);
                // Each entry is added before its activity names are read. If an entry's
                // activityNameList is missing or malformed, that entry still remains, holding only
                // the names read up to that point.
                list.add(elementListBean);

                JSONArray activityNameListArray = listElement.getJSONArray(JSON_KEY_ACTIVITY_NAME_LIST);
                int activityNameSize = activityNameListArray.length();
                for (int activityNameIndex = 0; activityNameIndex < activityNameSize; activityNameIndex++) {
                    String activityName = activityNameListArray.getString(activityNameIndex);
                    listElementActivityNameList.add(activityName);
                }
            }
        } catch (Exception e) {
            AppLog.d(TAG, "[parseFavoriteActivityBlackListParser] Exception is " + e.getMessage());
        }
    }

    public static boolean isInFavoriteTouchWhiteList(Context context, ComponentName componentName) {
        List<FavoriteTouchWhiteList.ListBean> list = FavoriteTouchWhiteList.instance.getList();
        if (list == null || list.isEmpty()) {
            // If parsing leaves the list empty, for example because the list key is missing, the
            // next lookup parses again.
            parseFavoriteTouchWhiteList(context);
            list = FavoriteTouchWhiteList.instance.getList();
        }

        if (list != null && !list.isEmpty()) {
            String packageName = componentName == null ? "" : componentName.getPackageName();
            String className = componentName == null ? "" : componentName.getClassName();
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
                return false;
            }

            for (FavoriteTouchWhiteList.ListBean listBean : list) {
                // The package compares ignoring case, but the class name must match exactly. For a
                // component com.example/com.example.MainActivity, an entry with package
                // COM.EXAMPLE that lists com.example.MainActivity matches, while one listing only
                // MainActivity does not.
                if (packageName.equalsIgnoreCase(listBean.getPackageName())
                        && listBean.getActivityNameList().contains(className)) {
                    return true;
                }
            }
        }

        return false;
    }

}
