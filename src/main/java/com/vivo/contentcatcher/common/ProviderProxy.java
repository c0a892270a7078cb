/*
 * Abstract base mirroring the ContentProvider operations (insert, query, update, delete, type
 * lookup, file open and call). A holder supplies the Context through setContext, and mContext
 * stays null until then. Every operation here is abstract, so each subclass must implement all of
 * them.
 */
package com.vivo.contentcatcher.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

/**
 * Provider代理的基类
 */
public abstract class ProviderProxy {

    protected Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public abstract Uri insert(Uri uri, ContentValues values);

    public abstract boolean onCreate();

    public abstract Cursor query(Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder);

    public abstract int update(Uri uri, ContentValues values, String selection,
                               String[] selectionArgs);

    public abstract int delete(Uri uri, String selection, String[] selectionArgs);

    public abstract String getType(Uri uri);

    public abstract ParcelFileDescriptor openFile(Uri uri, String mode);

    public abstract Bundle call(String method, String arg, Bundle extras);
}
