/*
 * Checks whether a component's activity is on a whitelist of child packages and activities parsed
 * from JSON. isInFavoriteActivityChangeWhiteList re-reads the config through the base updater when
 * an update is pending. It then builds a static map from child-package-name hash to entry out of
 * FavoriteActivityChangeWhiteList.instance and tests the activity against that entry's list,
 * reporting hits to VCodeReporter. initConfigInstance parses the JSON into the shared instance.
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

public class FavoriteActivityChangeWhiteListParser extends BaseConfigUpdater {

    private final static String JSON_KEY_VERSION = "version";
    private final static String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_APPLICATION_LIST = "applicationList";
    private static final String JSON_KEY_APPLICATION_LABEL = "label";
    private static final String JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME = "childPackageName";
    private static final String JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST = "childActivityList";

    /**
     * Keyed by childPackageName.hashCode(), so a later duplicate package replaces the earlier one.
     * It is cleared only when an update is pending.
     */
    private static ConcurrentHashMap<Integer, FavoriteActivityChangeWhiteList.applicationBean> sFavoriteActivityChangeListCache = new ConcurrentHashMap<>();

    public FavoriteActivityChangeWhiteListParser(Class<?> defaultClazz) {
        super(defaultClazz);
    }

    private static FavoriteActivityChangeWhiteListParser getInstance() {
        return FavoriteChangeWhiteListHolder.instance;
    }

    private static class FavoriteChangeWhiteListHolder {
        private static final FavoriteActivityChangeWhiteListParser instance = new FavoriteActivityChangeWhiteListParser(FavoriteActivityChangeWhiteList.class);
    }

    /**
     * @return 是否白名单
     */
    public static boolean isInFavoriteActivityChangeWhiteList(Context context, ComponentName nowCName) {
        // On a pending update, re-parse and drop the cache so it is rebuilt below.
        if (getInstance().needUpdate()){
            //更新数据
            getInstance().updateConfig();
            sFavoriteActivityChangeListCache.clear();
        }
        if(sFavoriteActivityChangeListCache.isEmpty()){
            List<FavoriteActivityChangeWhiteList.applicationBean> applicationBeans = FavoriteActivityChangeWhiteList.instance.getApplicationList();
            // An empty list triggers another read. If the config still has no entries, the cache
            // stays empty and every call reads again.
            if(applicationBeans.isEmpty()){
                getInstance().updateConfig();
                applicationBeans = FavoriteActivityChangeWhiteList.instance.getApplicationList();
            }
            for (FavoriteActivityChangeWhiteList.applicationBean applicationBean: applicationBeans){
                sFavoriteActivityChangeListCache.put(applicationBean.getChildPackageName().hashCode(),applicationBean);
            }
            // Clears the instance's list when one was set. If none was set, getApplicationList
            // returned a fresh list and clearing it changes nothing.
            applicationBeans.clear();
        }
        // A null component gives empty strings, looked up with hash 0.
        String nowCNPkg=nowCName==null?"":nowCName.getPackageName();
        String nowCNClass=nowCName==null?"":nowCName.getClassName();

        FavoriteActivityChangeWhiteList.applicationBean applicationBean = sFavoriteActivityChangeListCache.get(nowCNPkg.hashCode());
        if(applicationBean==null){
            return false;
        }
        // Both names must be non-empty. An entry whose childActivityList was absent holds an empty
        // list, so its package always yields false.
        if (!TextUtils.isEmpty(nowCNPkg)&&!TextUtils.isEmpty(nowCNClass)&&applicationBean.getChildActivityList().contains(nowCNClass)) {
            VCodeReporter.getInstance().reportConfig("21", FavoriteActivityChangeWhiteList.class.getSimpleName(), FavoriteActivityChangeWhiteList.instance.getNote(), String.valueOf(FavoriteActivityChangeWhiteList.instance.getVersion()),
                    nowCNPkg, nowCNClass, String.valueOf(PackageUtils.getVersionCode(context, nowCNPkg)), applicationBean.getLabel());
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void initConfigInstance(String content) throws JSONException {
        FavoriteActivityChangeWhiteList favoriteActivityChangeWhiteList = FavoriteActivityChangeWhiteList.instance;
        JSONObject jsonRootObject = new JSONObject(content);

        favoriteActivityChangeWhiteList.setVersion(jsonRootObject.optInt(JSON_KEY_VERSION));
        favoriteActivityChangeWhiteList.setNote(jsonRootObject.optString(JSON_KEY_NOTE));
        favoriteActivityChangeWhiteList.setLabel(jsonRootObject.optString(JSON_KEY_LABEL));
        // The empty list is attached before "applicationList" is read. When that key is missing,
        // getJSONArray throws and leaves the instance with the new version, note, label and an
        // empty list, and instanceSafely logs and reports the error.
        final List<FavoriteActivityChangeWhiteList.applicationBean> applicationList = new ArrayList<>();
        favoriteActivityChangeWhiteList.setApplicationList(applicationList);
        JSONArray applicationArray = jsonRootObject.getJSONArray(JSON_KEY_APPLICATION_LIST);
        int length = applicationArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject applicationObj = applicationArray.getJSONObject(i);
            FavoriteActivityChangeWhiteList.applicationBean applicationBean =
                    new FavoriteActivityChangeWhiteList.applicationBean();
            applicationBean.setLabel(applicationObj.optString(JSON_KEY_APPLICATION_LABEL));
            applicationBean.setChildPackageName((applicationObj.optString(
                    JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME)));
            List<String> activityList = new ArrayList<>();
            applicationBean.setChildActivityList(activityList);
            // optJSONArray returns null for a missing or non-array value, and the entry is then
            // kept with an empty activity list.
            final JSONArray activityArray =
                    applicationObj.optJSONArray(JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST);
            if (activityArray != null) {
                final int activityArrayLength = activityArray.length();
                for (int j = 0; j < activityArrayLength; j++) {
                    activityList.add(activityArray.getString(j));
                }
            }

            // The entry is appended only after its activities are read, so a failure inside this
            // loop leaves out the entry being built.
            applicationList.add(applicationBean);
        }
    }

}
