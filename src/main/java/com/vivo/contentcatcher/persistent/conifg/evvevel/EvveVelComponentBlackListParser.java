/*
 * Decides whether a page, given as a package and activity, is blocked by the component black list.
 * The first isAllowPage call with an empty cache parses the JSON into the shared
 * EvveVelComponentBlackList object if that object holds no entries. It then moves every package
 * entry into a static map keyed by the package name's hash code and clears the shared list, and
 * later calls only read the map. A page is blocked when its package is listed with no widgets, or
 * when a widget names its activity and either lists no device types or lists the current one.
 */
package com.vivo.contentcatcher.persistent.conifg.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.common.log.LogUtil;
import com.vivo.contentcatcher.common.util.DeviceUtil;
import com.vivo.contentcatcher.persistent.conifg.evvevel.EvveVelComponentBlackList.PackageConfigBean;
import com.vivo.contentcatcher.persistent.conifg.evvevel.EvveVelComponentBlackList.PackageConfigBean.WidgetBean;
import com.vivo.contentcatcher.persistent.loader.ConfigAssetLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>DES     ：EvveVelComponentBlackList配置的解析类</p>
 */
public class EvveVelComponentBlackListParser {

    private static final String TAG = "EvveVelComponentBlackListParser";

    /**
     * Filled by isAllowPage and never emptied in this class; two package names with the same hash
     * share a key, so the later entry replaces the earlier one.
     */
    private static ConcurrentHashMap<Integer, EvveVelComponentBlackList.PackageConfigBean> sEvveVelComponentBlackListCache = new ConcurrentHashMap<>();

    // 描述
    private static final String JSON_KEY_NOTE = "note";
    // list数组
    private static final String JSON_KEY_PACKAGECONFIG = "packageConfig";
    // packageName
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME = "packageName";
    // 显示名称
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL = "label";
    // widget
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET = "widget";
    // widget内的activityName
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME = "activityName";
    // deviceType
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE = "deviceType";
    // 版本号
    private static final String JSON_KEY_VERSION = "version";

