/*
 * Loads one config type's stored content through the shared UpdateConfigManager and hands it to a
 * subclass parser, tracking pending updates by a name. needUpdate asks the manager whether an item
 * with that name is present. updateConfig reads the content for a class, parses it with
 * initConfigInstance inside instanceSafely, then removes the item so that later needUpdate calls
 * return false. Subclasses override initConfigInstance to fill their own data holder.
 */
package com.vivo.contentcatcher.persistent.base;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.UpdateConfigManager;

import org.json.JSONException;

public class BaseConfigUpdater {
    private static final String TAG = "BaseConfigUpdater";

    private final UpdateConfigManager mUpdateConfigManager;
    private Class<?> mFileClazz;

    public BaseConfigUpdater() {
        mUpdateConfigManager = UpdateConfigManager.getInstance();
    }

    public BaseConfigUpdater(Class<?> defaultClazz) {
        mFileClazz = defaultClazz;
        mUpdateConfigManager = UpdateConfigManager.getInstance();
    }

    /**
     * The simple name of the default class is the key for pending-update items, or "Na" when no
     * class was given.
     */
    protected String getName() {
        return (null != mFileClazz ? mFileClazz.getSimpleName() : "Na");
    }

    /**
     * Any exception from the parser is logged and reported with its stack trace instead of being
     * thrown, so the caller continues.
     */
    public void instanceSafely(String content) {
        try {
            initConfigInstance(content);
        } catch (Exception e) {
            LogUtils.error(TAG, "[instanceSafely] Exception=" + e);
            PersistentCatcherReporter.getInstance().reportConfig(getName(),
                    StringUtils.stackTraceToString(e));
        }
    }

    public void markUpdated() {
        markUpdated(getName());
    }

    public void markUpdated(String name) {
        if (null != mUpdateConfigManager) {
            mUpdateConfigManager.removeItem(name);
        }
    }

    public boolean needUpdate() {
        return needUpdate(getName());
    }

    public boolean needUpdate(String name) {
        return (null != mUpdateConfigManager) &&
                mUpdateConfigManager.containsItem(name);
    }

    public void cacheData(){

    }

    public void updateConfig() {
        updateConfig(mFileClazz);
    }

    public void updateConfig(Class<?> clazz) {
        if (null != mUpdateConfigManager) {
            instanceSafely(mUpdateConfigManager.readContent(
                    clazz));
            // Marks the default class's name, not clazz's. It runs even when parsing failed,
            // because instanceSafely does not rethrow.
            markUpdated(getName());
        }
    }

    protected void initConfigInstance(String content) throws JSONException {

    }
}
