/*
 * Its onCreate only writes an info log under the ContentCatcher-AppFeature tag and starts nothing
 * else.
 */
package com.vivo.contentcatcher.jargenerate;

import android.util.Log;

import com.vivo.contentcatcher.common.ApplicationProxy;

/**
 * The subject side of CatcherApplication: starts what the app needs at start.
 */
public class AppFeature extends ApplicationProxy {
    private static final String TAG = "ContentCatcher-AppFeature";

    @Override
    public void onCreate() {
        Log.i(TAG, "[onCreate]");
    }
}
