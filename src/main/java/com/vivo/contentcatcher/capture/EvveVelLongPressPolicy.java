/*
 * Detects a long press from raw touch events. Once the press has lasted the configured timeout, it
 * asks the dispatcher to post a trigger intent that carries the press point. onTouchEvent arms a
 * delayed runnable on FingerPressWorker at ACTION_DOWN, and disarms it on up, cancel, a second
 * finger, or movement past 48 px. The runnable then chooses between a grab, a guide, or a reported
 * intercept based on EvveVelHelper. pressing and triggered are shared by the touch thread, the
 * finger-press worker and the main thread. When a press that did trigger ends, an end message
 * follows. init must run first to set the context and the timeout.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

public class EvveVelLongPressPolicy implements PressCancelCallback, GestureInterruptListener {
    /**
     * Created on the first trigger attempt and reused after that.
     */
    private EvveVelLongPressFilterManager filterManager;
    /**
     * Position of the latest ACTION_DOWN; null until the first press.
     */
    private PointF pressPoint;
    private Context context;
    private final ProxyBridgeManager dispatcher;
    /**
     * True once a trigger for the current press has been posted; it tells cancelLongPress whether
     * an end message is owed.
     */
    private boolean triggered = false;
    /**
     * True from ACTION_DOWN until the press is cancelled; the main-thread trigger checks it so
     * nothing goes out after the finger lifts.
     */
    private boolean pressing = false;
    /**
     * In milliseconds. It holds 0 until the heavy-worker task posted by init has read the system
     * property.
     */
    private int longPressTimeout;

    public EvveVelLongPressPolicy(ProxyBridgeManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Read once, so the checks and the trigger all use the same point even if a new press
            // replaces pressPoint.
            final PointF point = pressPoint;
            if (point == null) {
                return;
            }
            // Grab is tried first. Guide is used only when grab is refused but grabbing without
            // the switch is allowed; otherwise an intercept is reported.
            if (EvveVelHelper.shouldGrab(context)) {
                doTriggerEvveVelGrab(point);
            } else if (EvveVelHelper.shouldGrabWithoutSwitch(context)) {
                doTriggerEvveVelGuide(point);
            } else {
                VCodeReporter.getInstance().reportIntercept("1", "evvevel-evvevel-close");
            }
        }
    };

    private Intent buildTriggerIntent(PointF point) {
        final Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        // Coordinates are truncated to int, so 120.7 becomes 120.
        intent.putExtra("pointX", (int) point.x);
        intent.putExtra("pointY", (int) point.y);
        // Back-dates the start to when the finger went down, because the runnable fires
        // longPressTimeout ms after ACTION_DOWN. Fired at uptime 5000 with a 1000 ms timeout, this
        // gives 4000.
        long pressStartTime = SystemClock.uptimeMillis() - longPressTimeout;
        intent.putExtra("pressStartTime", pressStartTime);
        return intent;
    }

    private void doTriggerEvveVelGrab(PointF point) {
        final Intent intent = buildTriggerIntent(point);
        final ComponentName componentName = PackageUtils.getSingleEvveVelComponentName(context, (int) point.x, (int) point.y);
        LogUtils.debug("EvveVelLongPressPolicy", "[doTriggerEvveVelGrab] componentName is " + componentName);
        if (filterManager == null) {
            filterManager = new EvveVelLongPressFilterManager(context);
        }
        // The filter runs on the finger-press worker thread; only the send moves to the main
        // thread.
        if (!filterManager.isAllowed(componentName, intent)) {
            return;
        }
        WorkerThreads.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // The finger may lift between the filter check and this main-thread run. Without
                // this check, a trigger would go out after the press had already ended. The lock
                // keeps a cancel on another thread from running between the check and the flag.
                synchronized (EvveVelLongPressPolicy.this) {
                    if (pressing) {
                        // Kind (2, 5) is the grab trigger; doTriggerEvveVelGuide sends (2, 3) and
                        // cancelLongPress sends (2, 1) as the end message.
                        BridgePoster poster = new BridgePoster(2, 5);
                        // The component is set only here, so the intent the filter checked carried
                        // no component.
                        intent.setComponent(componentName);
                        poster.setIntent(intent);
                        dispatcher.postMessage(poster);
                        triggered = true;
                    }
                }
            }
        });
    }

    private void doTriggerEvveVelGuide(PointF point) {
        final Intent intent = buildTriggerIntent(point);
        final ComponentName componentName = PackageUtils.getSingleEvveVelComponentName(context, (int) point.x, (int) point.y);
        LogUtils.debug("EvveVelLongPressPolicy", "[doTriggerEvveVelGuide] componentName is " + componentName);
        if (filterManager == null) {
            filterManager = new EvveVelLongPressFilterManager(context);
        }
        if (!filterManager.isAllowed(componentName, intent)) {
            return;
        }
        WorkerThreads.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // Same lift check under the object lock as in the grab path.
                synchronized (EvveVelLongPressPolicy.this) {
                    if (pressing) {
                        BridgePoster poster = new BridgePoster(2, 3);
                        intent.setComponent(componentName);
                        poster.setIntent(intent);
                        dispatcher.postMessage(poster);
                        triggered = true;
                    }
                }
            }
        });
    }


    private void scheduleLongPress() {
        // Posted on the finger-press worker, so longPressRunnable and the filter check run on that
        // worker rather than on the touch thread.
        FingerPressWorker.getInstance().postDelayed(longPressRunnable, longPressTimeout);
    }

    /**
     * Synchronized against the main-thread triggers. Either the trigger sees pressing false and
     * sends nothing, or it sets triggered first and this method then sends the end message. When
     * not pressing, the call does nothing, so an UP after a MOVE cancel sends no second end
     * message.
     */
    private synchronized void cancelLongPress() {
        if (pressing) {
            pressing = false;
            // Removing the runnable stops a trigger that has not fired yet. A trigger already
            // queued to the main thread is stopped by its pressing check instead.
            FingerPressWorker.getInstance().getHandler().removeCallbacks(longPressRunnable);
            if (triggered) {
                triggered = false;
                BridgePoster poster = new BridgePoster(2, 1);
                dispatcher.postMessage(poster);
            }
        }
    }

    @Override
    public void shouldCancelPress() {
        // Local copy, because pressPoint is replaced on every ACTION_DOWN.
        PointF point = pressPoint;
        if(point == null){
            return;
        }
        final ComponentName componentName = PackageUtils.getSingleEvveVelComponentName(context, (int) point.x, (int) point.y);
        if (componentName == null) {
            LogUtils.debug("EvveVelLongPressPolicy", "[shouldCancelPress] componentName is null");
            return;
        }
        // The restriction lookup runs on the finger-press worker. A positive result ends the press
        // the same way a lift does, including the end message if a trigger went out.
        FingerPressWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName)) {
                    LogUtils.debug("EvveVelLongPressPolicy", "[shouldCancelPress] componentName:" + componentName.getPackageName());
                    cancelLongPress();
                }
            }
        });
    }

    @Override
    public void onInterrupt(int reason) {
        // Every interrupt reason ends the press in the same way.
        cancelLongPress();
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                synchronized (this) {
                    // Clearing triggered means the new press owes no end message until it
                    // triggers.
                    pressing = true;
                    triggered = false;
                }
                pressPoint = new PointF(event.getX(), event.getY());
                scheduleLongPress();
                break;
            }
            case MotionEvent.ACTION_UP:
            // A second finger means this is not a single-finger long press, so it ends the press
            // like a lift.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL: {
                cancelLongPress();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pressing && pressPoint != null) {
                    float dx = Math.abs(event.getX() - pressPoint.x);
                    float dy = Math.abs(event.getY() - pressPoint.y);
                    // Movement is measured from the down point. For example, dx 30 and dy 40 give
                    // a distance of 50, which is over 48 and cancels; dx 30 and dy 30 give about
                    // 42.4 and keep the press.
                    double threshold = 48.0;
                    if (Math.sqrt(dx * dx + dy * dy) > threshold) {
                        cancelLongPress();
                    }
                }
            }
        }
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // 1000 ms is used when the property is absent, and it is also the fallback passed
                // to parseIntOrDefault.
                int defValue = 1000;
                String longPressTimeoutConf = SystemPropertiesUtils.getSystemProperty("persist.sys.content.long.press.time", String.valueOf(defValue));
                longPressTimeout = StringUtils.parseIntOrDefault(longPressTimeoutConf, defValue);
            }
        });
    }

    /**
     * Ends any press in progress and sends the end message if a trigger already went out.
     */
    public void reset() {
        cancelLongPress();
    }
}
