/*
 * Parses a JSON whitelist of packages and their activity class names into the shared
 * FavoriteTouchWhiteList instance, and answers whether a given component is on that list.
 * initConfigInstance writes the version, note and entries from a config string.
 * isInFavoriteTouchWhiteList refreshes the config when the base updater reports it stale, indexes
 * the entries into a static map keyed by package-name hash, then checks the component's activity
 * against the matching entry. That method is static and synchronized, so the cache rebuild and the
 * lookup run under the class lock.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteTouchWhiteListParser extends BaseConfigUpdater {
    private static final String JSON_KEY_ACTIVITY_NAME_LIST = "activityNameList";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_LIST = "list";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_VERSION = "version";
    private static final String CONFIG_PURE_NAME = "FavoriteTouchWhiteList";

    /**
     * Keys are String.hashCode values of package names, so a later entry with the same key
     * replaces an earlier one; the map is emptied whenever the config is refreshed.
     */
    private static ConcurrentHashMap<Integer, FavoriteTouchWhiteList.ListBean>
            sFavoriteTouchWhiteListCache = new ConcurrentHashMap<>();

    /**
     * The holder class is initialised only on the first getInstance call, which creates the single
     * parser lazily.
     */
    private static class InstanceHolder {
        private static final FavoriteTouchWhiteListParser INSTANCE
                = new FavoriteTouchWhiteListParser();
    }

    public FavoriteTouchWhiteListParser() {
    }

    private static FavoriteTouchWhiteListParser getInstance() {
        return FavoriteTouchWhiteListParser.InstanceHolder.INSTANCE;
    }

    @Override
    protected void initConfigInstance(String configStr) throws JSONException {
        // The parsed values are written into the shared static instance, and its list is replaced
        // by a fresh one before any entry is read.
        FavoriteTouchWhiteList instance = FavoriteTouchWhiteList.instance;
        JSONObject jsonObject = new JSONObject(configStr);
        instance.setVersion(jsonObject.optInt(JSON_KEY_VERSION));
        instance.setNote(jsonObject.optString(JSON_KEY_NOTE));

        List<FavoriteTouchWhiteList.ListBean> listBeanList = new ArrayList<>();
        instance.setList(listBeanList);
        // Missing version or note become 0 or "", but getJSONArray throws JSONException when
        // "list" or an item's "activityNameList" is absent, stopping the loop with only earlier
        // entries in the new list.
        JSONArray listArray = jsonObject.getJSONArray(JSON_KEY_LIST);
        int listArrayLength = listArray.length();

        for (int i = 0; i < listArrayLength; i++) {
            JSONObject listItemObject = listArray.getJSONObject(i);
            FavoriteTouchWhiteList.ListBean listBean
                    = new FavoriteTouchWhiteList.ListBean();
            listBean.setLabel(listItemObject.optString(JSON_KEY_LABEL));
            listBean.setPackageName(listItemObject.optString(JSON_KEY_PACKAGE_NAME));
            List<String> activityNameList = new ArrayList<>();
            listBean.setActivityNameList(activityNameList);
            // The bean is added before its activities are read, so each activity name lands in a
            // list already attached to it.
            listBeanList.add(listBean);

            JSONArray activityNameListArray = listItemObject.getJSONArray(JSON_KEY_ACTIVITY_NAME_LIST);
            int arrayLength = activityNameListArray.length();
            for (int j = 0; j < arrayLength; j++) {
                activityNameList.add(activityNameListArray.getString(j));
            }
        }
    }

    public static synchronized boolean isInFavoriteTouchWhiteList(Context context, ComponentName componentName) {
        if (getInstance().needUpdate(CONFIG_PURE_NAME)) {
            getInstance().updateConfig(FavoriteTouchWhiteList.class);
            sFavoriteTouchWhiteListCache.clear();
        }

        // Index the parsed entries by package name hash; the parsed list is released afterwards.
        if (sFavoriteTouchWhiteListCache.isEmpty()) {
            List<FavoriteTouchWhiteList.ListBean> listBeans =
                    FavoriteTouchWhiteList.instance.getList();
            // The shared list is empty after the clear below, so a rebuild triggered later reloads
            // the config first.
            if (listBeans.isEmpty()) {
                getInstance().updateConfig(FavoriteTouchWhiteList.class);
                listBeans = FavoriteTouchWhiteList.instance.getList();
            }
            for (FavoriteTouchWhiteList.ListBean listBean : listBeans) {
                sFavoriteTouchWhiteListCache.put(listBean.getPackageName().hashCode(),
                        listBean);
            }
            // This empties the shared list object itself, and the entries are kept only in the
            // map.
            listBeans.clear();
        }

        // A null component gives empty strings; the lookup still runs on "".hashCode() (0), but
        // the isEmpty checks below force a false result.
        String packageName = componentName == null ? "" : componentName.getPackageName();
        String activityName = componentName == null ? "" : componentName.getClassName();

        FavoriteTouchWhiteList.ListBean listBean =
                sFavoriteTouchWhiteListCache.get(packageName.hashCode());

        // The activity must match exactly, case-sensitively: an entry "a.b" with ["a.b.Main"]
        // matches ComponentName("a.b", "a.b.Main") but not "a.b.main".
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)
                && listBean != null && listBean.getActivityNameList().contains(activityName)) {
            // A match is reported with its label before returning.
            VCodeReporter.getInstance().reportConfig("21",
                    FavoriteTouchWhiteList.class.getSimpleName(),
                    FavoriteTouchWhiteList.instance.getNote(),
                    String.valueOf(FavoriteTouchWhiteList.instance.getVersion()),
                    packageName,
                    activityName,
                    String.valueOf(PackageUtils.getVersionCode(context, packageName)),
                    listBean.getLabel());
            return true;
        }
        return false;
    }

    @Override
    protected String getName() {
        // This is the same name passed to needUpdate above.
        return CONFIG_PURE_NAME;
    }
}
