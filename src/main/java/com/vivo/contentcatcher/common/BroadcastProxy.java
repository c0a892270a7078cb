/*
 * Base for a broadcast handler: a holder stores a Context through setContext, and subclasses
 * implement onReceive, which also gets its own Context.
 */
package com.vivo.contentcatcher.common;

import android.content.Context;
import android.content.Intent;

/**
 * 广播接收者代理的基类
 */
public abstract class BroadcastProxy {

    protected Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public abstract void onReceive(Context context, Intent intent);
}
