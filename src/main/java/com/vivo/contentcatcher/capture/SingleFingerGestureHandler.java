/*
 * Recognises a single-finger long press from touch events and, when the press completes, picks and
 * dispatches one intent through a CombinationMonitor. onTouchEvent arms a long-press timer and a
 * 130 ms confirm timer on the FingerPressWorker and tracks movement through a small state machine.
 * Moving too far, lifting, cancelling or adding a second finger calls cancelPress. When the timer
 * fires, settings read through CombinationHelper, EvveVelHelper and FavoriteHelper decide which
 * intent, if any, is sent, with separate paths depending on installMode. cancelPress also runs on
 * interrupts, on reset and when the app under the finger is record-restricted.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

public class SingleFingerGestureHandler implements BooleanToggle, PressCancelCallback, GestureInterruptListener {
    private CombinationMonitor dispatcher;
    /**
     * Set from outside through setActive and cleared on every ACTION_DOWN; when true at cancel
     * time, cancelPress sends a trigger intent before resetting.
     */
    private boolean dispatched = false;
    private Context context;
    /**
     * True from ACTION_DOWN until cancelPress; it guards cancelPress so repeated calls after the
     * first do nothing.
     */
    private boolean pressing = false;
    /**
     * Down position in view coordinates, re-anchored once on entering state 3; it is never
     * cleared, so the long-press runnable uses the last value.
     */
    private PointF downPoint;

    private boolean installMode;
    // 0: reset, 1: confirming content, 2: static, 3: moved after static
    private int state = 0;

    /**
     * Long-press delay in milliseconds, loaded by init from a system property with 1000 as the
     * default; it stays 0 until that background task runs.
     */
    private int longPressTimeout;

    /**
     * Fires 130 ms after ACTION_DOWN and moves state from 1 to 2 only if movement has not already
     * cancelled or advanced it.
     */
    private final Runnable confirmPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == 1) {
                state = 2;
            }
        }
    };

    public SingleFingerGestureHandler(CombinationMonitor dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Removes both timers from the worker handler and resets state, so a pending long press will
     * not fire after the finger leaves.
     */
    private void cancelPress() {
        if (pressing) {
            pressing = false;
            final Handler worker = FingerPressWorker.getInstance().getHandler();
            worker.removeCallbacks(longPressRunnable);
            if (dispatched) {
                dispatched = false;
                dispatcher.dispatchIntent(2, StarterEvveVelSingleFinger.createTriggerIntent(), this);
            }
            state = 0;
            worker.removeCallbacks(confirmPressRunnable);
        }

    }

    private void handleSingleFinger(PointF point, long duration) {
        if (installMode) {
            handleInstalledUser(point, duration);
        } else {
            handleUninstalledUser(point, duration);
        }
    }

    /**
     * With the EvveVel switch off, only users without double-finger support get a press-start
     * intent, and others are reported as intercepted. With the switch on, the intent is a slide
     * once the gesture guide was shown, and a press otherwise.
     */
    private void handleMergeStatusGesture(PointF point, boolean isCombinationEnableUser, long duration) {
        if (!EvveVelHelper.isEvveVelSwitchOn(context)) {//EvveVel switch is off
            if (!isCombinationEnableUser) {
                dispatcher.dispatchIntent(
                   2
                   , StarterEvveVelSingleFinger.createPressStartIntent(point, duration)
                   , this);
            } else {
                VCodeReporter.getInstance().reportIntercept("11"
                   , "combine-evvevel-close");
            }
        } else {
            if (CombinationHelper.isGestureGuideShown(context)) {
                dispatcher.dispatchIntent(
                   2
                   , StarterEvveVelSingleFinger.createSlideIntent(point, duration)
                   , this);
            } else {
                dispatcher.dispatchIntent(
                   2
                   , StarterEvveVelSingleFinger.createPressIntent(point, duration)
                   , this);
            }
        }
    }

    /**
     * Double-finger support always yields a slide intent. Otherwise a press-start intent goes out
     * only when grabbing without the switch is allowed, and the case is reported as intercepted
     * when it is not.
     */
    private void handleGestureTypeOne(PointF point, long duration) {
        if (CombinationHelper.isDoubleFingerSupported(context)) {
            dispatcher.dispatchIntent(
               2
               , StarterEvveVelSingleFinger.createSlideIntent(point, duration)
               , this);
        } else {
            if (EvveVelHelper.shouldGrabWithoutSwitch(context)) {
                dispatcher.dispatchIntent(
                   2
                   , StarterEvveVelSingleFinger.createPressStartIntent(point, duration)
                   , this);
            } else {
                VCodeReporter.getInstance().reportIntercept("11"
                   , "combine-evvevel-close");
            }
        }
    }


    private void dispatchDefaultPress(PointF point, long duration) {
        dispatcher.dispatchIntent(
           2
           , StarterEvveVelSingleFinger.createFlickIntent(point, duration)
           , this);
    }

    private void handleInstalledUser(PointF point, long duration) {
        final boolean isCombinationEnableUser = CombinationHelper.isDoubleFingerSupported(context);
        boolean isFavoriteEnableUser = FavoriteHelper.isFavoriteSwitchOn(context);
        LogUtils.debug("CombinationSingleFinger", "[handleSingleFingerFavoriteInstall]"
           + " isEvveVelSwitchOpen is "
           + isCombinationEnableUser
           + ", isFavoriteSwitchOpen is "
           + isFavoriteEnableUser
        );

        // A user counts as new for a feature when the helper says so or the feature is
        // unavailable; for example, a favourite switch that is off makes isFavoriteNewUser true
        // even for an old user.
        final boolean isCombinationNewUser = CombinationHelper.isNewUser(context) || !isCombinationEnableUser;
        final boolean isFavoriteNewUser = CombinationHelper.isFavoriteNewUser(context) || !isFavoriteEnableUser;

        // When both features count as new, the merge status is not consulted: the gesture type,
        // defaulting to 2, decides, and only type 1 dispatches anything.
        if (isCombinationNewUser && isFavoriteNewUser) {
            int pressGestureType = CombinationHelper.getPressGestureTypeOrDefault(context, 2);
            LogUtils.debug("CombinationSingleFinger"
               , "[handleSingleFingerFavoriteInstall] EvveVel and Favorite are all new User!"
               + " pressGestureType \uff1a"
               + pressGestureType);
            if (pressGestureType == 1) {
                handleGestureTypeOne(point, duration);
            }
        } else {
            int mergeStatus = CombinationHelper.getMergedPressGestureStatus(context);
            LogUtils.debug("CombinationSingleFinger"
               , "[handleSingleFingerFavoriteInstall]"
               + " pressGestureMergeStatus \uff1a"
               + mergeStatus);
            // Merge status -1 hands off to the switch-based choice; any other status falls back to
            // the stored gesture type.
            if (mergeStatus == -1) {
                handleMergeStatusGesture(point, isCombinationEnableUser, duration);
            } else {
                int pressGestureType = CombinationHelper.getPressGestureTypeOrDefault(context, 2);
                LogUtils.debug("CombinationSingleFinger", "[handleSingleFingerFavoriteInstall] pressGestureType \uff1a" + pressGestureType);
                if (pressGestureType == 1) {
                    handleGestureTypeOne(point, duration);
                } else {
                    // When the type is not 1, the flick intent is dispatched only if no gesture
                    // modification hint is set; a nonzero hint sends nothing.
                    boolean modifiedGesture = (CombinationHelper.getGestureModificationHint(context) != 0);
                    if (!modifiedGesture) {
                        dispatchDefaultPress(point, duration);
                    }
                }
            }
        }

    }

    private void handleUninstalledUser(PointF point, long duration) {
        final boolean isCombinationEnableUser = CombinationHelper.isDoubleFingerSupported(context);
        final boolean isCombinationNewUser = CombinationHelper.isNewUser(context) || !isCombinationEnableUser;

        // Uses the same new-user rule as the installed path, but the favourite feature plays no
        // part.
        if (isCombinationNewUser) {
            int pressGestureType = CombinationHelper.getPressGestureTypeOrDefault(context, 2);
            LogUtils.debug("CombinationSingleFinger", "[handleSingleFingerFavoriteUninstall] EvveVel is new User! pressGestureType \uff1a" + pressGestureType);
            if (pressGestureType == 1) {
                handleGestureTypeOne(point, duration);
            }
        } else {
            // Before the gesture guide has been shown, a press intent is sent regardless of
            // gesture type; afterwards only type 1 dispatches, and here the type is read without a
            // default.
            if (!CombinationHelper.isGestureGuideShown(context)) {
                dispatcher.dispatchIntent(
                   2
                   , StarterEvveVelSingleFinger.createPressIntent(point, duration)
                   , this);
            } else {
                int pressGestureType = CombinationHelper.getPressGestureType(context);
                LogUtils.debug("CombinationSingleFinger", "[handleSingleFingerFavoriteUninstall] pressGestureType \uff1a" + pressGestureType);
                if (pressGestureType == 1) {
                    handleGestureTypeOne(point, duration);
                }
            }
        }
    }

    /**
     * Uses whatever longPressTimeout holds now, so a press that comes before init's background
     * read completes is scheduled with 0 ms.
     */
    private void scheduleLongPress() {
        FingerPressWorker.getInstance().postDelayed(longPressRunnable
                , longPressTimeout
        );
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            PointF downPoint = SingleFingerGestureHandler.this.downPoint;
            if (downPoint != null) {
                // The value passed on is an uptime timestamp, not a length: firing at uptime 50000
                // with a 1000 ms timeout gives 49000, roughly when the finger went down.
                long duration = SystemClock.uptimeMillis() - longPressTimeout; //the find point time
                handleSingleFinger(downPoint, duration);
            }
        }
    };


    @Override
    public void setActive(boolean active) {
        // Only records whether the dispatch took effect; isActive reports pressing instead, so the
        // two accessors read different fields.
        this.dispatched = active;
    }

    @Override
    public boolean isActive() {
        return this.pressing;
    }

    @Override
    public void shouldCancelPress() {
        PointF point = this.downPoint;

        if (null != point) {
            int x = (int) point.x;
            int y = (int) point.y;

            // Coordinates are truncated to ints before looking up the component under the finger;
            // no component means nothing to cancel.
            final ComponentName componentName = PackageUtils.getSingleEvveVelComponentName(this.context, x, y);
            if (componentName == null) {
                LogUtils.debug("CombinationSingleFinger", "[shouldCancelPress] componentName is null");
                return;
            }
            // The restriction check runs on the press worker that also runs the press timers, and
            // it cancels only if recording is restricted for that component.
            FingerPressWorker.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName)) {
                        LogUtils.debug("CombinationSingleFinger", "[shouldCancelPress] componentName:" + componentName.getPackageName());
                        cancelPress();
                    }
                }
            });
        }
    }

    @Override
    public void onInterrupt(int reason) {
        // Any interrupt reason ends the press; the reason code is not inspected.
        cancelPress();
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressing = true;
                dispatched = false;
                // Each down resets dispatched and starts both timers; state 1 means waiting for
                // the 130 ms confirmation.
                downPoint = new PointF(event.getX(), event.getY());
                scheduleLongPress();
                state = 1;
                FingerPressWorker.getInstance().postDelayed(confirmPressRunnable
                        , 130L
                );
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressing && null != downPoint) {
                    float deltaX = Math.abs(event.getX() - downPoint.x);
                    float deltaY = Math.abs(event.getY() - downPoint.y);
                    // Squared distance, compared against squared limits: 10000 is 100 px and 2304
                    // is 48 px. A move of dx 60 and dy 80 gives 3600 + 6400 = 10000, which is not
                    // over the limit.
                    float distance = deltaX * deltaX + deltaY * deltaY;
                    switch (state) {
                        case 1:
                            //before confirm content
                            if (distance > 10000.0F) {
                                cancelPress();
                            }
                            break;
                        case 2:
                            if (distance > 10000.0F) {
                                //fail to move with static content
                                cancelPress();
                            } else {
                                //reset down point
                                downPoint.x = event.getX();
                                downPoint.y = event.getY();
                                // After the first small move in the static state, the anchor moves
                                // to the finger, and later moves may drift only 48 px from it.
                                state = 3;
                            }
                            break;
                        case 3:
                            if (distance > 2304.0F) {
                                cancelPress();
                            }
                            break;
                        default:
                            cancelPress();
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // A second finger ends the single-finger gesture just like lifting or cancelling.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelPress();
                break;
            default:
                //nothing to do
                break;
        }
    }

    public void init(Context context) {
        // Keeps the application context so the handler does not hold on to an activity or service
        // context.
        this.context = context.getApplicationContext();
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                String time = SystemPropertiesUtils.getSystemProperty("persist.sys.content.long.press.time"
                   , "1000");
                longPressTimeout = StringUtils.parseIntOrDefault(time, 1000);
            }
        });
    }

    public void setInstallMode(boolean installMode) {
        this.installMode = installMode;
    }

    public void onDestroy() {
        //do nothing
    }

    /**
     * Behaves like an interrupt: ends any press in progress and sends the trigger intent if one
     * was dispatched.
     */
    public void reset() {
        cancelPress();
    }

}
