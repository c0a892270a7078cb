/*
 * Loads the clipboard whitelist JSON into the shared EvveVelClipBoardWhiteList holder and answers
 * clipboard queries from two static maps built from it. initConfigInstance parses the JSON and
 * appends ConfigBean entries. cacheData then copies them into sEvveVelClipBoardCache (whitelist
 * beans) and sClipBoard (action, type, regex) under the same clipType hash, and empties the
 * holder's list. Every public static query first calls cacheData through the lazily created
 * singleton, so the maps are rebuilt whenever the base class reports an update or the maps are
 * empty.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.persistent.base.BaseConfigUpdater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the clipboard whitelist JSON into the shared EvveVelClipBoardWhiteList. It keeps two lookup
 * maps keyed by clipType.hashCode(). Both maps use the same key, so a ClipBoard and its whitelist
 * are always found together.
 */
public class EvveVelClipBoardWhiteListParser extends BaseConfigUpdater {
    private static final String TAG = "EvveVelClipBoardWhiteListParser";

    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_PACKAGE_CONFIG = "configs";
    private static final String JSON_KEY_CLIP_TYPE = "clipType";
    private static final String JSON_KEY_MATCH_REGULAR = "matchRegular";
    private static final String JSON_KEY_WHITELISTS = "whiteLists";
    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_ACTIVITY_LIST = "activityList";
    private static final String JSON_KEY_NOTES = "notes";

    /**
     * Written only inside cacheData, which holds the instance lock; readers iterate it without
     * that lock, which ConcurrentHashMap allows without throwing ConcurrentModificationException.
     */
    private static ConcurrentHashMap<Integer, List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean>>
            sEvveVelClipBoardCache = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, ClipBoard> sClipBoard = new ConcurrentHashMap<>();
    /**
     * Copy of the holder's action, taken when the maps are rebuilt; it starts as "" and stays
     * non-null because getAction turns null into "".
     */
    private static String sClipboardAction = "";

    public EvveVelClipBoardWhiteListParser(Class<?> cls) {
        super(cls);
    }

    private static EvveVelClipBoardWhiteListParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A null component becomes an empty package name and class name, which match only a whitelist
     * bean whose package name is empty and whose activity list holds "".
     */
    public static boolean canRegisterClipChangedListener(Context context, ComponentName componentName) {
        getInstance().cacheData();

        String packageName = componentName != null ? componentName.getPackageName() : "";
        String className = componentName != null ? componentName.getClassName() : "";

        return isMatched(packageName, className);
    }

    /**
     * Collects each clip type whose whitelist contains this exact package and activity and whose
     * regex finds a match anywhere in the text. Example: a config with clipType "X", matchRegular
     * \d{6} and a whitelist for package P with activity P.Main gives ["X"] for component P/P.Main
     * and text "code 123456", because find() accepts the substring; for P/P.Other it gives [].
     */
    public static JSONArray getClipboardTypes(ComponentName componentName, String clipboardString) {
        getInstance().cacheData();

        JSONArray jsonArray = new JSONArray();
        // Null input still runs the refresh above, then yields an empty array rather than an
        // exception.
        if (componentName == null || clipboardString == null) {
            LogUtils.warn(TAG, "[getClipboardTypes] componentName or clipText is null");
            return jsonArray;
        }

        for (Map.Entry<Integer, List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean>> entry
                : sEvveVelClipBoardCache.entrySet()) {
            Integer key = entry.getKey();
            List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean> beans = entry.getValue();
            for (EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean bean : beans) {
                if (TextUtils.equals(bean.getPackageName(), componentName.getPackageName()) &&
                        bean.getActivityList().contains(componentName.getClassName())) {
                    ClipBoard clipBoard = sClipBoard.get(key);
                    // The pattern is compiled on every call for each matching bean. Because find()
                    // succeeds on a partial match, a regex that must cover the whole text has to
                    // be anchored with ^ and $.
                    if (clipBoard != null && Pattern.compile(clipBoard.matchRegular).matcher(clipboardString).find()) {
                        jsonArray.put(clipBoard.clipType);
                    }
                }
            }
        }

        return jsonArray;
    }

    public static String getClipboardAction() {
        getInstance().cacheData();
        return sClipboardAction;
    }

