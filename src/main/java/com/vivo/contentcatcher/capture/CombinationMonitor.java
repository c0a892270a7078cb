/*
 * Wires one input monitor to both gesture handlers and owns the starters their intents go to.
 * initialize gives both handlers the application context at once. On the heavy worker thread it
 * then checks installation and two-finger support, and only then registers the handlers and the
 * input monitor, so touches reach the handlers only when the combination conditions hold.
 * dispatchIntent lazily creates one starter per type and hands it the intent together with the
 * calling handler as toggle.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.vivo.contentcatcher.common.observer.input.InputMonitorCallBackWrapper;
import com.vivo.contentcatcher.common.observer.input.InputMonitorManager;

/**
 * Combination mode: both companions handle two fingers themselves, so one input monitor feeds the
 * single- and two-finger handlers, and their intents go to the starters made by StarterFactory.
 */
public class CombinationMonitor implements ComponentLifecycle {
    private final ProxyBridgeManager bridge;
    private final SingleFingerGestureHandler singleFinger;
    private final DoubleFingerGestureHandler doubleFinger;
    // One starter per type, so each keeps its filter chain between presses.
    private final SparseArray<IntentResultCallback> starters = new SparseArray<>();

    private final InputMonitorCallBackWrapper inputCallback = new InputMonitorCallBackWrapper() {
        @Override
        public boolean onKeyEvent(InputEvent event) {
            // Each MotionEvent goes to the single-finger handler and then the double-finger
            // handler; other input events are ignored, and the method always returns false.
            if (event instanceof MotionEvent) {
                singleFinger.onTouchEvent((MotionEvent) event);
                doubleFinger.onTouchEvent((MotionEvent) event);
            }
            return false;
        }

        @Override
        public void onUnregisterInputMonitor() {
            // When the monitor is unregistered, both handlers end any press in progress, which
            // sends the cancel intents for whatever they started.
            singleFinger.reset();
            doubleFinger.reset();
        }
    };

    public CombinationMonitor(ProxyBridgeManager bridge) {
        this.bridge = bridge;
        singleFinger = new SingleFingerGestureHandler(this);
        doubleFinger = new DoubleFingerGestureHandler(this);
    }

    /**
     * type: 1 favorite two fingers, 2 EvveVel single finger, 3 EvveVel two fingers.
     */
    public void dispatchIntent(int type, Intent intent, BooleanToggle toggle) {
        IntentResultCallback callback;
        // Lookup and creation are synchronized, so two threads asking for the same type share one
        // starter.
        synchronized (starters) {
            callback = starters.get(type);
            if (callback == null) {
                callback = StarterFactory.create(type, bridge);
                starters.put(type, callback);
            }
        }
        // A null from StarterFactory drops the intent; because get then returns null again,
        // creation is retried on the next dispatch of that type.
        if (callback != null) {
            callback.onResult(toggle, intent);
        }
    }

    @Override
    public void initialize(Context context) {
        final Context appContext = context.getApplicationContext();
        singleFinger.init(appContext);
        doubleFinger.init(appContext);
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                if (EvveVelIntentHelper.isEvveVelUninstalled(appContext)) {
                    LogUtils.debug("CombinationMonitor", "[initialize] evveVel unInstalled");
                    return;
                }
                // The opposite of the EvveVelInputFeature and DoubleFingerTrigger conditions:
                // EvveVel handles two fingers and Favorite is absent or handles them too.
                boolean favoriteInstalled = FavoriteHelper.isFavoriteInstalled(appContext);
                // E.g. EvveVel supports two fingers and Favorite is not installed: the handlers
                // get install mode false, so the double-finger hold always takes the EvveVel path.
                if (CombinationHelper.isEvveVelSupportDoubleFinger(appContext)
                        && (!favoriteInstalled || CombinationHelper.isFavoriteSupportDoubleFinger(appContext))) {
                    singleFinger.setInstallMode(favoriteInstalled);
                    doubleFinger.setInstallMode(favoriteInstalled);
                    EvveVelMonitorManager.addHandler(singleFinger);
                    EvveVelMonitorManager.addHandler(doubleFinger);
                    InputMonitorManager.getInstance().addMonitor(inputCallback);
                    LogUtils.debug("CombinationMonitor", "[initialize] add Input Monitor!");
                }
            }
        });
    }

    @Override
    public void release() {
        // Only the input monitor is removed; the handlers stay added to EvveVelMonitorManager.
        InputMonitorManager.getInstance().removeMonitor(inputCallback);
    }
}
