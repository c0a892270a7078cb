/*
 * Decides whether a page is allowed by the component white list, which names, for each package,
 * the only activities it may show. isAllowPage reads the shared EvveVelComponentWhiteList object
 * and, while that object holds no entries, first parses the JSON config into it. Nothing is cached
 * here, so an empty result leads to a parse on every call. A package that is absent, or present
 * without activities, is allowed in full.
 */
package com.vivo.contentcatcher.persistent.conifg.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.common.log.LogUtil;
import com.vivo.contentcatcher.persistent.conifg.evvevel.EvveVelComponentWhiteList.ListBean;
import com.vivo.contentcatcher.persistent.loader.ConfigAssetLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>DES     ：EvveVelComponentWhiteList配置的解析类</p>
 */
public class EvveVelComponentWhiteListParser {

    private static final String TAG = "EvveVelComponentWhiteListParser";

    // 描述
    private static final String JSON_KEY_NOTE = "note";
    // list数组
    private static final String JSON_KEY_LIST = "list";
    // packageName
    private static final String JSON_KEY_LIST_PACKAGENAME = "packageName";
    // label
    private static final String JSON_KEY_LIST_LABEL = "label";
    // config
    private static final String JSON_KEY_LIST_CONFIG = "config";
    // config内的activityName
    private static final String JSON_KEY_LIST_CONFIG_ACTIVITYNAME = "activityName";
    // config内的描述
    private static final String JSON_KEY_LIST_CONFIG_NOTE = "note";
    // 版本号
    private static final String JSON_KEY_VERSION = "version";

    /**
     * 解析配置文件
     */
    private static void parseEvveVelComponentWhiteList(Context context) {
        String json = ConfigAssetLoader.load(context, EvveVelComponentWhiteList.class);
        EvveVelComponentWhiteList evveVelComponentWhiteList;
        try {
            evveVelComponentWhiteList = EvveVelComponentWhiteList.instance;
            JSONObject object = new JSONObject(json);
            int version = object.optInt(JSON_KEY_VERSION);
            evveVelComponentWhiteList.setVersion(version);
            String note = object.optString(JSON_KEY_NOTE);
            evveVelComponentWhiteList.setNote(note);

            JSONArray app_Array = object.optJSONArray(JSON_KEY_LIST);
            // Returns before setList, so a missing or empty array leaves the earlier list in place
            // and only version and note are updated.
            if (app_Array == null || app_Array.length() == 0) {
                LogUtil.e(TAG, "[parseEvveVelComponentWhiteList] app empty");
                return;
            }
            List<ListBean> listBeanList = new ArrayList<>();
            // Attached before the loop, so entries added before an exception remain on the shared
            // object.
            evveVelComponentWhiteList.setList(listBeanList);

            int length = app_Array.length();
            for (int i = 0; i < length; i++) {
                JSONObject arrayJSONObject = app_Array.getJSONObject(i);
                String label = arrayJSONObject.optString(JSON_KEY_LIST_LABEL);
                String packageName_ = arrayJSONObject.optString(JSON_KEY_LIST_PACKAGENAME);
                ListBean listBean = new ListBean();
                listBean.setLabel(label);
                listBean.setPackageName(packageName_);


                JSONArray configArray = arrayJSONObject.optJSONArray(JSON_KEY_LIST_CONFIG);
                if (configArray == null || configArray.length() == 0) {
                    // Entries with no config are skipped before being added; isAllowPage would
                    // allow such a package anyway, because it allows packages that are not listed.
                    continue;
                }
                List<ListBean.ConfigBean> configList = new ArrayList<>();
                listBean.setConfig(configList);
                for (int j = 0; j < configArray.length(); j++) {
                    JSONObject configArrayJSONObject = configArray.optJSONObject(j);
                    String activityName = configArrayJSONObject.optString(JSON_KEY_LIST_CONFIG_ACTIVITYNAME);
                    String note_ = configArrayJSONObject.optString(JSON_KEY_LIST_CONFIG_NOTE);
                    ListBean.ConfigBean configBean = new ListBean.ConfigBean();
                    configBean.setActivityName(activityName);
                    configBean.setNotes(note_);
                    configList.add(configBean);
                }
                listBeanList.add(listBean);
            }
        } catch (Exception e) {
            // Errors are only logged at debug level; isAllowPage then works with whatever list is
            // on the shared object and allows everything if that list is empty.
            LogUtil.d(TAG, "[parseEvveVelComponentWhiteList] Exception is " + e.getMessage());
        }
    }

    /**
     * 判断此页面是否被白名单允许
     *
     * @return true：表示此页面在白名单中, 或此应用未配置页面；false表示此页面不在白名单中
     */
    public static boolean isAllowPage(Context context, ComponentName componentName) {
        // The shared object is read on every call, so a list replaced elsewhere takes effect at
        // once.
        EvveVelComponentWhiteList evveVelComponentWhiteList = EvveVelComponentWhiteList.instance;
        List<ListBean> list = evveVelComponentWhiteList.getList();
        if (list == null || list.isEmpty()) {
            parseEvveVelComponentWhiteList(context);
            list = evveVelComponentWhiteList.getList();
        }
        // With no config at all, every page is allowed.
        if (list == null || list.isEmpty()) {
            LogUtil.e(TAG, "[isAllowPage] app empty");
            return true;
        }
        String packageName = "";
        String activityName = "";
        // A null component is matched as an empty package name and an empty activity name.
        if (componentName != null) {
            packageName = componentName.getPackageName();
            activityName = componentName.getClassName();
        }

        boolean isContains = false;
        ListBean listBean = null;
        // Only the first entry for a package counts; a later duplicate is never read.
        for (ListBean bean : list) {
            if (packageName.equals(bean.getPackageName())) {
                listBean = bean;
                break;
            }
        }

        // Example: with P listed for activities A and B, P/A gives true, P/C gives false, and any
        // page of an unlisted package Q gives true.
        if (listBean != null && listBean.getConfig() != null && !listBean.getConfig().isEmpty()) {
            for (ListBean.ConfigBean configBean : listBean.getConfig()) {
                if (activityName.equals(configBean.getActivityName())) {
                    isContains = true;
                    break;
                }
            }
            return isContains;

        } else {
            return true;
        }
    }
}