    /**
     * Scans every clip type's whitelist and stops at the first bean whose package equals
     * packageName and whose activity list contains className; which clip type it belongs to plays
     * no part.
     */
    private static boolean isMatched(final String packageName, final String className) {
        Iterator<List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean>> iterator =
                sEvveVelClipBoardCache.values().iterator();
        while (iterator.hasNext()) {
            List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean> beans = iterator.next();
            for (EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean bean : beans) {
                if (TextUtils.equals(packageName, bean.getPackageName()) && bean.getActivityList().contains(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so two callers cannot clear and refill the maps at once. After updateConfig,
     * both maps are cleared so the block below rebuilds them from the holder. If the holder then
     * has no configs, updateConfig runs once more before the list is read again.
     */
    @Override
    public synchronized void cacheData() {
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sClipBoard.clear();
            sEvveVelClipBoardCache.clear();
        }
        if (sEvveVelClipBoardCache.isEmpty()) {
            List<EvveVelClipBoardWhiteList.ConfigBean> list = EvveVelClipBoardWhiteList.instance.getConfigs();
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = EvveVelClipBoardWhiteList.instance.getConfigs();
            }
            sClipboardAction = EvveVelClipBoardWhiteList.instance.getAction();
            for (EvveVelClipBoardWhiteList.ConfigBean configBean : list) {
                // A later ConfigBean with the same clipType replaces the earlier one in both maps.
                sEvveVelClipBoardCache.put(configBean.getClipType().hashCode(), configBean.getWhiteLists());
                sClipBoard.put(configBean.getClipType().hashCode(), new ClipBoard(EvveVelClipBoardWhiteList.instance.getAction(),
                        configBean.getClipType(), configBean.getMatchRegular()));
            }
            // Empties the holder's list once its entries live in the maps. initConfigInstance
            // appends to that same list, so without this a later parse would add its entries after
            // the old ones.
            list.clear();
        }
    }

    /**
     * Reads version and action with opt getters (0 and "" when absent) but configs with
     * getJSONArray. A missing configs array therefore throws JSONException before anything in the
     * holder changes.
     */
    @Override
    protected void initConfigInstance(String config) throws JSONException {
        EvveVelClipBoardWhiteList instance = EvveVelClipBoardWhiteList.instance;

        JSONObject object = new JSONObject(config);
        int version = object.optInt(JSON_KEY_VERSION);
        String action = object.optString(JSON_KEY_ACTION);
        JSONArray packageConfig = object.getJSONArray(JSON_KEY_PACKAGE_CONFIG);
        instance.setVersion(version);
        instance.setAction(action);
        List<EvveVelClipBoardWhiteList.ConfigBean> configBeans = instance.getConfigs();
        // Stores the list getConfigs returned, because for a null field that list is new and would
        // otherwise be discarded together with the appended entries.
        instance.setConfigs(configBeans);

        for (int i = 0; i < packageConfig.length(); i++) {
            JSONObject configObject = packageConfig.optJSONObject(i);

            String clipType = configObject.optString(JSON_KEY_CLIP_TYPE);
            String matchRegular = configObject.optString(JSON_KEY_MATCH_REGULAR);
            JSONArray whiteLists = configObject.optJSONArray(JSON_KEY_WHITELISTS);
            List<EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean> whiteListBeans = new ArrayList<>();
            // Each whitelist object becomes one WhiteListBean holding its package name and its
            // activity names in JSON order.
            for (int j = 0; j < whiteLists.length(); j++) {
                JSONObject whiteList = whiteLists.optJSONObject(j);
                whiteList.optString(JSON_KEY_LABEL);
                String packageName = whiteList.optString(JSON_KEY_PACKAGE_NAME);
                List<String > activityLists = new ArrayList<>();
                JSONArray jsonArray = whiteList.optJSONArray(JSON_KEY_ACTIVITY_LIST);
                for (int k = 0; k < jsonArray.length(); k++) {
                    activityLists.add(jsonArray.optString(k));
                }

                EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean whiteListBean =
                        new EvveVelClipBoardWhiteList.ConfigBean.WhiteListBean(packageName, activityLists);
                whiteListBeans.add(whiteListBean);
            }
            EvveVelClipBoardWhiteList.ConfigBean configBean =
                    new EvveVelClipBoardWhiteList.ConfigBean(clipType, matchRegular, whiteListBeans);
            configBeans.add(configBean);
        }
    }

    /**
     * Snapshot of one clip type's action, type name and regex string, found by clipType hash in
     * getClipboardTypes.
     */
    public static class ClipBoard {
        public String action;
        public String clipType;
        public String matchRegular;

        public ClipBoard(String action, String clipType, String matchRegular) {
            this.action = action;
            this.clipType = clipType;
            this.matchRegular = matchRegular;
        }
    }

    /**
     * Holder class, so the singleton is created on the first getInstance call; JVM class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final EvveVelClipBoardWhiteListParser instance =
                new EvveVelClipBoardWhiteListParser(EvveVelClipBoardWhiteList.class);
    }
}
