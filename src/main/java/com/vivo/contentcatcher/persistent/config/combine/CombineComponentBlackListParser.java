/*
 * Decides whether a component (package plus activity) may be processed by checking it against a
 * package and activity blacklist parsed from JSON. isAllowPage first re-reads the config when the
 * base updater reports a pending update. It then builds a static map from package-name hash to
 * package entry out of CombineComponentBlackList.instance, and empties that source list
 * afterwards. Lookups go through the map, and a blocking match is reported to VCodeReporter with
 * the config's note and version. initConfigInstance parses the JSON into the shared instance and
 * handles its own exceptions.
 */
package com.vivo.contentcatcher.persistent.config.combine;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.SystemUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CombineComponentBlackListParser extends BaseConfigUpdater {
    private final static String TAG = "CombineComponentBlackListParser";

    private final static String JSON_KEY_VERSION = "version";
    private final static String JSON_KEY_NOTE = "note";
    private final static String JSON_KEY_PACKAGECONFIG = "packageConfig";
    private final static String JSON_KEY_PACKAGECONFIG_PACKAGENAME = "packageName";
    private final static String JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL = "label";
    private final static String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET = "widget";
    private final static String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME = "activityName";
    private final static String JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE = "deviceType";


    /**
     * Lazy holder singleton bound to CombineComponentBlackList.class, whose simple name is the
     * update key.
     */
    private static CombineComponentBlackListParser getInstance() {
        return CombineBlackListHolder.instance;
    }

    private static class CombineBlackListHolder {
        private static final CombineComponentBlackListParser instance = new CombineComponentBlackListParser(CombineComponentBlackList.class);
    }


    public CombineComponentBlackListParser(Class<?> defaultClazz) {
        super(defaultClazz);
    }

    /**
     * Keyed by packageName.hashCode(), so a duplicate package name keeps only the later entry. It
     * is cleared only when an update is pending, so between updates it holds the last loaded
     * entries.
     */
    private static ConcurrentHashMap<Integer,CombineComponentBlackList.PackageConfigBean> sCombineComponentBlackListCache=new ConcurrentHashMap<>();
    /**
     * @return 是否需要检查
     */
    public static boolean isAllowPage(Context context,ComponentName nowCN) {
        // On a pending update, re-read and parse, then drop the cache so it is rebuilt from the
        // new list below.
        if (getInstance().needUpdate()){
            getInstance().updateConfig();
            sCombineComponentBlackListCache.clear();
        }
        if (sCombineComponentBlackListCache.isEmpty()){
            CopyOnWriteArrayList<CombineComponentBlackList.PackageConfigBean> packageConfig = CombineComponentBlackList.instance.getPackageConfig();
            // An empty source list means its entries were already moved into a cache, or nothing
            // has been parsed yet, so the content is read again. If the config has no entries, the
            // cache stays empty and every call repeats this read.
            if (packageConfig.isEmpty()){
                getInstance().updateConfig();
                packageConfig = CombineComponentBlackList.instance.getPackageConfig();
            }
            for (CombineComponentBlackList.PackageConfigBean packageConfigBean:packageConfig){
                sCombineComponentBlackListCache.put(packageConfigBean.getPackageName().hashCode(),packageConfigBean);
            }
            // The entries now live only in the cache, and the instance's list is emptied.
            packageConfig.clear();
        }
        // A null component becomes empty strings, so the lookup uses "".hashCode(), which is 0.
        String nowCNPkg = nowCN!=null?nowCN.getPackageName():"";
        String nowCNClass = nowCN!=null?nowCN.getClassName():"";
        CombineComponentBlackList.PackageConfigBean packageConfigBean=sCombineComponentBlackListCache.get(nowCNPkg.hashCode());
        // A package that is not listed is allowed.
        if(packageConfigBean==null){
            return true;
        }
        List<CombineComponentBlackList.PackageConfigBean.WidgetBean> widget = packageConfigBean.getWidget();
        // A listed package with no widget entries blocks every activity in it.
        if (widget==null||widget.isEmpty()){
            return false;
        }
        // Only the first widget whose activityName equals the class decides. If none matches,
        // isType stays false and the page is allowed. Example: for widget {activityName "X",
        // deviceType ["a"]} on device type "a" at X, the call reports and returns false; on any
        // other device type it returns true.
        boolean isType=false;
        for(CombineComponentBlackList.PackageConfigBean.WidgetBean widgetBean:packageConfigBean.getWidget()){
            if(widgetBean.getActivityName()!=null&&widgetBean.getActivityName().equals(nowCNClass)){
                List<String> deviceType = widgetBean.getDeviceType();
                if(deviceType!=null&& !deviceType.isEmpty()){
                    if (deviceType.contains(SystemUtils.getDeviceType())){
                        isType=true;
                    }else{
                        isType=false;
                    }
                }else{
                    isType=true;
                }
                if(isType){
                    VCodeReporter.getInstance().reportConfig("2", CombineComponentBlackList.class.getSimpleName(), CombineComponentBlackList.instance.getNote(), String.valueOf(CombineComponentBlackList.instance.getVersion()),
                            nowCNPkg, nowCNClass, String.valueOf(PackageUtils.getVersionCode(context, nowCNPkg)),widgetBean.getNote(),(deviceType!=null&&!deviceType.isEmpty()?SystemUtils.getDeviceType():""));
                }
                break;
            }
        }
        return !isType;
    }

    @Override
    public void initConfigInstance(String content) {

        // Missing keys fall back to the optInt and optString defaults (0 and ""). Any exception is
        // only logged here, so instanceSafely's reporting is not reached. Beans added before a
        // failure stay in the instance.
        try {
            CombineComponentBlackList instance = CombineComponentBlackList.instance;
            JSONObject jsonObject = new JSONObject(content);
            instance.setVersion(jsonObject.optInt(JSON_KEY_VERSION));
            instance.setNote(jsonObject.optString(JSON_KEY_NOTE));
            JSONArray packageConfig = jsonObject.optJSONArray(JSON_KEY_PACKAGECONFIG);
            // An absent or empty packageConfig returns after version and note were set, leaving
            // the instance's previous package list in place.
            if (packageConfig == null || packageConfig.length() == 0) {
                LogUtils.info(TAG, "[parseEvveVelComponentBlackList] app empty");
                return;
            }
            CopyOnWriteArrayList<CombineComponentBlackList.PackageConfigBean> packageConfigArr = new CopyOnWriteArrayList<>();
            // The new list is attached before it is filled, so entries show up in the instance as
            // they are parsed.
            instance.setPackageConfig(packageConfigArr);
            int length = packageConfig.length();
            for (int i = 0; i < length; i++) {
                JSONObject app = packageConfig.getJSONObject(i);
                CombineComponentBlackList.PackageConfigBean packageConfigBean = new CombineComponentBlackList.PackageConfigBean();
                packageConfigBean.setPackageName(app.optString(
                        JSON_KEY_PACKAGECONFIG_PACKAGENAME));
                packageConfigBean.setLabel(app.optString(JSON_KEY_PACKAGECONFIG_PACKAGENAME_LABEL));
                packageConfigArr.add(packageConfigBean);
                JSONArray widget = app.optJSONArray(JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET);
                // A package without widgets keeps an unset widget list, which isAllowPage treats
                // as blocking the whole package.
                if (widget == null || widget.length() == 0) {
                    continue;
                }
                List<CombineComponentBlackList.PackageConfigBean.WidgetBean> widgetArr = new ArrayList<>();
                packageConfigBean.setWidget(widgetArr);
                for (int j = 0; j < widget.length(); j++) {
                    JSONObject widgetObj = widget.getJSONObject(j);
                    CombineComponentBlackList.PackageConfigBean.WidgetBean widgetBean = new CombineComponentBlackList.PackageConfigBean.WidgetBean();
                    widgetBean.setActivityName(widgetObj.optString(
                            JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_ACTIVITYNAME));
                    widgetBean.setNote(widgetObj.optString(
                            "note"));
                    widgetArr.add(widgetBean);
                    final JSONArray deviceTypeJson = widgetObj.optJSONArray(
                            JSON_KEY_PACKAGECONFIG_PACKAGENAME_WIDGET_DEVICETYPE);
                    // Without deviceType, the widget's list stays unset, and isAllowPage then
                    // matches it on every device type.
                    if (deviceTypeJson == null || deviceTypeJson.length() == 0) {
                        continue;
                    }
                    List<String> deviceTypeArr = new ArrayList<>();
                    widgetBean.setDeviceType(deviceTypeArr);
                    for (int k = 0; k < deviceTypeJson.length(); k++) {
                        deviceTypeArr.add(deviceTypeJson.getString(k));
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "[parseEvveVelComponentBlackList] Exception is " +
                    e.getMessage());
        }
    }


}
