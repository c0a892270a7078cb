/*
 * Answers whether an activity is on the favorite monitor whitelist and, when it is, returns the
 * matching rule's settings as a BridgeFavorite. A lazily created singleton extending
 * BaseConfigUpdater overrides the initConfigInstance hook to parse JSON text into the shared
 * FavoriteActivityMonitorWhiteList instance. The static lookup refreshes the config when
 * needUpdate says so and copies the parsed entries into a static map keyed by package-name hash.
 * It then matches the component's package and class name against that map. The lookup holds the
 * class lock while it rebuilds and reads the map and the shared instance.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.common.bridge.BridgeFavorite;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivityMonitorWhiteListParser extends BaseConfigUpdater {
    private static final String JSON_KEY_ACTIVITY_NAME_LIST = "activityNameList";
    private static final String JSON_KEY_CONFIG = "config";
    private static final String JSON_KEY_CONTENT_DESCRIPTION_LIST = "contentDescription";
    private static final String JSON_KEY_EVENT_TYPE = "eventType";
    private static final String JSON_KEY_ICON_NAME = "iconName";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_LIST = "list";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_TOAST_CANCEL_TEXT = "toastCancelText";
    private static final String JSON_KEY_TOAST_CONFIRM_TEXT = "toastConfirmText";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_TYPE_HINT = "typeHint";
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_VIEW_TEXT = "viewText";
    public static final int TYPE_ONPAUSE = 2;
    public static final int TYPE_ONRESUME = 1;
    /**
     * Maps package-name hash to entry. It is rebuilt from the shared instance whenever it is empty
     * and cleared after each refresh, so the next step repopulates it.
     */
    private static ConcurrentHashMap<Integer, FavoriteActivityMonitorWhiteList.ListBean> sFavoriteActivityMonitorListCache = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the parser is created on the first getInstance call, and class initialization
     * makes that creation happen once.
     */
    private static class FavoriteActivityMonitorWhiteListParserHolder {
        private static final FavoriteActivityMonitorWhiteListParser instance = new FavoriteActivityMonitorWhiteListParser(FavoriteActivityMonitorWhiteList.class);
    }

    public FavoriteActivityMonitorWhiteListParser(Class<?> cls) {
        super(cls);
    }

    private static FavoriteActivityMonitorWhiteListParser getInstance() {
        return FavoriteActivityMonitorWhiteListParserHolder.instance;
    }

    /**
     * Returns null when the component is null, its package or class name is empty, the package has
     * no entry or no configs, or no config lists the class. Example: for package a.b with configs
     * [X] and [Y, Z] and class Z, the first config is skipped and the second becomes the result.
     * The first matching config in list order wins.
     */
    public static synchronized BridgeFavorite isInFavoriteActivityMonitorWhiteList(Context context, ComponentName componentName) {
        // After a refresh the cached entries may be stale, so the map is emptied here to force the
        // rebuild below.
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sFavoriteActivityMonitorListCache.clear();
        }
        if (sFavoriteActivityMonitorListCache.isEmpty()) {
            List<FavoriteActivityMonitorWhiteList.ListBean> list = FavoriteActivityMonitorWhiteList.instance.getList();
            // An empty list, including one cleared by an earlier rebuild, triggers one more
            // updateConfig before the entries are read again.
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = FavoriteActivityMonitorWhiteList.instance.getList();
            }
            for (FavoriteActivityMonitorWhiteList.ListBean listBean : list) {
                // A later entry with the same package name replaces the earlier one.
                sFavoriteActivityMonitorListCache.put(listBean.getPackageName().hashCode(), listBean);
            }
            // getList returned the stored list itself, so this empties the shared instance's list;
            // after this the map alone holds the entries.
            list.clear();
        }
        String packageName = componentName == null ? "" : componentName.getPackageName();
        String className = componentName == null ? "" : componentName.getClassName();
        // Looked up before the empty checks below; a null component gives empty names, which those
        // checks then reject.
        FavoriteActivityMonitorWhiteList.ListBean matchedBean = sFavoriteActivityMonitorListCache.get(packageName.hashCode());
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && matchedBean != null && !matchedBean.getConfig().isEmpty()) {
            for (FavoriteActivityMonitorWhiteList.ListBean.ConfigBean configBean : matchedBean.getConfig()) {
                if (configBean.getActivityNameList().contains(className)) {
                    // Each match calls reportConfig before the result is built. It passes the
                    // whitelist's class name, its version and note, the matched package and class,
                    // and the value PackageUtils.getVersionCode gives for that package.
                    VCodeReporter.getInstance().reportConfig("21", FavoriteActivityMonitorWhiteList.class.getSimpleName(), "", String.valueOf(FavoriteActivityMonitorWhiteList.instance.getVersion()), packageName, className, String.valueOf(PackageUtils.getVersionCode(context, packageName)), FavoriteActivityMonitorWhiteList.instance.getNote());
                    BridgeFavorite bridgeFavorite = new BridgeFavorite();
                    bridgeFavorite.setActivityNameList(configBean.getActivityNameList());
                    bridgeFavorite.setContentDescription(configBean.getContentDescription());
                    bridgeFavorite.setEventType(configBean.getEventType());
                    bridgeFavorite.setIconName(configBean.getIconName());
                    bridgeFavorite.setToastCancelText(configBean.getToastCancelText());
                    bridgeFavorite.setToastConfirmText(configBean.getToastConfirmText());
                    bridgeFavorite.setType(configBean.getType());
                    bridgeFavorite.setTypeHint(configBean.getTypeHint());
                    bridgeFavorite.setViewText(configBean.getViewText());
                    return bridgeFavorite;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the shared instance from JSON text. Version and note default to 0 and empty when
     * absent, while the list array and each entry's config array are required, so a missing one
     * throws JSONException. The new list is attached before it is filled, so a failure part way
     * leaves the entries parsed so far on the shared instance, whose version and note were already
     * replaced.
     */
    @Override
    protected void initConfigInstance(String content) throws JSONException {
        FavoriteActivityMonitorWhiteList favoriteActivityMonitorWhiteList = FavoriteActivityMonitorWhiteList.instance;
        JSONObject root = new JSONObject(content);
        int version = root.optInt(JSON_KEY_VERSION);
        String note = root.optString("note");
        favoriteActivityMonitorWhiteList.setVersion(version);
        favoriteActivityMonitorWhiteList.setNote(note);
        ArrayList<FavoriteActivityMonitorWhiteList.ListBean> beanList = new ArrayList<>();
        favoriteActivityMonitorWhiteList.setList(beanList);
        JSONArray itemArray = root.getJSONArray("list");
        int length = itemArray.length();
        for (int i = 0; i < length; i++) {
            FavoriteActivityMonitorWhiteList.ListBean listBean = new FavoriteActivityMonitorWhiteList.ListBean();
            JSONObject itemObject = itemArray.getJSONObject(i);
            listBean.setLabel(itemObject.optString("label"));
            listBean.setPackageName(itemObject.optString(JSON_KEY_PACKAGE_NAME));
            ArrayList<FavoriteActivityMonitorWhiteList.ListBean.ConfigBean> configList = new ArrayList<>();
            listBean.setConfig(configList);
            JSONArray configArray = itemObject.getJSONArray("config");
            int configLength = configArray.length();
            for (int j = 0; j < configLength; j++) {
                FavoriteActivityMonitorWhiteList.ListBean.ConfigBean configBean = new FavoriteActivityMonitorWhiteList.ListBean.ConfigBean();
                JSONObject configObject = configArray.getJSONObject(j);
                configBean.setType(configObject.optString("type"));
                configBean.setTypeHint(configObject.optString(JSON_KEY_TYPE_HINT));
                configBean.setToastConfirmText(configObject.optString(JSON_KEY_TOAST_CONFIRM_TEXT));
                configBean.setToastCancelText(configObject.optString(JSON_KEY_TOAST_CANCEL_TEXT));
                configBean.setEventType(configObject.optString("eventType"));
                configBean.setIconName(configObject.optString(JSON_KEY_ICON_NAME));
                configBean.setViewText(configObject.optString(JSON_KEY_VIEW_TEXT));
                ArrayList<String> activityNames = new ArrayList<>();
                configBean.setActivityNameList(activityNames);
                // Both string arrays are optional. When one is absent the config keeps an empty
                // list, and an empty activity list never matches in the lookup.
                JSONArray activityNameArray = configObject.optJSONArray("activityNameList");
                if (activityNameArray != null) {
                    int activityCount = activityNameArray.length();
                    for (int k = 0; k < activityCount; k++) {
                        activityNames.add(activityNameArray.getString(k));
                    }
                }
                ArrayList<String> descriptions = new ArrayList<>();
                configBean.setContentDescription(descriptions);
                JSONArray descriptionArray = configObject.optJSONArray(JSON_KEY_CONTENT_DESCRIPTION_LIST);
                if (descriptionArray != null) {
                    int descriptionCount = descriptionArray.length();
                    for (int k = 0; k < descriptionCount; k++) {
                        descriptions.add(descriptionArray.getString(k));
                    }
                }
                configList.add(configBean);
            }
            beanList.add(listBean);
        }
    }
}
