/*
 * Decides whether a page may pass the game keyword check, and parses that whitelist's JSON.
 * initConfigInstance turns the config text into ListBean entries on the shared
 * EvveVelGameKeyWordWhiteList.instance. isAllowPage first refreshes through the base updater when
 * needed, then copies the entries into a static map keyed by package name hash and answers from
 * that map. A listed package with no config entries is allowed for every class; otherwise only an
 * exact activity name match is allowed, and every allowed page is reported.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;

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

/**
 * Parses the game keyword whitelist: pages let through although their class names carry a game
 * engine keyword. A listed package without page configs lets all its pages through.
 */
public class EvveVelGameKeyWordWhiteListParser extends BaseConfigUpdater {

    /**
     * isAllowPage fills this lazily from the instance's list and clears it whenever a new config
     * is loaded; a second entry whose package name has the same hash replaces the first.
     */
    private static ConcurrentHashMap<Integer, ListBean> sGameKeyWordWhiteListCache = new ConcurrentHashMap<>();

    public EvveVelGameKeyWordWhiteListParser(Class<?> cls) {
        super(cls);
    }

    /**
     * Lazy holder: the parser is created on the first call, and class initialisation makes that
     * happen only once across threads.
     */
    private static EvveVelGameKeyWordWhiteListParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return true when the page is listed; unlisted pages get false without a report
     */
    public static boolean isAllowPage(Context context, ComponentName componentName) {
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sGameKeyWordWhiteListCache.clear();
        }
        // The cache is empty on first use and after a refresh; if the list is still empty,
        // updateConfig runs once more before the map is filled.
        if (sGameKeyWordWhiteListCache.isEmpty()) {
            List<ListBean> list = EvveVelGameKeyWordWhiteList.instance.getList();
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = EvveVelGameKeyWordWhiteList.instance.getList();
            }
            for (ListBean bean : list) {
                sGameKeyWordWhiteListCache.put(bean.getPackageName().hashCode(), bean);
            }
            // The list returned by getList is cleared once it has been copied, leaving the map as
            // the copy used for lookups.
            list.clear();
        }

        // A null componentName is looked up with empty package and class names instead of
        // throwing.
        String packageName = componentName != null ? componentName.getPackageName() : "";
        String className = componentName != null ? componentName.getClassName() : "";
        ListBean listBean = sGameKeyWordWhiteListCache.get(packageName.hashCode());
        if (listBean == null) {
            return false;
        }
        String note = listBean.getLabel();
        // Example: for an entry with config [B], class B is allowed and B's notes are reported,
        // while class C gets false; with config null or empty, any class of the package passes and
        // the note stays the label.
        boolean allowed = listBean.getConfig() == null || listBean.getConfig().isEmpty();
        if (!allowed) {
            for (ListBean.ConfigBean configBean : listBean.getConfig()) {
                if (className.equals(configBean.getActivityName())) {
                    allowed = true;
                    note = configBean.getNotes();
                    break;
                }
            }
        }
        if (allowed) {
            VCodeReporter.getInstance().reportConfig("1",
                    EvveVelGameKeyWordWhiteList.class.getSimpleName(), EvveVelGameKeyWordWhiteList.instance.getNote(),
                    String.valueOf(EvveVelGameKeyWordWhiteList.instance.getVersion()), packageName, className,
                    String.valueOf(PackageUtils.getVersionCode(context, packageName)), note);
        }
        return allowed;
    }

    @Override
    protected void initConfigInstance(String config) throws JSONException {
        JSONObject object = new JSONObject(config);
        // getJSONArray throws JSONException when "list" is missing, and getJSONObject throws when
        // an entry is not an object; missing strings fall back to "" and a missing version to 0.
        JSONArray list = object.getJSONArray("list");
        List<ListBean> listBeans = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject listObject = list.getJSONObject(i);
            ListBean listBean = new ListBean();
            listBean.setLabel(listObject.optString("label"));
            listBean.setPackageName(listObject.optString("packageName"));
            JSONArray configArray = listObject.optJSONArray("config");
            // Without a "config" array the entry's config stays null, which isAllowPage reads as
            // allowing the whole package.
            if (configArray != null) {
                List<ListBean.ConfigBean> configBeans = new ArrayList<>();
                for (int j = 0; j < configArray.length(); j++) {
                    JSONObject configObject = configArray.getJSONObject(j);
                    ListBean.ConfigBean configBean = new ListBean.ConfigBean();
                    configBean.setActivityName(configObject.optString("activityName"));
                    configBean.setNotes(configObject.optString("note"));
                    configBeans.add(configBean);
                }
                listBean.setConfig(configBeans);
            }
            listBeans.add(listBean);
        }
        // Set only once the whole list parsed, so a malformed list keeps the previous one.
        EvveVelGameKeyWordWhiteList instance = EvveVelGameKeyWordWhiteList.instance;
        instance.setVersion(object.optInt("version"));
        instance.setNote(object.optString("note"));
        instance.setList(listBeans);
    }

    private static class InstanceHolder {
        private static final EvveVelGameKeyWordWhiteListParser instance =
                new EvveVelGameKeyWordWhiteListParser(EvveVelGameKeyWordWhiteList.class);
    }
}
