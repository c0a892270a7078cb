/*
 * Detects a still two-finger press from an input monitor and asks the favorite app, over the proxy
 * bridge, to start capturing at the two touch points. A pointer-down within one second of the
 * first down records both points and schedules delayedCheck for 300 ms later; moving either finger
 * more than 45 px, lifting any finger or a cancel clears tracking and removes that check. When the
 * check runs it applies the authorization, switch and filter rules, then posts to the main thread,
 * which sends the start message only if tracking is still set and then marks triggered. A later
 * cancel of a triggered gesture sends a cancel message carrying the same event time. The tracking
 * and triggered flags are shared by the input, worker and main threads, and the synchronized
 * methods and the main-thread block all lock on this instance. start must run before events
 * arrive, since dispatchGesture uses the context it stores.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.common.observer.input.InputMonitorCallBackWrapper;
import com.vivo.contentcatcher.common.observer.input.InputMonitorManager;

import java.util.concurrent.TimeUnit;

public class DoubleFingerTrigger {
    private ProxyBridgeManager bridgeSender;
    private PointF startPoint;
    private PointF endPoint;
    /**
     * Uptime of the last ACTION_DOWN; onPointerDown compares against it to enforce the one-second
     * window.
     */
    private long lastDownTime;
    /**
     * Uptime stamped when a pointer-down is accepted; both the start intent and the cancel intent
     * carry it as "event_time".
     */
    private long eventTime;
    /**
     * True while an accepted two-finger press is being followed; cancelGesture clears it, and the
     * main-thread block checks it before sending.
     */
    private boolean tracking = false;
    /**
     * Set only after the start message is posted, so cancelGesture sends a cancel message only for
     * gestures that actually started.
     */
    private boolean triggered = false;
    /**
     * Created lazily on the first dispatch, using the stored context.
     */
    private FavoriteDoubleFingerFilterManager filterManager;

    /**
     * Application context set by start; null until then.
     */
    private Context context;

    public DoubleFingerTrigger(ProxyBridgeManager bridgeSender) {
        this.bridgeSender = bridgeSender;
    }

    /**
     * Does nothing unless a gesture is tracked, so repeated calls from up, cancel and pointer-up
     * send at most one cancel per gesture. It always drops a pending delayedCheck, and the cancel
     * goes out with bridge type 9 even when the start used type 13.
     */
    private synchronized void cancelGesture() {
        if (this.tracking) {
            LogUtils.debug("FavoriteDoubleFinger", "[cancelMotionEvent]");
            this.tracking = false;
            FingerPressWorker.getInstance().getHandler().removeCallbacks(delayedCheck);
            if (this.triggered) {
                this.triggered = false;
                Intent intent = new Intent();
                intent.setPackage("com.vivo.favorite");
                intent.setAction("vivo.favorite.start.catcher");
                intent.putExtra("event_time", this.eventTime);
                intent.putExtra("cancel_event", true);
                BridgePoster poster = new BridgePoster(1, 9);
                poster.setIntent(intent);
                bridgeSender.postMessage(poster);
            }
        }
    }

    /**
     * Coordinates are cut to int, and each point is written under two key spellings,
     * pointX1/pointY1 and point1X/point1Y; buildValidationBundle and isInFreeFormArea read the
     * pointX1 form.
     */
    private Intent buildIntent(PointF start, PointF end) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("event_time", this.eventTime);
        intent.putExtra("supportMotion", true);
        intent.putExtra("pointX1", (int) start.x);
        intent.putExtra("pointY1", (int) start.y);
        intent.putExtra("pointX2", (int) end.x);
        intent.putExtra("pointY2", (int) end.y);
        intent.putExtra("point1X", (int) start.x);
        intent.putExtra("point1Y", (int) start.y);
        intent.putExtra("point2X", (int) end.x);
        intent.putExtra("point2Y", (int) end.y);
        intent.putExtra("intentAction", 1);
        return intent;
    }

    private void dispatchGesture(PointF point1, PointF point2) {
        ComponentName componentName = PackageUtils.getCurComponentName(this.context);
        Intent intent = buildIntent(point1, point2);
        int code = FavoriteHelper.getFavoriteAuthorization(this.context);
        int event;
        // Authorization 0, the default when the setting is absent, picks type 13 without checking
        // the switch; authorization 1 with the switch on picks type 9; any other case, such as
        // authorization 2 or the switch off, reports an intercept and sends nothing.
        if (code == 0) {
            event = 13;
        } else {
            if (!FavoriteHelper.isFavoriteSwitchOn(this.context) || code != 1) {
                VCodeReporter.getInstance().reportIntercept("21", "favorite-switch");
                return;
            }
            event = 9;
        }

        if (this.filterManager == null) {
            this.filterManager = new FavoriteDoubleFingerFilterManager(this.context);
        }

        // The post goes to the main thread, and tracking is checked again there under the lock
        // cancelGesture holds, so a gesture cancelled in between sends nothing.
        if (this.filterManager.isAllowed(componentName, intent)) {
            // A final copy is needed because event is assigned in two branches and so cannot be
            // captured by the anonymous Runnable directly.
            final int bridgeType = event;
            WorkerThreads.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    synchronized (DoubleFingerTrigger.this) {
                        if (DoubleFingerTrigger.this.tracking) {
                            BridgePoster poster = new BridgePoster(1, bridgeType);
                            poster.setIntent(intent);
                            DoubleFingerTrigger.this.bridgeSender.postMessage(poster);
                            DoubleFingerTrigger.this.triggered = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * The install and capability checks and the monitor registration run on the heavy worker
     * thread, after start has returned.
     */
    private void initInputMonitor(final Context context) {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // Monitoring is skipped entirely when EvveVel is uninstalled and the favorite
                // version matches.
                if (EvveVelIntentHelper.isEvveVelUninstalled(context) && EvveVelIntentHelper.isFavoriteVersionMatch(context)) {
                    LogUtils.debug("FavoriteDoubleFinger", "[initializeDoubleFingersInputMonitor],evveVel unInstalled");
                    return;
                }

                // The monitor is added only if favorite is installed and EvveVel or favorite lacks
                // its own double-finger support.
                if (FavoriteHelper.isFavoriteInstalled(context)
                        && (!CombinationHelper.isEvveVelSupportDoubleFinger(DoubleFingerTrigger.this.context)
                        || !CombinationHelper.isFavoriteSupportDoubleFinger(DoubleFingerTrigger.this.context))) {
                    InputMonitorManager.getInstance().addMonitor(inputCallback);
                }
            }
        });
    }

    /**
     * A gesture still tracked, such as one a third finger interrupts, gets its cancel first. Then
     * tracking is set, so cancelGesture in the early branches clears it and drops any pending
     * check. Example: first down at 1000 ms and second pointer at 2100 ms cancels.
     */
    private synchronized void onPointerDown(MotionEvent ev) {
        this.cancelGesture();
        this.tracking = true;
        this.triggered = false;
        long currentTime = SystemClock.uptimeMillis();
        // Uses the first-down time recorded by onKeyEvent; more than 1000 ms between the first
        // finger and the second one cancels.
        if (currentTime - this.lastDownTime > TimeUnit.SECONDS.toMillis(1L)) {
            this.cancelGesture();
        } else if (!CombinationHelper.isTwoFingerEvent(ev)) {
            this.cancelGesture();
        } else {
            this.eventTime = SystemClock.uptimeMillis();
            // Pointer index 0 is the first finger and index 1 the second; these are the reference
            // points for the 45 px move test and the points sent in the intent.
            this.startPoint = new PointF(ev.getX(0), ev.getY(0));
            this.endPoint = new PointF(ev.getX(1), ev.getY(1));
            this.scheduleCheck();
        }
    }

    /**
     * cancelGesture removes this same Runnable through the worker's handler, so only an
     * uninterrupted 300 ms press reaches dispatchGesture.
     */
    private void scheduleCheck() {
        FingerPressWorker.getInstance().postDelayed(this.delayedCheck, 300L);
    }

    public void start(Context context) {
        // The application context is stored and used by every later lookup and by the lazily built
        // filter manager.
        this.context = context.getApplicationContext();
        initInputMonitor(this.context);
    }


    public void stop() {
        // Removes the callback that initInputMonitor may have added.
        InputMonitorManager.getInstance().removeMonitor(inputCallback);
    }

    /**
     * It returns false for every event.
     */
    private final InputMonitorCallBackWrapper inputCallback = new InputMonitorCallBackWrapper() {
        @Override
        public void onUnregisterInputMonitor() {
            DoubleFingerTrigger.this.cancelGesture();
        }

        @Override
        public boolean onKeyEvent(InputEvent keyEvent) {
            // Input events that are not motion events are ignored.
            if (keyEvent instanceof MotionEvent) {
                MotionEvent me = (MotionEvent) keyEvent;
                switch (me.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recorded for the one-second check in onPointerDown.
                        DoubleFingerTrigger.this.lastDownTime = SystemClock.uptimeMillis();
                        break;
                    // Lifting the last finger or a system cancel ends any tracked gesture.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        DoubleFingerTrigger.this.cancelGesture();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move cancels only while tracking, with exactly two pointers, and with
                        // either one more than 45 px from its recorded point.
                        if (DoubleFingerTrigger.this.tracking
                                && FavoriteHelper.isTwoFinger(me)
                                && FavoriteHelper.hasFingerMoved(DoubleFingerTrigger.this.startPoint, DoubleFingerTrigger.this.endPoint, me)) {
                            DoubleFingerTrigger.this.cancelGesture();
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    default:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        DoubleFingerTrigger.this.onPointerDown(me);
                        break;
                    // Lifting either of the two fingers ends the gesture.
                    case MotionEvent.ACTION_POINTER_UP:
                        DoubleFingerTrigger.this.cancelGesture();
                }
            }

            return false;
        }
    };

    /**
     * Runs on the finger-press worker 300 ms after an accepted pointer-down. The points are null
     * only before the first accepted pointer-down, since nothing resets them; whether the gesture
     * is still tracked is checked later on the main thread.
     */
    private final Runnable delayedCheck = new Runnable() {
        @Override
        public void run() {
            PointF point1 = DoubleFingerTrigger.this.startPoint;
            PointF point2 = DoubleFingerTrigger.this.endPoint;
            if (point1 != null && point2 != null) {
                DoubleFingerTrigger.this.dispatchGesture(point1, point2);
            }
        }
    };
}
