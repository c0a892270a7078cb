/*
 * Answers whether a package or one of its activities is on a favorites blacklist, and exposes two
 * delay values from the same JSON config. Every public query calls the synchronized checkUpdate
 * first. On a pending update, checkUpdate zeroes the delays, re-parses through updateConfig and
 * clears the cache. It then fills the static map from package-name hash to entry out of
 * FavoriteActivityBlackList.instance and empties that source list. initConfigInstance writes the
 * version, note, delays and package list into the shared instance and the static delay fields, and
 * blacklist hits are reported to VCodeReporter.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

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

public class FavoriteActivityBlackListParser extends BaseConfigUpdater {

    private final static String TAG = "FavoriteActivityBlackListParser";

    private final static String JSON_KEY_LIST = "list";
    private final static String JSON_KEY_VERSION = "version";
    private final static String JSON_KEY_NOTE = "note";

    private final static String JSON_KEY_UB_DOUBLE_DELAY = "ubFavoriteDoubleDelayTime";
    private final static String JSON_KEY_UB_SINGLE_DELAY = "ubFavoriteSingleDelayTime";

    private final static String JSON_KEY_PACKAGE_NAME = "packageName";
    private final static String JSON_KEY_LABEL = "label";
    private final static String JSON_KEY_CONFIG = "config";
    private final static String JSON_KEY_ACTIVITY = "activity";

    /**
     * Keyed by packageName.hashCode(), so a duplicate package name keeps the later entry. It is
     * rebuilt only after an update or when it is empty.
     */
    private static ConcurrentHashMap<Integer, FavoriteActivityBlackList.ListBean> sFavoriteActivityBlackListCache = new ConcurrentHashMap<>();
    /**
     * Copied from the JSON. The value is 0 when the key is absent, and also after resetDelayTime
     * when the following parse throws before reaching it.
     */
    private static int sUpdateDoubleDelayTime;
    private static int sUpdateSingleDelayTime;

    public FavoriteActivityBlackListParser(Class<?> defaultClazz) {
        super(defaultClazz);
    }

    public static FavoriteActivityBlackListParser getInstance() {
        return FavoriteBlackListHolder.instance;
    }

    private static class FavoriteBlackListHolder {
        private static final FavoriteActivityBlackListParser instance = new FavoriteActivityBlackListParser(FavoriteActivityBlackList.class);
    }

    /**
     * Synchronized so that concurrent queries do not interleave the clear, the re-read and the
     * refill.
     */
    private static synchronized void checkUpdate() {
        if (getInstance().needUpdate()) {
            //检查到更新，将时间重置
            resetDelayTime();
            //更新数据
            getInstance().updateConfig();
            sFavoriteActivityBlackListCache.clear();
        }
        if (sFavoriteActivityBlackListCache.isEmpty()) {
            List<FavoriteActivityBlackList.ListBean> listBeans = FavoriteActivityBlackList.instance.getList();
            // An empty source list triggers another read. If the config has no entries, every
            // query repeats it.
            if (listBeans.isEmpty()) {
                getInstance().updateConfig();
                listBeans = FavoriteActivityBlackList.instance.getList();
            }
            for (FavoriteActivityBlackList.ListBean listBean : listBeans) {
                sFavoriteActivityBlackListCache.put(listBean.getPackageName().hashCode(), listBean);
            }
            // The entries now live only in the cache.
            listBeans.clear();
        }
    }

    /**
     * @return 是否在黑名单中
     */
    public static boolean isInBlackActivityParseList(Context context, String nowCNPkg, String recordCNClass) {
        checkUpdate();
        FavoriteActivityBlackList.ListBean listBean = sFavoriteActivityBlackListCache.get(nowCNPkg.hashCode());
        if (listBean != null) {
            boolean isReportBlacklist = false;
            String recordNotes = null;
            List<FavoriteActivityBlackList.ListBean.ConfigBean> configs = listBean.getConfig();
            try {
                // A listed package with no config entries is blacklisted as a whole.
                if (configs == null || configs.isEmpty()) {
                    LogUtils.debug(TAG, "[isInBlackActivityParseList], the packageName is in BlackActivityParseList");
                    isReportBlacklist = true;
                    return true;
                }
                for (FavoriteActivityBlackList.ListBean.ConfigBean configBean : configs) {
                    // TextUtils.equals also counts two nulls as equal.
                    if (TextUtils.equals(configBean.getActivity(), recordCNClass)) {
                        LogUtils.debug(TAG, "[isInBlackActivityParseList], in BlackActivityParseList " + recordCNClass);
                        isReportBlacklist = true;
                        recordNotes = configBean.getNotes();
                        return true;
                    }
                }
                return false;
            } finally {
                if (isReportBlacklist) {
                    VCodeReporter.getInstance().reportConfig("21", FavoriteActivityBlackList.class.getSimpleName(), FavoriteActivityBlackList.instance.getNote(), String.valueOf(FavoriteActivityBlackList.instance.getVersion()),
                            nowCNPkg, recordCNClass, String.valueOf(PackageUtils.getVersionCode(context, nowCNPkg)), listBean.getLabel(), recordNotes != null ? recordNotes : "");
                }
            }
        }
        return false;
    }

    public static int getUpdateSingleDelayTime() {
        // checkUpdate runs first so that the value reflects any pending update.
        checkUpdate();
        return sUpdateSingleDelayTime;
    }

    public static int getUpdateDoubleDelayTime() {
        checkUpdate();
        return sUpdateDoubleDelayTime;
    }

    private static void resetDelayTime() {
        sUpdateSingleDelayTime = 0;
        sUpdateDoubleDelayTime = 0;
    }

    @Override
    protected void initConfigInstance(String content) throws JSONException {
        FavoriteActivityBlackList favoriteActivityBlackList = FavoriteActivityBlackList.instance;
        JSONObject jsonRoot = new JSONObject(content);

        // getJSONArray throws JSONException when "list" is absent or not an array. Nothing has
        // been written at that point, so the instance keeps its old data, while checkUpdate has
        // already zeroed the delays. instanceSafely then logs and reports the error.
        JSONArray listArray = jsonRoot.getJSONArray(JSON_KEY_LIST);
        favoriteActivityBlackList.setVersion(jsonRoot.optInt(JSON_KEY_VERSION));
        favoriteActivityBlackList.setNote(jsonRoot.optString(JSON_KEY_NOTE));
        sUpdateDoubleDelayTime = jsonRoot.optInt(JSON_KEY_UB_DOUBLE_DELAY);
        favoriteActivityBlackList.setUbFavoriteDoubleDelayTime(sUpdateDoubleDelayTime);
        sUpdateSingleDelayTime = jsonRoot.optInt(JSON_KEY_UB_SINGLE_DELAY);
        favoriteActivityBlackList.setUbFavoriteSingleDelayTime(sUpdateSingleDelayTime);
        List<FavoriteActivityBlackList.ListBean> blackList = new ArrayList<>();
        // The list is attached before it is filled, so if a later getJSONObject throws, the
        // entries parsed so far remain.
        favoriteActivityBlackList.setList(blackList);
        final int listLength = listArray.length();
        for (int i = 0; i < listLength; i++) {
            JSONObject itemObject = listArray.getJSONObject(i);
            FavoriteActivityBlackList.ListBean listBean = new FavoriteActivityBlackList.ListBean();
            listBean.setLabel(itemObject.optString(JSON_KEY_LABEL));
            listBean.setPackageName(itemObject.optString(JSON_KEY_PACKAGE_NAME));
            List<FavoriteActivityBlackList.ListBean.ConfigBean> configBeans = new ArrayList<>();
            listBean.setConfig(configBeans);
            blackList.add(listBean);
            // A missing "config" leaves this bean with an empty config list, which blacklists its
            // whole package; the packages after it are still read.
            final JSONArray configArray = itemObject.optJSONArray(JSON_KEY_CONFIG);
            final int length = configArray == null ? 0 : configArray.length();
            for (int j = 0; j < length; j++) {
                JSONObject configObject = configArray.getJSONObject(j);
                String activity = configObject.optString(JSON_KEY_ACTIVITY);

                FavoriteActivityBlackList.ListBean.ConfigBean configBean = new FavoriteActivityBlackList.ListBean.ConfigBean();
                configBean.setActivity(activity);
                configBeans.add(configBean);
            }
        }
    }
}
