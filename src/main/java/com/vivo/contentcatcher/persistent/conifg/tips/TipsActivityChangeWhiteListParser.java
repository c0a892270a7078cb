/*
 * Decides whether an activity change, given as a ComponentName and an event type, is whitelisted
 * by the shared TipsActivityChangeWhiteList instance. When a lookup finds the application list
 * null or empty, it reads the config text through UpdateConfigManager and parses it with org.json
 * into that instance. It then reads the list again. A hit needs an entry whose child package
 * equals the component's package ignoring case, whose child activity list holds the exact class
 * name, and whose call type equals the requested type.
 */
package com.vivo.contentcatcher.persistent.conifg.tips;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsActivityChangeWhiteListParser {
    private static final String TAG = "TipsActivityChangeWhiteListParser";

    /**
     * Values for the lookup's type argument, compared with each entry's callType.
     */
    public final static int TYPE_ONRESUME = 1;
    public final static int TYPE_ONPAUSE = 2;

    // Json key.
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_NOTE = "note";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_APPLICATION_LIST = "applicationList";
    private static final String JSON_KEY_APPLICATION_LABEL = "label";
    private static final String JSON_KEY_APPLICATION_CALL_TYPE = "callType";
    private static final String JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME = "childPackageName";
    private static final String JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST = "childActivityList";


    /**
     * Parses the pushed or bundled config into TipsActivityChangeWhiteList.instance. Any exception
     * is logged and swallowed.
     */
    private static void parseTipsActivityChangeWhiteList(Context context) {
        // The read sits outside the try, so anything init or readContent throws reaches the caller
        // of the lookup instead of being logged.
        String rawJson = UpdateConfigManager.getInstance().init(context).readContent(TipsActivityChangeWhiteList.class);
        try {
            JSONObject jsonObject = new JSONObject(rawJson);
            TipsActivityChangeWhiteList instance = TipsActivityChangeWhiteList.instance;
            instance.setVersion(jsonObject.optInt(JSON_KEY_VERSION));
            instance.setNote(jsonObject.optString(JSON_KEY_NOTE));
            instance.setLabel(jsonObject.optString(JSON_KEY_LABEL));
            List<TipsActivityChangeWhiteList.applicationBean> list = new ArrayList<>();
            // Attached before filling, so entries parsed before an exception stay. A missing
            // applicationList key leaves this list empty, and the next lookup parses again.
            instance.setApplicationList(list);

            JSONArray listArray = jsonObject.getJSONArray(JSON_KEY_APPLICATION_LIST);
            int size = listArray.length();
            for (int index = 0; index < size; index++) {
                JSONObject listElement = listArray.getJSONObject(index);
                TipsActivityChangeWhiteList.applicationBean elementListBean = new TipsActivityChangeWhiteList.applicationBean();
                elementListBean.setLabel(listElement.optString(JSON_KEY_APPLICATION_LABEL));
                elementListBean.setCallType(listElement.optInt(JSON_KEY_APPLICATION_CALL_TYPE));
                elementListBean.setChildPackageName(listElement.optString(JSON_KEY_APPLICATION_CHILD_PACKAGE_NAME));
                List<String> listElementActivityNameList = new ArrayList<>();
                elementListBean.setChildActivityList(listElementActivityNameList);

                JSONArray activityNameListArray = listElement.getJSONArray(JSON_KEY_APPLICATION_CHILD_ACTIVITY_LIST);
                int activityNameSize = activityNameListArray.length();
                for (int activityNameIndex = 0; activityNameIndex < activityNameSize; activityNameIndex++) {
                    String activityName = activityNameListArray.getString(activityNameIndex);
                    listElementActivityNameList.add(activityName);
                }
                // An element is added only after all its activity names are read. An exception
                // inside one element drops that element and every later one, but earlier elements
                // are kept.
                list.add(elementListBean);
            }
        } catch (Exception e) {
            LogUtils.info(TAG, "[parseTipsActivityChangeWhiteList] Exception is " + e.getMessage());
        }
    }

    public static boolean isInTipsActivityChangeWhiteList(Context context, int type, ComponentName componentName) {
        List<TipsActivityChangeWhiteList.applicationBean> list = TipsActivityChangeWhiteList.instance.getApplicationList();
        if (list == null || list.isEmpty()) {
            parseTipsActivityChangeWhiteList(context);
            list = TipsActivityChangeWhiteList.instance.getApplicationList();
        }

        if (list != null && !list.isEmpty()) {
            String packageName = componentName == null ? "" : componentName.getPackageName();
            String className = componentName == null ? "" : componentName.getClassName();
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
                return false;
            }

            // Only the first entry matching package and activity decides the result.
            for (TipsActivityChangeWhiteList.applicationBean bean : list) {
                if (packageName.equalsIgnoreCase(bean.getChildPackageName())
                        && bean.getChildActivityList().contains(className)) {
                    // Example: if the first matching entry has callType 1, type TYPE_ONRESUME
                    // yields true and TYPE_ONPAUSE yields false. This holds even when a later
                    // entry lists the same activity with callType 2.
                    return bean.getCallType() == type;
                }
            }
        }

        return false;
    }


}
