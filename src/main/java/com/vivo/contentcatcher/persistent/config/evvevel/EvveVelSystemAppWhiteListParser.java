package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.capture.EvveVelHelper;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelSystemAppWhiteList.PackageConfigBean;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelSystemAppWhiteList.PackageConfigBean.ExcludesBean;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelSystemAppWhiteList.PackageConfigBean.IncludesBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvveVelSystemAppWhiteListParser {

    private static final String TAG = "EvveVelSystemAppWhiteListParser";
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_PACKAGE_CONFIG = "packageConfig";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_INCLUDES = "includes";
    private static final String JSON_KEY_EXCLUDES = "excludes";
    private static final String JSON_KEY_ACTIVITY_NAME = "activityName";
    private static final String JSON_KEY_NOTES = "notes";

    /**
     * Keyed by the package name's hashCode. A later entry with the same hash replaces an earlier
     * one, so lookups recheck the full name.
     */
    private static ConcurrentHashMap<Integer, PackageConfigBean> sSystemAPPWhiteListCache = new ConcurrentHashMap<>();

    /**
     * Rebuilds the shared whitelist from the pushed list, or the bundled one. Any failure is only logged. The new
     * list is attached to the config before it is filled, so entries parsed before a failure stay
     * in it.
     */
    private static void parseEvveVelSystemAppWhiteList(Context context) {
        String jsonString =
            UpdateConfigManager.getInstance().init(context).readContent(EvveVelSystemAppWhiteList.class);
        try {
            EvveVelSystemAppWhiteList config = EvveVelSystemAppWhiteList.instance;
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing packageConfig array throws here, before the version or the list are
            // touched, so the previous config stays as it was.
            JSONArray packageConfigJsonArray = jsonObject.getJSONArray(JSON_KEY_PACKAGE_CONFIG);
            config.setVersion(jsonObject.optInt(JSON_KEY_VERSION));
            CopyOnWriteArrayList<PackageConfigBean> packageConfigList = new CopyOnWriteArrayList<>();
            config.setPackageConfig(packageConfigList);
            int packageConfigSize = packageConfigJsonArray.length();
            JSONObject packageConfigJsonObject;
            PackageConfigBean packageConfigBean;
            for (int i = 0; i < packageConfigSize; i++) {
                packageConfigJsonObject = packageConfigJsonArray.getJSONObject(i);
                packageConfigBean = new PackageConfigBean();
                // optString gives an empty string for a missing key, so labels, names and notes
                // are never null.
                packageConfigBean.setLabel(packageConfigJsonObject.optString(JSON_KEY_LABEL));
                packageConfigBean.setPackageName(packageConfigJsonObject.optString(JSON_KEY_PACKAGE_NAME));
                List<IncludesBean> includesList = new ArrayList<>();
                List<ExcludesBean> excludesList = new ArrayList<>();
                packageConfigBean.setIncludes(includesList);
                packageConfigBean.setExcludes(excludesList);
                packageConfigList.add(packageConfigBean);
                // includes and excludes are exclusive: when both are present, excludes is ignored.
                // A package with neither ends up with two empty lists and matches all its
                // activities.
                if (packageConfigJsonObject.has(JSON_KEY_INCLUDES)) {
                    JSONArray includesJsonArray = packageConfigJsonObject.getJSONArray(JSON_KEY_INCLUDES);
                    int includesSize = includesJsonArray.length();
                    JSONObject includesJsonObject;
                    IncludesBean includesBean;
                    String activityName;
                    String notes;
                    for (int j = 0; j < includesSize; j++) {
                        includesJsonObject = includesJsonArray.getJSONObject(j);
                        activityName = includesJsonObject.optString(JSON_KEY_ACTIVITY_NAME);
                        notes = includesJsonObject.optString(JSON_KEY_NOTES);
                        includesBean = new IncludesBean();
                        includesBean.setActivityName(activityName);
                        includesBean.setNotes(notes);
                        includesList.add(includesBean);
                    }
                } else if (packageConfigJsonObject.has(JSON_KEY_EXCLUDES)) {
                    JSONArray excludesJsonArray = packageConfigJsonObject.getJSONArray(JSON_KEY_EXCLUDES);
                    int excludesSize = excludesJsonArray.length();
                    String  activityName;
                    String notes;
                    ExcludesBean excludesBean;
                    JSONObject excludesJsonObject;
                    for (int j = 0; j < excludesSize; j++) {
                        excludesJsonObject = excludesJsonArray.getJSONObject(j);
                        activityName = excludesJsonObject.optString(JSON_KEY_ACTIVITY_NAME);
                        notes = excludesJsonObject.optString(JSON_KEY_NOTES);
                        excludesBean = new ExcludesBean();
                        excludesBean.setActivityName(activityName);
                        excludesBean.setNotes(notes);
                        excludesList.add(excludesBean);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "[parseEvveVelSystemAppWhiteList], the  Exception is " + e.getMessage());
        }
    }


    /**
     * When the package isn't supported or the feature is disabled, the whitelist isn't consulted
     * and the check passes.
     */
    public static boolean checkSystemAppWhiteListV2(Context context, ComponentName componentName) {
        String componentPkgName = componentName.getPackageName();
        String componentClsName = componentName.getClassName();
        if (!EvveVelHelper.isVivoPackage(componentPkgName) || !EvveVelHelper.isSupportSystemAppControl(context)) {
            return true;
        }

        return isInEvveVelSystemAPPWhiteList(context, componentPkgName, componentClsName);
    }

    /**
     * @return true表示在白名单内, false表示在非白名单内
     */
    private static synchronized boolean isInEvveVelSystemAPPWhiteList(Context context, String componentPkgName, String componentClsName) {
        // The cache is filled from the parsed list on first use. While it stays empty, for example
        // because nothing parsed, every call loads the list again.
        if (sSystemAPPWhiteListCache.isEmpty()) {
            CopyOnWriteArrayList<PackageConfigBean> packageConfigList =
                    EvveVelSystemAppWhiteList.instance.getPackageConfig();

            if (packageConfigList.isEmpty()) {
                parseEvveVelSystemAppWhiteList(context);
                packageConfigList = EvveVelSystemAppWhiteList.instance.getPackageConfig();
            }
            Iterator<PackageConfigBean> packageConfigIterator = packageConfigList.iterator();
            PackageConfigBean packageConfigBean;
            while (packageConfigIterator.hasNext()) {
                packageConfigBean = packageConfigIterator.next();
                sSystemAPPWhiteListCache.put(packageConfigBean.getPackageName().hashCode(), packageConfigBean);
            }
            // After the copy the config list is emptied, so the cache is the only copy. A later
            // check of getPackageConfig sees it empty and would reparse.
            packageConfigList.clear();
        }

        PackageConfigBean cacheSystemAPPWhiteListBean = sSystemAPPWhiteListCache.get(componentPkgName.hashCode());

        if (cacheSystemAPPWhiteListBean == null) {
            return false;
        }

        // Guards against a different package name that shares the same hashCode.
        if (!cacheSystemAPPWhiteListBean.getPackageName().equals(componentPkgName)) {
            return false;
        }

        // An excluded activity is rejected even if it is also listed in includes.
        boolean isExclusion = isExclude(componentClsName, cacheSystemAPPWhiteListBean);
        return !isExclusion && isInclude(componentClsName, cacheSystemAPPWhiteListBean);
    }

    /**
     * @return true代表在排除范围内
     */
    private static boolean isExclude(String componentClsName, PackageConfigBean cacheSystemAPPWhiteListBean) {
        List<ExcludesBean> excludesBeanList = cacheSystemAPPWhiteListBean.getExcludes();
        Iterator<ExcludesBean> excludesBeanListIterator = excludesBeanList.iterator();
        ExcludesBean excludesBean;
        while(excludesBeanListIterator.hasNext()) {
            excludesBean = excludesBeanListIterator.next();
            // Exact match on the full class name, with no prefix or wildcard. An entry without
            // activityName was stored as an empty string.
            if(excludesBean.getActivityName().equals(componentClsName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true代表在包含范围内
     */
    private static boolean isInclude(String componentClsName, PackageConfigBean cacheSystemAPPWhiteListBean) {
        List<IncludesBean> includesBeanList = cacheSystemAPPWhiteListBean.getIncludes();
        // An empty includes list lets every activity of the package through, apart from the
        // excluded ones.
        if (includesBeanList.size() == 0) {
           return true;
        }
        Iterator<IncludesBean> includesBeanListIterator = includesBeanList.iterator();
        IncludesBean includesBean;
        while(includesBeanListIterator.hasNext()) {
            includesBean = includesBeanListIterator.next();
            if(includesBean.getActivityName().equals(componentClsName)) {
                return true;
            }
        }
        return false;
    }

}
