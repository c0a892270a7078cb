/*
 * Wraps each BridgePoster in a Bundle under KEY_POSTER and calls METHOD_POST_MESSAGE on
 * TRAFFIC_BUS_URI. TrafficBusProxy.call reads the poster back with the same method name and key,
 * so these constants must match on both sides. Sending is fire-and-forget: no result reaches the
 * caller.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.vivo.contentcatcher.common.bridge.BridgePoster;

/**
 * The persistent side's bridge to the main side: each poster is handed to the traffic bus
 * provider, which runs in the main process, by ContentResolver.call.
 */
public class ProxyBridgeManager {

    private static final String TAG = "ProxyBridgeManager";

    public static final Uri TRAFFIC_BUS_URI = Uri.parse("content://vivo.content.catcher.traffic.bus");
    public static final String METHOD_POST_MESSAGE = "postMessage";
    public static final String KEY_POSTER = "poster";

    private final Context context;

    public ProxyBridgeManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Callers post from the main thread, so the call, a binder round trip into another process,
     * runs on the heavy worker thread. A failure is logged and the poster is dropped.
     */
    public void postMessage(final BridgePoster poster) {
        // A null poster is dropped before any thread hop.
        if (poster == null) {
            return;
        }
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle extras = new Bundle();
                    // putParcelable requires the poster to be Parcelable, which lets it cross the
                    // process boundary inside the Bundle.
                    extras.putParcelable(KEY_POSTER, poster);
                    context.getContentResolver().call(TRAFFIC_BUS_URI, METHOD_POST_MESSAGE, null, extras);
                } catch (Throwable t) {
                    // Catching Throwable keeps a missing provider or a dead process from crashing
                    // the heavy worker thread.
                    LogUtils.error(TAG, "[postMessage] failed, poster is " + poster + ", " + t);
                }
            }
        });
    }
}
