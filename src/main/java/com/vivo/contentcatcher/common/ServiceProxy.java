/*
 * Base for a service handler whose subclasses must supply onBind. The other lifecycle hooks have
 * defaults: onCreate and onDestroy do nothing, onStartCommand returns START_NOT_STICKY, and
 * onUnbind returns true.
 */
package com.vivo.contentcatcher.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service代理的基类
 */
public abstract class ServiceProxy {

    protected Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void onCreate(){}

    public void onDestroy(){}

    public int onStartCommand(Intent intent, int flags, int startId){
        return Service.START_NOT_STICKY;
    }

    public abstract IBinder onBind(Intent intent);

    public boolean onUnbind(Intent intent){
        return true;
    }
}
