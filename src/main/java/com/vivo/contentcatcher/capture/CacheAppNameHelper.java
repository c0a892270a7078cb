/*
 * Fills PackageUtils.appNameCache with app labels for the current default locale, read from the
 * label-cache content provider. loadLabelCache and loadLabelCacheDelayed post the work to the
 * heavy worker thread, where the query runs. The whole cache is replaced only when the query
 * returns at least one row. An empty result schedules one more attempt after RETRY_DELAY_MS, and
 * that attempt passes allowRetry false, so there is at most one retry.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CacheAppNameHelper {
    public static final Uri LABEL_CACHE_URI = Uri.parse("content://com.vivo.settings.labelCache/");
    public static final Long DEFAULT_DELAY_MS = 2000L;
    private static final Long RETRY_DELAY_MS = 5000L;

    public static void loadLabelCache(final Context context) {
        loadLabelCacheDelayed(context, 0L);
    }

    public static void loadLabelCacheDelayed(final Context context, long delayMs) {
        WorkerThreads.getInstance().postToHeavyDelayed(new Runnable() {
            @Override
            public void run() {
                applyLabelCache(context, /* allowRetry = */ true);
            }
        }, delayMs);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static Map<String, String> queryLabelMap(Context context) {
        Map<String, String> labelCache = null;
        Cursor cr = null;
        ContentProviderClient providerClient = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // An unstable client means a crash of the provider process comes back as an exception,
            // which is caught below. A null client means no provider answers the URI, and the
            // method returns null.
            providerClient = resolver.acquireUnstableContentProviderClient(LABEL_CACHE_URI);
            if (providerClient != null) {
                // The map exists before the query runs, so a query that throws still returns an
                // empty or partly filled map, not null.
                labelCache = new HashMap<>();
                Bundle queryBundle = new Bundle();
                // The selection is the unquoted default locale string, e.g. locale=en_US. This
                // Bundle-based query needs API 26, hence the TargetApi annotation.
                queryBundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                        "locale=" + Locale.getDefault());
                cr = providerClient.query(LABEL_CACHE_URI, null, queryBundle, null);
                if (cr != null && cr.moveToFirst()) {
                    int pkgIndex = cr.getColumnIndex("pkg_name");
                    int labelIndex = cr.getColumnIndex("label");
                    do {
                        // When pkg_name repeats, the label from the later row wins.
                        labelCache.put(cr.getString(pkgIndex), cr.getString(labelIndex));
                    } while (cr.moveToNext());
                }
            }
        } catch (Throwable e) {
            LogUtils.error("CacheAppNameHelper", "[getLabelCache] error:" + e);
        } finally {
            IoUtils.closeQuietly(cr);
            IoUtils.closeQuietly(providerClient);
        }
        return labelCache;
    }

    private static void applyLabelCache(Context context, boolean allowRetry) {
        Map<String, String> labelCache = queryLabelMap(context);
        // Null means there is no provider, or a failure happened before the map was made; no retry
        // is scheduled in that case.
        if (labelCache == null) {
            return;
        }
        if (labelCache.size() > 0) {
            PackageUtils.appNameCache.clear();
            PackageUtils.appNameCache.putAll(labelCache);
        } else if (allowRetry) {
            scheduleRetry(context);
        }
    }

    private static void scheduleRetry(final Context context) {
        WorkerThreads.getInstance().postToHeavyDelayed(new Runnable() {
            @Override
            public void run() {
                applyLabelCache(context, /* allowRetry = */ false);
            }
        }, RETRY_DELAY_MS);
    }
}
