/*
 * Looks up how long to delay handling of a page, by package and activity, from the delay time
 * config. On first use, getEvveVelDelayTime parses the JSON from UpdateConfigManager into the
 * shared EvveVelDelayTimeWhiteList object if it holds no entries. It then copies each entry into a
 * static map keyed by the package name's hash code and clears the shared list. A package with
 * activity entries returns the delay of the matching activity, a package without them returns its
 * total delay, and anything else returns -1.
 */
package com.vivo.contentcatcher.persistent.conifg.evvevel;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelDelayTimeWhiteList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>DES     ：EvveVelDelayTimeWhiteList配置的解析类</p>
 */
public class EvveVelDelayTimeWhiteListParser {

    private static final String TAG = "EvveVelDelayTimeWhiteListParser";

    /**
     * Keyed by packageName.hashCode(), so a later entry with the same hash replaces an earlier
     * one; filled only inside the synchronized getEvveVelDelayTime.
     */
    private static ConcurrentHashMap<Integer, EvveVelDelayTimeWhiteList.ListBean> sDelayTimeWhiteListCache = new ConcurrentHashMap<>();

    // 显示名称
    private static final String JSON_KEY_LABEL = "label";
    // 列表
    private static final String JSON_KEY_LIST = "list";
    // pkg
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    // 总延迟时间
    private static final String JSON_KEY_TOTAL_DELAY_TIME = "totalDelayTime";
    // activity列表
    private static final String JSON_KEY_CONFIG = "config";
    // activity
    private static final String JSON_KEY_ACTIVITY = "activity";
    // 延迟时间
    private static final String JSON_KEY_DELAY_TIME = "delayTime";
    // 版本号
    private static final String JSON_KEY_VERSION = "version";

    /**
     * 解析配置文件
     */
    private static void parseEvveVelDelayTimeWhiteList(Context context) {
        String json = UpdateConfigManager.getInstance().init(context).readContent(EvveVelDelayTimeWhiteList.class);
        EvveVelDelayTimeWhiteList evveVelDelayTimeWhiteList;

        try {
            evveVelDelayTimeWhiteList = EvveVelDelayTimeWhiteList.instance;
            JSONObject object = new JSONObject(json);
            int version = object.optInt(JSON_KEY_VERSION);
            evveVelDelayTimeWhiteList.setVersion(version);

            CopyOnWriteArrayList<EvveVelDelayTimeWhiteList.ListBean> packageConfigBeanList = new CopyOnWriteArrayList<>();
            // The new list is attached before the array is read, so a parse error leaves the list
            // empty or holding the entries read up to that point.
            evveVelDelayTimeWhiteList.setList(packageConfigBeanList);
            // getJSONArray throws when the key is missing or not an array, so such a config ends
            // in the catch with an empty list.
            JSONArray app_Array = object.getJSONArray(JSON_KEY_LIST);
            int length = app_Array.length();
            for (int i = 0; i < length; i++) {
                JSONObject arrayJSONObject = app_Array.getJSONObject(i);
                EvveVelDelayTimeWhiteList.ListBean listBean = new EvveVelDelayTimeWhiteList.ListBean();
                String label = arrayJSONObject.optString(JSON_KEY_LABEL);
                listBean.setLabel(label);
                String packageName = arrayJSONObject.optString(JSON_KEY_PACKAGE_NAME);
                listBean.setPackageName(packageName);
                // optInt gives 0 when the key is missing, so such a package without activity
                // entries gets a delay of 0.
                int totalDelayTime = arrayJSONObject.optInt(JSON_KEY_TOTAL_DELAY_TIME);
                listBean.setTotalDelayTime(totalDelayTime);
                List<EvveVelDelayTimeWhiteList.ListBean.ConfigBean> configBeanList = new ArrayList<>();
                listBean.setConfig(configBeanList);
                // Added before its config is read. If config is missing, this entry keeps an empty
                // config and uses totalDelayTime, and the entries after it are still read.
                packageConfigBeanList.add(listBean);

                JSONArray configJson_Array = arrayJSONObject.optJSONArray(JSON_KEY_CONFIG);
                // A missing config array counts as zero entries instead of throwing.
                int configJsonLength = configJson_Array == null ? 0 : configJson_Array.length();
                for (int j = 0; j < configJsonLength; j++) {
                    JSONObject configJsonArrayJSONObject = configJson_Array.getJSONObject(j);
                    String activity = configJsonArrayJSONObject.optString(JSON_KEY_ACTIVITY);
                    int delayTime = configJsonArrayJSONObject.optInt(JSON_KEY_DELAY_TIME);
                    EvveVelDelayTimeWhiteList.ListBean.ConfigBean bean = new EvveVelDelayTimeWhiteList.ListBean.ConfigBean();
                    bean.setActivity(activity);
                    bean.setDelayTime(delayTime);
                    configBeanList.add(bean);
                }
            }
        } catch (Exception e) {
            // Logged only; the caller then sees an empty or partial list and returns -1 for
            // packages that were not read.
            LogUtils.info(TAG, "[parseEvveVelDelayTimeWhiteList] Exception is " + e.getMessage());
        }
    }

