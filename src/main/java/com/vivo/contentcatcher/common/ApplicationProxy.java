/*
 * Base for an object that receives an application Context through setContext and must implement
 * onCreate.
 */
package com.vivo.contentcatcher.common;

import android.content.Context;

/**
 * Application代理的基类
 */
public abstract class ApplicationProxy {

    protected Context mContext; //原始applicaton的上下文

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public abstract void onCreate();
}
