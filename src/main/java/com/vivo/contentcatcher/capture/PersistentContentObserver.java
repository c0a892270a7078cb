/*
 * Turns a content change whose path is "/updateConfig" into message 1 carrying the URI's query
 * string. The message goes to the same handler the observer dispatches on, and changes on any
 * other path are ignored.
 */
package com.vivo.contentcatcher.capture;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

/*
 * help classes
 */
public class PersistentContentObserver extends ContentObserver {
    private Handler handler;

    public PersistentContentObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        LogUtils.debug("PersistentContentObserver", "[onChange] uri=" + uri);
        // TextUtils.equals handles a null path without throwing.
        if (TextUtils.equals("/updateConfig", uri.getPath())) {
            Message msg = Message.obtain();
            msg.obj = uri.getQuery();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}
