/*
 * Process-wide registry that maps an int type to a GrabWebViewCallback and exposes one Messenger
 * on the main looper. Other parties send messages through getBinder, and each incoming message is
 * fanned out to every registered callback. Callbacks are added through addHandler or getHandler
 * and all released by releaseResources. Only type 8 can be created on demand.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import com.vivo.contentcatcher.remote.core.base.IGrabWebView;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplWebJvInput;

public class MessengerWrapper {
    private static final Long PING_INTERVAL_MS = 2000L;
    private Handler handler;
    private Messenger messenger;
    /**
     * Keyed by type. Only the first callback stored for a type is kept.
     */
    private SparseArray<GrabWebViewCallback> handlers;

    private GrabWebViewCallback createHandler(int type, IGrabWebView webView) {
        GrabWebViewCallback handler;
        if (hasHandler(type)) {
            handler = getHandlerByType(type);
        } else {
            if (type == 8) {
                // For type 8 the web view must be a GrabImplWebJvInput, because its activity is
                // read directly from that class.
                Activity activity = ((GrabImplWebJvInput)webView).mActivity;
                handler = new JoviMessengerHandler(activity, webView);
            } else {
                handler = null;
            }
        }
        return handler;
    }

    /**
     * The holder class defers building the singleton until the first getInstance call, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static MessengerWrapper INSTANCE = new MessengerWrapper();
    }
    public static MessengerWrapper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public GrabWebViewCallback getHandler(int type, IGrabWebView webView) {
        // Passing null makes addHandler reuse the callback already stored for the type, or create
        // one.
        return addHandler(null, type, webView);
    }

    public GrabWebViewCallback addHandler(GrabWebViewCallback handler, int type, IGrabWebView webView) {
        if (handler == null) {
            LogUtils.debug("MessengerWrapper", "[addMessageHandlerForType] handler is need create");
            handler = createHandler(type, webView);
        }
        // The web view is rebound even when an existing callback is reused, so the latest caller's
        // view replaces the earlier one.
        handler.setWebView(webView);
        // If the type is already registered, the passed callback still gets the web view and is
        // returned, but it does not replace the stored one.
        if (handlers.indexOfKey(type) < 0) {
            handlers.append(type, handler);
            LogUtils.debug("MessengerWrapper", "[addMessageHandlerForType] add");
        }
        return handler;
    }

    public boolean hasHandler(int type) {
        return handlers.get(type) != null;
    }

    public GrabWebViewCallback getHandlerByType(int type) {
        return handlers.get(type);
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    public void releaseResources() {
        LogUtils.debug("MessengerWrapper", "[releaseResource] start");
        // Clears every pending message, including a queued 100, before each callback is released
        // and the map is emptied.
        handler.removeCallbacksAndMessages(null);
        int remain = handlers.size();
        for (int i = 0; i < remain; i++) {
            GrabWebViewCallback h = handlers.valueAt(i);
            h.release();
        }
        handlers.clear();
    }

    private MessengerWrapper() {
        LogUtils.debug("MessengerWrapper", "[MessengerWrapper] init");
        handlers = new SparseArray<>();
        handler = new MessengerHandler(Looper.getMainLooper());
        messenger = new Messenger(handler);
    }

    private class MessengerHandler extends Handler {
        public MessengerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.debug("MessengerWrapper", "[handleMessage] start, msg=" + msg + ",handler size="+handlers.size());
            int size = handlers.size();
            for (int i = 0; i < size; i++) {
                GrabWebViewCallback h = handlers.valueAt(i);
                // Code 100 releases each callback and re-queues itself after PING_INTERVAL_MS
                // (2000 ms). Because removeMessages runs first on every pass, only one delayed 100
                // is left pending. With no callbacks registered, the loop never runs and the cycle
                // stops.
                if (msg.what == 100) {
                    h.release();
                    this.removeMessages(100);
                    this.sendEmptyMessageDelayed(100, PING_INTERVAL_MS);
                } else {
                    h.handleMessage(msg);
                }
            }
        }
    }
}
