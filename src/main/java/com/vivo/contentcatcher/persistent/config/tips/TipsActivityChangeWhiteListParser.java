/*
 * Resolves a component to its tips whitelist entry, either to fetch the entry's mapping code or to
 * test it against a call type. Both static lookups first run cacheData. It refreshes the config
 * through the BaseConfigUpdater singleton when needUpdate says so, then rebuilds a static map from
 * child-package-name hash to entry out of the shared TipsActivityChangeWhiteList instance.
 * initConfigInstance is the hook that fills that instance from JSON. cacheData is synchronized on
 * the singleton; the map reads after it take no lock and rely on ConcurrentHashMap.
 */
package com.vivo.contentcatcher.persistent.config.tips;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsActivityChangeWhiteListParser extends BaseConfigUpdater {
    private static final String JSON_KEY_APPLICATION_CALL_TYPE = "callType";
    private static final String JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST = "childActivityList";
    private static final String JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME = "childPackageName";
    private static final String JSON_KEY_APPLICATION_LABEL = "label";
    private static final String JSON_KEY_APPLICATION_LIST = "applicationList";
    private static final String JSON_KEY_APPLICATION_MAPPING_CODE = "mappingCode";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_VERSION = "version";
    private static final String TAG = "TipsActivityChangeWhiteListParser";
    public static final int TYPE_ONPAUSE = 2;
    public static final int TYPE_ONRESUME = 1;
    /**
     * Rebuilt from the shared instance whenever empty and cleared after every refresh. A later
     * entry with the same child package name replaces the earlier one.
     */
    private static ConcurrentHashMap<Integer, TipsActivityChangeWhiteList.applicationBean> sTipsActivityChangeWhiteListCache = new ConcurrentHashMap<>();

    private static class TipsActivityChangeWhiteListParserHolder {
        private static final TipsActivityChangeWhiteListParser instance = new TipsActivityChangeWhiteListParser(TipsActivityChangeWhiteList.class);
    }

    public TipsActivityChangeWhiteListParser(Class<?> cls) {
        super(cls);
    }

    private static TipsActivityChangeWhiteListParser getInstance() {
        return TipsActivityChangeWhiteListParserHolder.instance;
    }

    /**
     * Ignores the call type: any entry whose child activity list contains the class yields its
     * mapping code, which is empty when the JSON had none. Any miss, including a null component,
     * returns an empty string.
     */
    public static String getTipsMappedCode(ComponentName componentName) {
        getInstance().cacheData();
        String packageName = componentName == null ? "" : componentName.getPackageName();
        String className = componentName == null ? "" : componentName.getClassName();
        TipsActivityChangeWhiteList.applicationBean applicationbean = sTipsActivityChangeWhiteListCache.get(packageName.hashCode());
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && applicationbean != null && applicationbean.getChildActivityList().contains(className)) {
            LogUtils.debug(TAG, "[getTipsMappedCode],activityName match, return getMappingCode:" + applicationbean.getMappingCode());
            return applicationbean.getMappingCode();
        }
        return "";
    }

    /**
     * Returns true only when package, class and call type all match. Example: an entry with
     * callType 1 listing class Main, queried with callType 2, is found but returns false and sends
     * no report.
     */
    public static boolean isInTipsActivityChangeWhiteList(Context context, int callType, ComponentName componentName) {
        getInstance().cacheData();
        String packageName = componentName == null ? "" : componentName.getPackageName();
        String className = componentName == null ? "" : componentName.getClassName();
        TipsActivityChangeWhiteList.applicationBean applicationbean = sTipsActivityChangeWhiteListCache.get(packageName.hashCode());
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && applicationbean != null && applicationbean.getChildActivityList().contains(className)) {
            if (applicationbean.getCallType() == callType) {
                // reportConfig carries the whitelist's class name, note and version, the package
                // and class, the value PackageUtils.getVersionCode gives for the package, and the
                // entry's label.
                VCodeReporter.getInstance().reportConfig("31", TipsActivityChangeWhiteList.class.getSimpleName(), TipsActivityChangeWhiteList.instance.getNote(), String.valueOf(TipsActivityChangeWhiteList.instance.getVersion()), packageName, className, String.valueOf(PackageUtils.getVersionCode(context, packageName)), applicationbean.getLabel());
            }
            if (applicationbean.getCallType() == callType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the refresh check first, then the rebuild. After a rebuild the shared list is cleared
     * through the reference getApplicationList returned. A later empty map therefore finds an
     * empty list and calls updateConfig again before rebuilding.
     */
    @Override
    public synchronized void cacheData() {
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sTipsActivityChangeWhiteListCache.clear();
        }
        if (sTipsActivityChangeWhiteListCache.isEmpty()) {
            List<TipsActivityChangeWhiteList.applicationBean> applicationList = TipsActivityChangeWhiteList.instance.getApplicationList();
            if (applicationList.isEmpty()) {
                getInstance().updateConfig();
                applicationList = TipsActivityChangeWhiteList.instance.getApplicationList();
            }
            for (TipsActivityChangeWhiteList.applicationBean applicationbean : applicationList) {
                sTipsActivityChangeWhiteListCache.put(applicationbean.getChildPackageName().hashCode(), applicationbean);
            }
            applicationList.clear();
        }
    }

    /**
     * Version and the top-level note and label default to 0 or empty when absent, as do each
     * entry's label, callType, childPackageName and mappingCode. The applicationList array and
     * each entry's childActivityList are required and throw JSONException when missing. The new
     * list is attached to the shared instance before it is filled, so a failure part way leaves
     * the entries parsed so far.
     */
    @Override
    protected void initConfigInstance(String content) throws JSONException {
        TipsActivityChangeWhiteList tipsActivityChangeWhiteList = TipsActivityChangeWhiteList.instance;
        JSONObject root = new JSONObject(content);
        tipsActivityChangeWhiteList.setVersion(root.optInt(JSON_KEY_VERSION));
        tipsActivityChangeWhiteList.setNote(root.optString("note"));
        tipsActivityChangeWhiteList.setLabel(root.optString("label"));
        ArrayList<TipsActivityChangeWhiteList.applicationBean> beanList = new ArrayList<>();
        tipsActivityChangeWhiteList.setApplicationList(beanList);
        JSONArray applicationArray = root.getJSONArray(JSON_KEY_APPLICATION_LIST);
        int length = applicationArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject applicationObject = applicationArray.getJSONObject(i);
            TipsActivityChangeWhiteList.applicationBean applicationbean = new TipsActivityChangeWhiteList.applicationBean();
            applicationbean.setLabel(applicationObject.optString("label"));
            applicationbean.setCallType(applicationObject.optInt(JSON_KEY_APPLICATION_CALL_TYPE));
            applicationbean.setChildPackageName(applicationObject.optString(JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME));
            applicationbean.setMappingCode(applicationObject.optString(JSON_KEY_APPLICATION_MAPPING_CODE));
            ArrayList<String> childActivities = new ArrayList<>();
            applicationbean.setChildActivityList(childActivities);
            JSONArray childActivityArray = applicationObject.getJSONArray(JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST);
            int childCount = childActivityArray.length();
            for (int j = 0; j < childCount; j++) {
                childActivities.add(childActivityArray.getString(j));
            }
            beanList.add(applicationbean);
        }
    }
}