    /**
     * 获取其VTouch对页面的延时时间, 如果未命中, 返回-1
     *
     * @return 页面的延时时间；未命中时返回-1
     */
    public static synchronized long getEvveVelDelayTime(Context context, ComponentName componentName) {
        String packageName = "";
        String activityName = "";
        // A null component is looked up as an empty package name and an empty activity name; the
        // method is synchronized, so only one caller fills the map at a time.
        if (componentName != null) {
            packageName = componentName.getPackageName();
            activityName = componentName.getClassName();
        }

        if (sDelayTimeWhiteListCache.isEmpty()) {
            EvveVelDelayTimeWhiteList evveVelDelayTimeWhiteList = EvveVelDelayTimeWhiteList.instance;
            List<EvveVelDelayTimeWhiteList.ListBean> list = evveVelDelayTimeWhiteList.getList();
            if (list == null || list.isEmpty()) {
                parseEvveVelDelayTimeWhiteList(context);
                list = evveVelDelayTimeWhiteList.getList();
            }
            if (list == null || list.isEmpty()) {
                // With no config entries nothing is cached, so the next call parses again.
                return -1;
            }
            for (EvveVelDelayTimeWhiteList.ListBean bean : list) {
                sDelayTimeWhiteListCache.put(bean.getPackageName().hashCode(), bean);
            }

            // Clears the shared list once the map holds the entries, leaving the map as their only
            // holder for later calls.
            list.clear();
        }

        EvveVelDelayTimeWhiteList.ListBean listBean = sDelayTimeWhiteListCache.get(packageName.hashCode());
        // Stays -1 unless a package entry is found and either has no activities or has one
        // matching activityName.
        long delayTime = -1;
        if (listBean != null) {
            List<EvveVelDelayTimeWhiteList.ListBean.ConfigBean> configBeanList = listBean.getConfig();
            // Example: P with totalDelayTime 500 and no activities gives 500 for any P page; Q
            // with [{A, 300}] gives 300 for Q/A and -1 for Q/B.
            if (configBeanList == null || configBeanList.isEmpty()) {
                delayTime = listBean.getTotalDelayTime();
            } else {
                for (EvveVelDelayTimeWhiteList.ListBean.ConfigBean config : configBeanList) {
                    String activity = config.getActivity();
                    // Entries with an empty activity never match, so the empty activityName from a
                    // null component finds nothing here.
                    if (!TextUtils.isEmpty(activity) && TextUtils.equals(activity, activityName)) {
                        delayTime = config.getDelayTime();
                        break;
                    }
                }
            }
        }

        return delayTime;
    }
}
