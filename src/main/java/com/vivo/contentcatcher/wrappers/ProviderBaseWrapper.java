/*
 * Makes a ContentProvider subclass a thin shell that forwards its calls to a ProviderProxy, which
 * ProxyManager loads under getRepresentedClassName. If the dex is ready, onCreate loads the proxy
 * into mBase at once. Otherwise it registers a bridge listener that loads it later, and in either
 * case it returns true. Every data method checks mBase first. While mBase is null, delete and
 * update return 0, getType, insert and query return null, and openFile and call fall back to the
 * ContentProvider defaults.
 */
package com.vivo.contentcatcher.wrappers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.vivo.contentcatcher.ProxyManager;
import com.vivo.contentcatcher.common.plugin.IProxy;
import com.vivo.contentcatcher.common.proxy.ProviderProxy;
import com.vivo.contentcatcher.capture.CatcherLog;

import java.io.FileNotFoundException;

public abstract class ProviderBaseWrapper extends ContentProvider implements IProxy {

    private static final String TAG = "ProviderBaseWrapper";
    /**
     * Set only by processRepresentedClass once a ProviderProxy is loaded. Null means the provider
     * is not yet backed, so each method uses its fallback.
     */
    private ProviderProxy mBase;

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        if(extras != null) {
            // Sets the loader used when the extras are unparcelled, so classes known to this
            // provider's class loader can be read from them.
            extras.setClassLoader(getClass().getClassLoader());
        }
        if(mBase != null) {
            try {
                return mBase.call(method, arg, extras);
            } catch(Exception e) {
                CatcherLog.info(TAG, "[call] error : " + e);
            }
        } else {
            ProxyManager manager = ProxyManager.getInstance(getContext());
            // Before the proxy exists, the call is replayed once the bridge is ready, but that
            // result is discarded and this invocation returns super.call's result. The replay runs
            // only if mBase is non-null at that moment, for example after the onCreate listener
            // has loaded the proxy.
            manager.addBridgeActionListener(new ProxyManager.BridgeActionListener() {
                @Override
                public void onBridgeReady() {
                    if (mBase != null) {
                        mBase.call(method, arg, extras);
                    }
                }
            });
        }

        return super.call(method, arg, extras);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if(mBase != null) {
            return mBase.delete(uri, selection, selectionArgs);
        } else {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        if(mBase != null) {
            return mBase.getType(uri);
        } else {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(mBase != null) {
            return mBase.insert(uri, values);
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        CatcherLog.info(TAG, "[onCreate]");
        ProxyManager manager = ProxyManager.getInstance(getContext());
        if (manager.isDexReady()) {
            processRepresentedClass();
        } else {
            manager.addBridgeActionListener(new ProxyManager.BridgeActionListener() {
                @Override
                public void onBridgeReady() {
                    processRepresentedClass();
                }
            });
        }
        // Returns true even when the proxy is not loaded yet, so the system treats the provider as
        // created. Requests that arrive before loading get the fallback results.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mBase != null) {
            return mBase.openFile(uri, mode);
        } else {
            return super.openFile(uri, mode);
        }
    }

    @Override
    public void processRepresentedClass() {
        ProxyManager manager = ProxyManager.getInstance(getContext());
        if (manager.isDexReady()) {
            Object obj = manager.loadProxy(getRepresentedClassName());
            if (obj instanceof ProviderProxy) {
                // Any object that is not a ProviderProxy leaves mBase unchanged, so the fallbacks
                // stay in effect.
                mBase = (ProviderProxy) obj;
                mBase.setContext(getContext());
                mBase.onCreate();
            }
        } else {
            CatcherLog.trace(TAG, "[processRepresentedClass] dex is not ready! " + getRepresentedClassName());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (mBase != null) {
            return mBase.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mBase != null) {
            return mBase.update(uri, values, selection, selectionArgs);
        } else {
            return 0;
        }
    }
}
