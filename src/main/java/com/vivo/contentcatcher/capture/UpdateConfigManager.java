/*
 * updateList adds names as a batch, containsItem checks one and removeItem drops one. The backing
 * set is concurrent, so these calls may run on different threads without locking, and a name
 * pushed twice is kept once.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

import com.vivo.contentcatcher.persistent.helper.PersistentConfigHelper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton. Keeps the simple class names of the configs that were pushed and not yet
 * re-read, and serves each config's content: the cached copy when it is newer than the asset.
 */
public class UpdateConfigManager {
    private static final String TAG = "UpdateConfigManager";

    private final Set<String> pendingItems = ConcurrentHashMap.newKeySet();
    private Context context;

    public static UpdateConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns this so a call can be chained on it; only the application context is kept.
     */
    public UpdateConfigManager init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public void updateList(List<String> names) {
        LogUtils.debug(TAG, "[updateList] names=" + names);
        // A null list throws NullPointerException from addAll.
        pendingItems.addAll(names);
    }

    public boolean containsItem(String name) {
        return pendingItems.contains(name);
    }

    public void removeItem(String name) {
        pendingItems.remove(name);
    }

    /**
     * Returns "" before init.
     */
    public String readContent(Class<?> clazz) {
        if (context == null || clazz == null) {
            LogUtils.debug(TAG, "[readContent] not initialized or no class");
            return "";
        }
        // The cache file name is the simple class name plus .json; for example, class Foo reads
        // Foo.json.
        String name = clazz.getSimpleName();
        String asset = PersistentConfigHelper.getContentFromAssets(context, clazz);
        String cached = FileUtils.readCacheFile(context, name + ".json");
        // The cache wins only when its version is strictly greater. Equal versions or a missing
        // cache file return the asset text.
        if (cached != null && PersistentConfigHelper.getConfigVersion(cached, name)
                > PersistentConfigHelper.getConfigVersion(asset, name)) {
            return cached;
        }
        return asset;
    }

    private static class Holder {
        private static final UpdateConfigManager INSTANCE = new UpdateConfigManager();
    }
}
