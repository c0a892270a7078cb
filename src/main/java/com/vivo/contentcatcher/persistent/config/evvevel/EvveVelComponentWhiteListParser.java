/*
 * Decides whether a page may be captured by checking it against the component whitelist held in
 * EvveVelComponentWhiteList. initConfigInstance parses the JSON into ListBean entries (package,
 * label, allowed activities). isAllowPage refreshes when needed, copies the entries into a map
 * keyed by package name hash, and empties the holder's list. It then allows any package that is
 * not listed and, for a listed package, only the listed activities, reporting each allowed listed
 * activity.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentWhiteList.ListBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvveVelComponentWhiteListParser extends BaseConfigUpdater {
    private static final String TAG = "EvveVelComponentWhiteListParser";

    /**
     * Maps a package name hash to its whitelist entry; an empty map makes isAllowPage rebuild it
     * from the holder.
     */
    private static ConcurrentHashMap<Integer, ListBean> sEvveVelComponentWhiteListCache =
            new ConcurrentHashMap<>();

    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_LIST = "list";
    private static final String JSON_KEY_LIST_CONFIG = "config";
    private static final String JSON_KEY_LIST_CONFIG_ACTIVITYNAME = "activityName";
    private static final String JSON_KEY_LIST_CONFIG_NOTE = "note";
    private static final String JSON_KEY_LIST_LABEL = "label";
    private static final String JSON_KEY_LIST_PACKAGENAME = "packageName";

    public EvveVelComponentWhiteListParser(Class<?> cls) {
        super(cls);
    }

    private static EvveVelComponentWhiteListParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Example: with an entry for package P allowing activity P.Main, component P/P.Main is
     * reported and allowed, P/P.Other is refused, and Q/anything is allowed because Q has no
     * entry.
     */
    public static boolean isAllowPage(Context context, ComponentName componentName) {
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sEvveVelComponentWhiteListCache.clear();
        }

        if (sEvveVelComponentWhiteListCache.isEmpty()) {
            List<EvveVelComponentWhiteList.ListBean> list = EvveVelComponentWhiteList.instance.getList();
            // An empty holder list triggers one more updateConfig before it is read again.
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = EvveVelComponentWhiteList.instance.getList();
            }

            for (EvveVelComponentWhiteList.ListBean bean : list) {
                sEvveVelComponentWhiteListCache.put(bean.getPackageName().hashCode(), bean);
            }

            // Emptied after copying; each parse that gets past its empty check installs a new
            // list, so nothing is appended to this one.
            list.clear();
        }

        String packageName = componentName != null ? componentName.getPackageName() : "";
        String className = componentName != null ? componentName.getClassName() : "";
        ListBean listBean = sEvveVelComponentWhiteListCache.get(packageName.hashCode());
        // 包名无页面配置时不做限制
        // (another package whose name has the same hash is not this one)
        if (listBean == null || !packageName.equals(listBean.getPackageName())
                || listBean.getConfig() == null || listBean.getConfig().isEmpty()) {
            return true;
        }
        // Compares class names exactly; the first matching config's notes go into the report.
        for (ListBean.ConfigBean configBean : listBean.getConfig()) {
            if (className.equals(configBean.getActivityName())) {
                VCodeReporter.getInstance().reportConfig("1",
                        EvveVelComponentWhiteList.class.getSimpleName(), EvveVelComponentWhiteList.instance.getNote(),
                        String.valueOf(EvveVelComponentWhiteList.instance.getVersion()), packageName, className,
                        String.valueOf(PackageUtils.getVersionCode(context, packageName)), configBean.getNotes());
                return true;
            }
        }
        return false;
    }

    /**
     * An absent or empty list returns early after writing version and note, so the holder keeps
     * its previous list. A package entry with no config array is skipped by continue before it is
     * added, so such packages never reach the map and isAllowPage allows all of their pages.
     */
    @Override
    protected void initConfigInstance(String config) throws JSONException {
        EvveVelComponentWhiteList instance = EvveVelComponentWhiteList.instance;
        JSONObject object = new JSONObject(config);
        instance.setVersion(object.optInt(JSON_KEY_VERSION));
        instance.setNote(object.optString(JSON_KEY_NOTE));

        JSONArray list = object.optJSONArray(JSON_KEY_LIST);
        if (list == null || list.length() == 0) {
            LogUtils.info(TAG, "[parseEvveVelComponentWhiteList] app empty");
            return;
        }

        List<ListBean> listBeanList = new ArrayList<>();
        instance.setList(listBeanList);

        int length = list.length();
        for (int i = 0; i < length; i++) {
            // getJSONObject throws JSONException for a non-object entry, leaving the entries added
            // so far in the holder's list.
            JSONObject listObject = list.getJSONObject(i);
            ListBean listBean = new ListBean();
            listBean.setLabel(listObject.optString(JSON_KEY_LIST_LABEL));
            listBean.setPackageName(listObject.optString(JSON_KEY_LIST_PACKAGENAME));

            JSONArray configArray = listObject.optJSONArray(JSON_KEY_LIST_CONFIG);
            if (configArray == null || configArray.length() == 0) {
                continue;
            }

            List<ListBean.ConfigBean> configBeans = new ArrayList<>();
            listBean.setConfig(configBeans);

            for (int j = 0; j < configArray.length(); j++) {
                JSONObject configObject = configArray.optJSONObject(j);
                ListBean.ConfigBean configBean = new ListBean.ConfigBean();
                configBean.setActivityName(configObject.optString(JSON_KEY_LIST_CONFIG_ACTIVITYNAME));
                configBean.setNotes(configObject.optString(JSON_KEY_LIST_CONFIG_NOTE));
                configBeans.add(configBean);
            }
            listBeanList.add(listBean);
        }
    }

    /**
     * Lazy holder: the singleton is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final EvveVelComponentWhiteListParser instance =
                new EvveVelComponentWhiteListParser(EvveVelComponentWhiteList.class);
    }
}
