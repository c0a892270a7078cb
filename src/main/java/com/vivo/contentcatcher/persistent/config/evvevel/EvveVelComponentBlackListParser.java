/*
 * Decides whether a page may be captured by checking it against the component blacklist held in
 * EvveVelComponentBlackList. initConfigInstance parses the JSON into PackageConfigBean entries
 * with optional widget (activity) rules. isAllowPage refreshes the config when needed, copies the
 * entries into a map keyed by package name hash, and empties the holder's list. A package listed
 * with no widgets is blocked as a whole; otherwise only the listed activities are blocked,
 * optionally limited to device types, and every block is reported through VCodeReporter.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.SystemUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentBlackList.PackageConfigBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvveVelComponentBlackListParser extends BaseConfigUpdater {
    private static final String TAG = "EvveVelComponentBlackListParser";

    /**
     * Maps a package name hash to its blacklist entry; isAllowPage rebuilds it whenever it is
     * empty.
     */
    private static ConcurrentHashMap<Integer, PackageConfigBean> sEvveVelComponentBlackListCache = new ConcurrentHashMap<>();

    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_PACKAGECONFIG = "packageConfig";
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME = "packageName";
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL = "label";
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET = "widget";
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME = "activityName";
    private static final String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE = "deviceType";

    public EvveVelComponentBlackListParser(Class<?> cls) {
        super(cls);
    }

    private static EvveVelComponentBlackListParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns false when the page is blocked and true otherwise. Example: an entry for package P
     * with a widget for activity P.Main limited to device type A blocks P/P.Main on a device of
     * type A, allows it on any other type, and allows P/P.Other. An entry for P with no widgets
     * blocks every activity of P.
     */
    public static boolean isAllowPage(Context context, ComponentName componentName) {
        // When an update is due, the map is dropped so the block below refills it from the freshly
        // loaded holder.
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sEvveVelComponentBlackListCache.clear();
        }

        if (sEvveVelComponentBlackListCache.isEmpty()) {
            CopyOnWriteArrayList<PackageConfigBean> list = EvveVelComponentBlackList.instance.getPackageConfig();
            // An empty holder list triggers one more updateConfig before the entries are read
            // again.
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = EvveVelComponentBlackList.instance.getPackageConfig();
            }
            for (PackageConfigBean bean : list) {
                sEvveVelComponentBlackListCache.put(bean.getPackageName().hashCode(), bean);
            }

            // The holder's list is emptied once copied, so the map stays the only copy until the
            // next parse installs a new list.
            list.clear();
        }

        boolean blocked;
        String note = "";

        // A null component becomes empty names, which match only an entry whose package name is
        // the empty string.
        String packageName = componentName != null ? componentName.getPackageName() : "";
        String className = componentName != null ? componentName.getClassName() : "";
        PackageConfigBean packageConfigBean = sEvveVelComponentBlackListCache.get(packageName.hashCode());
        // Another package whose name has the same hash is not this one.
        if (packageConfigBean == null || !packageName.equals(packageConfigBean.getPackageName())) {
            return true;
        } else if (packageConfigBean.getWidget() == null || packageConfigBean.getWidget().isEmpty()) {
            // 包名下无配置，全屏蔽该包名
            blocked = true;
            note = packageConfigBean.getLabel();
        } else {
            blocked = false;
            // Only the first widget with this activity name decides; widgets with a null activity
            // name are skipped, and if none matches, blocked stays false.
            for (PackageConfigBean.WidgetBean widgetBean : packageConfigBean.getWidget()) {
                if (widgetBean.getActivityName() == null) {
                    continue;
                }
                if (widgetBean.getActivityName().equals(className)) {
                    // 找到具体页面信息；未限定设备类型或包含当前设备类型时屏蔽
                    List<String> deviceTypes = widgetBean.getDeviceType();
                    blocked = deviceTypes == null || deviceTypes.isEmpty()
                            || deviceTypes.contains(SystemUtils.getDeviceType());
                    if (blocked) {
                        note = widgetBean.getNote();
                    }
                    break;
                }
            }
        }
        // Only blocked pages are reported. The report carries the config's note and version, the
        // page's package, class and installed version code, the matching note (the package label
        // for a whole-package block) and the device type.
        if (blocked) {
            // 命中黑名单上报
            VCodeReporter.getInstance().reportConfig("1",
                    EvveVelComponentBlackList.class.getSimpleName(), EvveVelComponentBlackList.instance.getNote(),
                    String.valueOf(EvveVelComponentBlackList.instance.getVersion()), packageName, className,
                    String.valueOf(PackageUtils.getVersionCode(context, packageName)), note,
                    SystemUtils.getDeviceType());
        }
        return !blocked;
    }

    /**
     * Writes version and note first, then returns early if packageConfig is missing or empty,
     * leaving the holder's previous package list in place. Otherwise a new list is installed
     * before it is filled, so entries added before a JSONException from getJSONObject or getString
     * stay in the holder.
     */
    @Override
    protected void initConfigInstance(String config) throws JSONException {
        EvveVelComponentBlackList instance = EvveVelComponentBlackList.instance;
        JSONObject object = new JSONObject(config);
        instance.setVersion(object.optInt(JSON_KEY_VERSION));
        instance.setNote(object.optString(JSON_KEY_NOTE));

        JSONArray packageConfigs = object.optJSONArray(JSON_KEY_PACKAGECONFIG);
        if (packageConfigs == null || packageConfigs.length() == 0) {
            LogUtils.info(TAG, "[parseEvveVelComponentBlackList] app empty");
            return;
        }

        CopyOnWriteArrayList<PackageConfigBean> packageConfig = new CopyOnWriteArrayList<>();
        instance.setPackageConfig(packageConfig);

        int length = packageConfigs.length();
        for (int i = 0; i < length; i++) {
            JSONObject packageConfigObject = packageConfigs.getJSONObject(i);
            PackageConfigBean packageConfigBean = new PackageConfigBean();
            packageConfigBean.setPackageName(packageConfigObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME));
            packageConfigBean.setLabel(packageConfigObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL));
            packageConfig.add(packageConfigBean);

            JSONArray widgetArray = packageConfigObject.optJSONArray(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET);
            // A package without widgets gets no widget list here, which isAllowPage's
            // null-or-empty branch treats as blocking the whole package.
            if (widgetArray == null || widgetArray.length() == 0) {
                continue;
            }
            List<PackageConfigBean.WidgetBean> widgets = new ArrayList<>();
            packageConfigBean.setWidget(widgets);

            for (int j = 0; j < widgetArray.length(); j++) {
                JSONObject widgetObject = widgetArray.getJSONObject(j);
                PackageConfigBean.WidgetBean widget = new PackageConfigBean.WidgetBean();
                widget.setActivityName(widgetObject.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME));
                widget.setNote(widgetObject.optString(JSON_KEY_NOTE));
                widgets.add(widget);

                JSONArray deviceTypeArray = widgetObject.optJSONArray(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE);
                // A widget without device types applies on every device.
                if (deviceTypeArray == null || deviceTypeArray.length() == 0) {
                    continue;
                }
                List<String> deviceTypes = new ArrayList<>();
                widget.setDeviceType(deviceTypes);
                for(int k =0; k<deviceTypeArray.length(); k++) {
                    deviceTypes.add(deviceTypeArray.getString(k));
                }
            }
        }
    }

    /**
     * Lazy holder: the singleton is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final EvveVelComponentBlackListParser instance =
                new EvveVelComponentBlackListParser(EvveVelComponentBlackList.class);
    }
}
