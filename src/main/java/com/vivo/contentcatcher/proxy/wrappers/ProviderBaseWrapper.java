/*
 * A ContentProvider that forwards every operation to a ProviderProxy, which ProxyManager creates
 * from the subclass's getRepresentedClassName. onCreate builds the proxy at once when the dex is
 * ready, or else registers a bridge listener to build it later. Either way it reports success.
 * Until mBase is set, query, getType and insert return null, delete and update return 0, and call
 * and openFile fall back to the ContentProvider defaults.
 */
package com.vivo.contentcatcher.proxy.wrappers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.vivo.contentcatcher.common.IProxy;
import com.vivo.contentcatcher.common.ProviderProxy;
import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.Log;

import java.io.FileNotFoundException;

public abstract class ProviderBaseWrapper extends ContentProvider implements IProxy {
    private static final String TAG = "ProviderBaseWrapper";
    private ProviderProxy mBase;

    @Override
    public boolean onCreate() {
        Log.d(TAG, "[onCreate]");
        ProxyManager proxyManager = ProxyManager.getInstance(getContext());
        if (proxyManager.isDexReady()) {
            processRepresentedClass();
        } else {
            proxyManager.addBridgeAction(new ProxyManager.BridgeActionListener() {
                @Override
                public void onBridgeActionEnd() {
                    processRepresentedClass();
                }
            });
        }
        // true is returned even when the proxy is deferred. The provider is then published, and
        // its operations give the fallback results until the listener has run.
        return true;
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager proxyManager = ProxyManager.getInstance(getContext());
        if (proxyManager.isDexReady()) {
            Object object = proxyManager.createRepresentedObject(getRepresentedClassName());
            // If the created object is not a ProviderProxy, mBase stays null and every operation
            // keeps using the fallbacks.
            if (object instanceof ProviderProxy) {
                mBase = (ProviderProxy) object;
                mBase.setContext(getContext());
                mBase.onCreate();
            }
        } else {
            Log.w(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
            proxyManager.dumpProxyInfo();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mBase != null) {
            return mBase.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        if (mBase != null) {
            return mBase.getType(uri);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mBase != null) {
            return mBase.insert(uri, values);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mBase != null) {
            return mBase.delete(uri, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mBase != null) {
            return mBase.update(uri, values, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (extras != null) {
            // Extras that arrive over binder are unparcelled with this class's loader, so custom
            // Parcelable values in the bundle can be resolved.
            extras.setClassLoader(getClass().getClassLoader());
        }
        if (mBase != null) {
            // Any exception from the proxy's call is logged, and the request then falls through to
            // super.call instead of reaching the caller.
            try {
                return mBase.call(method, arg, extras);
            } catch (Exception e) {
                Log.d(TAG, "[call] error : " + e);
            }
        }
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mBase != null) {
            return mBase.openFile(uri, mode);
        }
        // ContentProvider's default openFile throws FileNotFoundException, so callers get that
        // exception when there is no proxy.
        return super.openFile(uri, mode);
    }

}
