/*
 * Decides whether an activity is a listed game page, using a package-keyed map built from the
 * shared EvveVelGameComponentBlackList instance. initConfigInstance parses the JSON into that
 * instance. isGameComponent refreshes the instance when the base updater says so, moves its
 * package entries into the static cache, empties the instance's list and then looks the component
 * up. The cache is shared by all callers and is cleared only after an update. Each match is
 * reported through VCodeReporter before it is returned.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.contentcatcher.capture.PackageUtils;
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

/**
 * Parses the game component blacklist: a listed package without widgets is a game on every page,
 * otherwise only its named activities are. Beans are cached by packageName.hashCode().
 */
public class EvveVelGameComponentBlackListParser extends BaseConfigUpdater {

    /**
     * Keyed by the package name's hashCode rather than the name itself, and shared across threads,
     * hence the concurrent map.
     */
    private static ConcurrentHashMap<Integer, PackageConfigBean> sGameComponentBlackListCache =
            new ConcurrentHashMap<>();

    public EvveVelGameComponentBlackListParser(Class<?> cls) {
        super(cls);
    }

    private static EvveVelGameComponentBlackListParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return true when the component is a listed game page (the filters then block it)
     */
    public static boolean isGameComponent(Context context, ComponentName componentName) {
        // After an update the cache is cleared so the block below rebuilds it from the newly
        // parsed instance.
        if (getInstance().needUpdate()) {
            getInstance().updateConfig();
            sGameComponentBlackListCache.clear();
        }
        if (sGameComponentBlackListCache.isEmpty()) {
            CopyOnWriteArrayList<PackageConfigBean> list = EvveVelGameComponentBlackList.instance.getPackageConfig();
            // The instance list is empty when nothing has parsed yet or after an earlier rebuild
            // emptied it, so another parse is tried before building.
            if (list.isEmpty()) {
                getInstance().updateConfig();
                list = EvveVelGameComponentBlackList.instance.getPackageConfig();
            }
            for (PackageConfigBean bean : list) {
                sGameComponentBlackListCache.put(bean.getPackageName().hashCode(), bean);
            }
            // Empties the instance's package list once its beans are in the cache, leaving the
            // cache as their only holder; the instance keeps its version and note for reporting.
            list.clear();
        }

        // A null component becomes empty names, so it is looked up under the empty package name
        // instead of throwing.
        String packageName = componentName != null ? componentName.getPackageName() : "";
        String className = componentName != null ? componentName.getClassName() : "";
        PackageConfigBean bean = sGameComponentBlackListCache.get(packageName.hashCode());
        if (bean == null) {
            return false;
        }
        String note = bean.getLabel();
        // For a bean with widgets A and B, class A is a game page with A's note and class C is
        // not. A bean with no widgets matches every class and keeps the package label as its note.
        boolean isGame = bean.getWidget() == null || bean.getWidget().isEmpty();
        if (!isGame) {
            for (PackageConfigBean.WidgetBean widget : bean.getWidget()) {
                if (className.equals(widget.getActivityName())) {
                    isGame = true;
                    note = widget.getNote();
                    break;
                }
            }
        }
        if (isGame) {
            // Reports the list's note and version, the component, the app's version code and the
            // matched note; nothing is reported when isGame is false.
            VCodeReporter.getInstance().reportConfig("1",
                    EvveVelGameComponentBlackList.class.getSimpleName(), EvveVelGameComponentBlackList.instance.getNote(),
                    String.valueOf(EvveVelGameComponentBlackList.instance.getVersion()), packageName, className,
                    String.valueOf(PackageUtils.getVersionCode(context, packageName)), note);
        }
        return isGame;
    }

    @Override
    protected void initConfigInstance(String config) throws JSONException {
        JSONObject object = new JSONObject(config);
        // getJSONArray throws JSONException when packageConfig is missing or not an array, and the
        // declared throws passes it to the caller.
        JSONArray packageConfigs = object.getJSONArray("packageConfig");
        CopyOnWriteArrayList<PackageConfigBean> packageConfig = new CopyOnWriteArrayList<>();
        for (int i = 0; i < packageConfigs.length(); i++) {
            JSONObject packageObject = packageConfigs.getJSONObject(i);
            PackageConfigBean bean = new PackageConfigBean();
            bean.setPackageName(packageObject.optString("packageName"));
            bean.setLabel(packageObject.optString("label"));
            // optJSONArray returns null when widget is absent, leaving the bean's widget null,
            // which isGameComponent reads as covering the whole package.
            JSONArray widgetArray = packageObject.optJSONArray("widget");
            if (widgetArray != null) {
                List<PackageConfigBean.WidgetBean> widgets = new ArrayList<>();
                for (int j = 0; j < widgetArray.length(); j++) {
                    JSONObject widgetObject = widgetArray.getJSONObject(j);
                    PackageConfigBean.WidgetBean widget = new PackageConfigBean.WidgetBean();
                    widget.setActivityName(widgetObject.optString("activityName"));
                    widget.setNote(widgetObject.optString("note"));
                    widgets.add(widget);
                }
                bean.setWidget(widgets);
            }
            packageConfig.add(bean);
        }
        // Set only once the whole list parsed, so a malformed list keeps the previous one.
        EvveVelGameComponentBlackList instance = EvveVelGameComponentBlackList.instance;
        instance.setVersion(object.optInt("version"));
        instance.setNote(object.optString("note"));
        instance.setPackageConfig(packageConfig);
    }

    private static class InstanceHolder {
        private static final EvveVelGameComponentBlackListParser instance =
                new EvveVelGameComponentBlackListParser(EvveVelGameComponentBlackList.class);
    }
}