    /**
     * 解析配置文件
     */
    private static void parseEvveVelComponentBlackList(Context context) {
        String json = ConfigAssetLoader.load(context, EvveVelComponentBlackList.class);
        EvveVelComponentBlackList evveVelComponentBlackList;
        try {
            // Writes straight into the shared object, so version and note are replaced even when
            // the package list turns out to be empty.
            evveVelComponentBlackList = EvveVelComponentBlackList.instance;
            JSONObject object = new JSONObject(json);
            int version = object.optInt(JSON_KEY_VERSION);
            evveVelComponentBlackList.setVersion(version);
            String note = object.optString(JSON_KEY_NOTE);
            evveVelComponentBlackList.setNote(note);

            JSONArray app_Array = object.optJSONArray(JSON_KEY_PACKAGECONFIG);
            // Returns before setPackageConfig, so when the array is missing or empty, any list the
            // shared object already held is kept.
            if (app_Array == null || app_Array.length() == 0) {
                LogUtil.e(TAG, "[parseEvveVelComponentBlackList] app empty");
                return;
            }
            CopyOnWriteArrayList<PackageConfigBean> packageConfigBeanList = new CopyOnWriteArrayList<>();
            // The list is attached before the loop, so if an entry throws, the entries added
            // before it stay on the shared object.
            evveVelComponentBlackList.setPackageConfig(packageConfigBeanList);

            int length = app_Array.length();
            for (int i = 0; i < length; i++) {
                JSONObject arrayJSONObject = app_Array.getJSONObject(i);
                PackageConfigBean packageConfigBean = new PackageConfigBean();
                String packageName_ = arrayJSONObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME);
                packageConfigBean.setPackageName(packageName_);
                String label = arrayJSONObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL);
                packageConfigBean.setLabel(label);
                // Added before its widgets are read; an entry with no widget array gets no widget
                // list, which isAllowPage reads as the whole package being blocked.
                packageConfigBeanList.add(packageConfigBean);

                JSONArray widget_Array = arrayJSONObject.optJSONArray(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET);
                if (widget_Array == null || widget_Array.length() == 0) {
                    continue;
                }
                List<WidgetBean> widget = new ArrayList<>();
                packageConfigBean.setWidget(widget);
                for (int j = 0; j < widget_Array.length(); j++) {
                    JSONObject widgetArrayJSONObject = widget_Array.getJSONObject(j);
                    WidgetBean widgetBean = new WidgetBean();
                    String activityName = widgetArrayJSONObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME);
                    widgetBean.setActivityName(activityName);
                    String note_ = widgetArrayJSONObject.optString(JSON_KEY_NOTE);
                    widgetBean.setNote(note_);
                    widget.add(widgetBean);

                    JSONArray deviceType_Array = widgetArrayJSONObject.optJSONArray(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE);
                    // A widget without device types gets no device type list, which isAllowPage
                    // treats as matching on every device.
                    if (deviceType_Array == null || deviceType_Array.length() == 0) {
                        continue;
                    }
                    List<String> deviceTypeList = new ArrayList<>();
                    widgetBean.setDeviceType(deviceTypeList);
                    for (int k = 0; k < deviceType_Array.length(); k++) {
                        deviceTypeList.add(deviceType_Array.getString(k));
                    }

                }

            }
        } catch (Exception e) {
            // Any JSON error ends parsing here; only a debug log records it, and the caller goes
            // on with whatever was stored so far.
            LogUtil.d(TAG, "[parseEvveVelComponentBlackList] Exception is " + e.getMessage());
        }
    }

    /**
     * 判断此页面是否在黑名单中
     *
     * @return true：表示此页面不在黑名单中；false表示此页面在黑名单中
     */
    public static boolean isAllowPage(Context context, ComponentName componentName) {
        // The cache is empty only before the first fill or when the config gave no entries; in the
        // second case the cache stays empty and the next call runs this block again.
        if (sEvveVelComponentBlackListCache.isEmpty()) {
            EvveVelComponentBlackList evveVelComponentBlackList = EvveVelComponentBlackList.instance;
            CopyOnWriteArrayList<PackageConfigBean> packageConfigBeanList = evveVelComponentBlackList.getPackageConfig();
            if (packageConfigBeanList.isEmpty()) {
                parseEvveVelComponentBlackList(context);
                packageConfigBeanList = evveVelComponentBlackList.getPackageConfig();
            }
            for (PackageConfigBean packageConfigBean : packageConfigBeanList) {
                sEvveVelComponentBlackListCache.put(packageConfigBean.getPackageName().hashCode(), packageConfigBean);
            }
            // Clears the shared list after copying, so from here on the entries are held only by
            // the map.
            packageConfigBeanList.clear();
        }
        String packageName = "";
        String activityName = "";
        // A null component is looked up as an empty package name, which matches only an entry
        // whose package name is empty.
        if (componentName != null) {
            packageName = componentName.getPackageName();
            activityName = componentName.getClassName();
        }
        PackageConfigBean packageConfigBean = sEvveVelComponentBlackListCache.get(packageName.hashCode());
        // Another package whose name has the same hash is not this one.
        if (packageConfigBean == null || !packageName.equals(packageConfigBean.getPackageName())) {
            return true;
        }
        List<WidgetBean> widgetList = packageConfigBean.getWidget();
        // A listed package with no widgets blocks every one of its pages.
        if (widgetList == null || packageConfigBean.getWidget().isEmpty()) {
            return false;
        }
        boolean isContains = false;
        for (WidgetBean widgetBean : packageConfigBean.getWidget()) {
            if (widgetBean.getActivityName() == null) {
                continue;
            }
            if (!widgetBean.getActivityName().equals(activityName)) {
                continue;
            }
            List<String> deviceTypes = widgetBean.getDeviceType();
            // Example: a widget for activity A with device types [x] blocks A when DeviceUtil
            // reports x and allows it when it reports y; with no device types it blocks A on any
            // device.
            if (deviceTypes == null || deviceTypes.isEmpty() || deviceTypes.contains(DeviceUtil.getDeviceType())) {
                isContains = true;
                break;
            }
        }
        // Inverted because the method answers whether the page is allowed, not whether it matched.
        return !isContains;
    }
}
