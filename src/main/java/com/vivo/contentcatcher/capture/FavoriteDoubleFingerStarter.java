/*
 * Builds start, point, motion and cancel intents aimed at the com.vivo.favorite package, and
 * forwards returning ones to the bridge under code 1. Each coordinate is stored under two key
 * spellings, pointX1 and point1X, with the same value. onResult sends cancels immediately. Other
 * codes must pass a filter keyed on the current foreground component, and are then posted from the
 * main thread only if the gesture handler is still active.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.vivo.contentcatcher.common.bridge.BridgePoster;

public class FavoriteDoubleFingerStarter implements IntentResultCallback {
    private Context context;
    private ProxyBridgeManager host;
    /**
     * Created on the first non-cancel result and kept for later calls.
     */
    private FavoriteDoubleFingerFilterManager filter;

    public FavoriteDoubleFingerStarter(ProxyBridgeManager manager) {
        host = manager;
        context = host.getContext();
    }


    public static Intent buildDoubleFingerIntent(PointF pointFrom, PointF pointTo) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("pointX1", (int) pointFrom.x);
        intent.putExtra("pointY1", (int) pointFrom.y);
        intent.putExtra("pointX2", (int) pointTo.x);
        intent.putExtra("pointY2", (int) pointTo.y);
        intent.putExtra("point1X", (int) pointFrom.x);
        intent.putExtra("point1Y", (int) pointFrom.y);
        intent.putExtra("point2X", (int) pointTo.x);
        intent.putExtra("point2Y", (int) pointTo.y);
        intent.putExtra("intentAction", 1);
        return intent;
    }

    /**
     * Carries only the event time and a cancel flag, with no points, because a cancel needs no
     * position.
     */
    public static Intent buildCancelIntent(long eventTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("event_time", eventTime);
        intent.putExtra("cancel_event", true);
        intent.putExtra("intentAction", 6);
        return intent;
    }

    /**
     * The supportMotion flag and the event time separate this from the plain point intent. Both
     * use the same coordinate keys.
     */
    public static Intent buildMotionIntent(long eventTime, PointF point1, PointF point2) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("event_time", eventTime);
        intent.putExtra("supportMotion", true);
        intent.putExtra("pointX1", (int) point1.x);
        intent.putExtra("pointY1", (int) point1.y);
        intent.putExtra("pointX2", (int) point2.x);
        intent.putExtra("pointY2", (int) point2.y);
        intent.putExtra("point1X", (int) point1.x);
        intent.putExtra("point1Y", (int) point1.y);
        intent.putExtra("point2X", (int) point2.x);
        intent.putExtra("point2Y", (int) point2.y);
        intent.putExtra("intentAction", 4);
        return intent;
    }

    /**
     * Uses intentAction 2, where the double-finger start intent uses 1.
     */
    public static Intent buildPointIntent(PointF pointFrom, PointF pointTo) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("pointX1", (int) pointFrom.x);
        intent.putExtra("pointY1", (int) pointFrom.y);
        intent.putExtra("pointX2", (int) pointTo.x);
        intent.putExtra("pointY2", (int) pointTo.y);
        intent.putExtra("point1X", (int) pointFrom.x);
        intent.putExtra("point1Y", (int) pointFrom.y);
        intent.putExtra("point2X", (int) pointTo.x);
        intent.putExtra("point2Y", (int) pointTo.y);
        intent.putExtra("intentAction", 2);
        return intent;
    }

    private void dispatchStartIntent(final BooleanToggle toggle, final Intent intent, final int type) {
        WorkerThreads.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // The toggle passed to onResult must be a DoubleFingerGestureHandler, or this cast
                // throws on the main thread.
                DoubleFingerGestureHandler handler = (DoubleFingerGestureHandler) toggle;
                if (!handler.isActive()) {
                    return;
                }
                // The intentAction code is passed through ResultCodeMapper to pick the bridge
                // sub-code, and the intent is posted unchanged with no component set.
                BridgePoster poster = new BridgePoster(1, ResultCodeMapper.mapCode(type));
                poster.setIntent(intent);
                host.postMessage(poster);
                // Marks a favorite request as pending only after the message has been handed to
                // the bridge.
                handler.setFavoritePending(true);
            }
        });
    }

    @Override
    public void onResult(BooleanToggle toggle, Intent intent) {
        int type = intent.getIntExtra("intentAction", -1);
        LogUtils.debug("StarterFavoriteDoubleFinger", "[startCategory] intent is " + intent + ", type is " + type);
        if (type == 6) {
            // Cancel skips the filter but, unlike the start path, still attaches the intent so its
            // event_time and cancel_event extras reach the bridge.
            BridgePoster poster = new BridgePoster(1, 9);
            poster.setIntent(intent);
            host.postMessage(poster);
            return;
        }
        // The filter is asked about the component currently in the foreground, not the one under
        // the fingers.
        ComponentName componentName = PackageUtils.getCurComponentName(context);
        if (filter == null) {
            filter = new FavoriteDoubleFingerFilterManager(context);
        }
        if (filter.isAllowed(componentName, intent)) {
            dispatchStartIntent(toggle, intent, type);
        }
    }
}
