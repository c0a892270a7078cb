/*
 * Tracks a two-finger long press as a small touch state machine that is driven by onTouchEvent.
 * ACTION_DOWN records the start time. The second pointer-down then starts tracking, schedules a
 * 130 ms state advance and schedules longPressTask after longPressTimeout, all on the
 * FingerPressWorker handler. Moves in each state are checked against movement thresholds and can
 * cancel the press. When the timer fires, the gesture type and filter decide whether a motion
 * intent is posted over the bridge. Lifting a finger, an interrupt, release, or a recording
 * restriction found by shouldCancelPress all lead to cancelPress. It posts a matching cancel
 * intent only if a motion intent was sent.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.persistent.config.favorite.FavoriteActivityBlackListParser;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Detects a two-finger long press. The second finger must land within 1 s of the first, and both
 * must stay nearly still for longPressTimeout. Then a motion intent is posted over the bridge if
 * the filter allows it.
 */
public class FavoriteDoubleFingerPress implements PressCancelCallback, GestureInterruptListener {
    // 是否已经触发两指长按
    private boolean pressHandled = false;
    // 是否正在跟踪两指长按事件
    private boolean pressTracking = false;
    // 长按状态
    private int pressState = 0;

    /**
     * Both points are null until the first valid second-pointer-down; they are rebased once on
     * entering the scroll state.
     */
    private PointF firstPoint;
    private PointF secondPoint;
    private ProxyBridgeManager bridge;
    private Context context;
    /**
     * Uptime of the last ACTION_DOWN, used for the 1 s window and carried in the cancel intent.
     */
    private long pressStartTime;
    /**
     * Zero until init sets 2100 ms; updateDelayTimeAsync may replace it from a worker thread, with
     * values from 1 to 3999 only.
     */
    private int longPressTimeout;
    private FavoriteDoubleFingerFilterManager filter;

    // touch 事件状态
    private final static int TOUCH_STATE_INIT = 0;
    private final static int TOUCH_STATE_INITIATED = 1;
    private final static int TOUCH_STATE_LOCK_DERECTION = 2;
    private final static int TOUCH_STATE_SCROLL = 3;

    public FavoriteDoubleFingerPress(ProxyBridgeManager bridge) {
        this.bridge = bridge;
    }

    /**
     * 取消两指长按，移除消息，重置状态
     *
     * @see #setPressHandled(boolean)
     * @see #pressHandled
     * @see #pressTracking
     */
    private void cancelPress() {
        // Acts only while tracking, so a second cancel, such as ACTION_UP after ACTION_POINTER_UP,
        // does nothing.
        if (pressTracking) {
            pressTracking = false;
            FingerPressWorker.getInstance().getHandler().removeCallbacks(longPressTask);
            // A cancel intent is posted only after a motion intent was posted for this press, so
            // the receiver gets them in pairs.
            if (pressHandled) {
                setPressHandled(false);
                Intent intent = EvveVelIntentHelper.buildCancelIntent(pressStartTime);
                BridgePoster msg = new BridgePoster(1, 9);
                msg.setIntent(intent);
                bridge.postMessage(msg);
            }
            pressState = TOUCH_STATE_INIT;
            // Removing the advance task stops a stale 130 ms callback from changing the state
            // after the reset.
            FingerPressWorker.getInstance().getHandler().removeCallbacks(pressStateAdvanceTask);
        }
    }

    private void handleCombinationDoubleFinger(final PointF firstPoint,
                                               final PointF secondPoint, long pressTime) {
        // Only gesture type 2 posts anything; for any other type nothing is sent and pressHandled
        // stays false.
        int pressGestureType = EvveVelIntentHelper.getPressGestureType(context);
        LogUtils.debug("UbFavoriteDoubleFinger", "[handleCombinationDoubleFinger] pressGestureType ："
                + pressGestureType);
        if (pressGestureType == 2) {
            ComponentName doubleEvveVelComponentName = PackageUtils.getCurComponentName(context);
            Intent intent = EvveVelIntentHelper.buildMotionIntent(pressTime, firstPoint, secondPoint);
            // Created lazily on the first fired press; it needs the context from init.
            if (filter == null){
                filter = new FavoriteDoubleFingerFilterManager(context);
            }
            // 在应用进程内先做校验，符合条件的事件再投递
            if (filter.isAllowed(doubleEvveVelComponentName, intent)) {
                BridgePoster msg = new BridgePoster(1, 9);
                msg.setIntent(intent);
                bridge.postMessage(msg);
                setPressHandled(true);
            }
        }
    }

    private void updateDelayTimeAsync() {
        // Runs on the heavy worker thread, so a new value takes effect for the next scheduled
        // press, not the one that just fired.
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                int time = FavoriteActivityBlackListParser.getUpdateDoubleDelayTime();
                if (time > 0 && time < 4000) {
                    longPressTimeout = time;
                    LogUtils.debug("UbFavoriteDoubleFinger", "[updateDelayTimeAsync] updated, mLongPressTimeout=" + longPressTimeout);
                }
            }
        });
    }

    private void setPressHandled(boolean handled) {
        pressHandled = handled;
    }

    private void handleMovePointer(MotionEvent event) {
        // Moves are ignored unless a press is tracked and exactly two pointers are down.
        if (!pressTracking || !CombinationHelper.isTwoFingerEvent(event)) {
            return;
        }
        switch (pressState) {
            case TOUCH_STATE_INITIATED:
                // 指浮动范围过大拦截事件
                if (CombinationHelper.isPointerMovedFar(firstPoint, secondPoint, event)) {
                    cancelPress();
                }
                break;
            case TOUCH_STATE_LOCK_DERECTION:
                // 未锁定滑动方向，指浮动范围过大拦截事件
                if (CombinationHelper.isPointerMovedFar(firstPoint, secondPoint, event)) {
                    cancelPress();
                    break;
                }
                // 未锁定滑动方向，指浮动范围较小，更新位置到期
                firstPoint.x = event.getX(0);
                firstPoint.y = event.getY(0);
                secondPoint.x = event.getX(1);
                secondPoint.y = event.getY(1);
                pressState = TOUCH_STATE_SCROLL;
                break;
            case TOUCH_STATE_SCROLL:
                if (CombinationHelper.isPointerMoved(firstPoint, secondPoint, event)) {
                    cancelPress();
                }
                break;
            default:
                // 未知状态，重置状态机为 INIT
                cancelPress();
                break;
        }
    }

    /**
     * Posted 130 ms after the second finger lands; it advances only from INITIATED, so it has no
     * effect after a cancel or in any other state.
     */
    private final Runnable pressStateAdvanceTask = new Runnable() {
        @Override
        public void run() {
            if (pressState == TOUCH_STATE_INITIATED) {
                pressState = TOUCH_STATE_LOCK_DERECTION;
            }
        }
    };

    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            final PointF firstPoint = FavoriteDoubleFingerPress.this.firstPoint;
            final PointF secondPoint = FavoriteDoubleFingerPress.this.secondPoint;
            // Dates the press back to about when the timer was scheduled: a run at uptime 10000
            // with a 2100 ms timeout gives 7900.
            final long pressTime = SystemClock.uptimeMillis() - longPressTimeout;

            //broken firstPoint or secondPoint
            if (firstPoint == null || secondPoint == null ) {
                return;
            }
            // The delay is refreshed after each fire, so a changed server value applies from the
            // next press.
            updateDelayTimeAsync();
            handleCombinationDoubleFinger(firstPoint, secondPoint, pressTime);
        }
    };

    private void onPressPointerDown(MotionEvent event) {
        // Example: ACTION_DOWN at 5000 and a second pointer at 6200 differ by 1200 ms, which
        // exceeds 1000, so the press is cancelled.
        if (SystemClock.uptimeMillis() - pressStartTime > TimeUnit.SECONDS.toMillis(1)) {
            // 该事件不是由前一个事件引发的，取消
            cancelPress();
            return;
        }
        if (!EvveVelIntentHelper.isTwoFingerEvent(event)) {
            cancelPress();
            LogUtils.debug("UbFavoriteDoubleFinger", "[onPressPointerDown]:over two finger point");
            return;
        }
        // Tracking starts and pressHandled is cleared before the points are set and the long press
        // is scheduled, so the task finds fresh points.
        beginPress();
        pressState = TOUCH_STATE_INITIATED;
        FingerPressWorker.getInstance().postDelayed(pressStateAdvanceTask, 130);
        firstPoint = new PointF(event.getX(0), event.getY(0));
        secondPoint = new PointF(event.getX(1), event.getY(1));
        scheduleLongPress();
    }

    private void beginPress() {
        pressTracking = true;
        pressHandled = false;
    }

    private void scheduleLongPress() {
        FingerPressWorker.getInstance().postDelayed(longPressTask, longPressTimeout);
    }

    @Override
    public void shouldCancelPress() {
        // Maps both touch points to the component under them, then checks on the main thread
        // whether recording is restricted there; if so, the press is cancelled.
        if (firstPoint != null && secondPoint != null) {
            ComponentName componentName = PackageUtils.getDoubleEvveVelComponentName(
                    context, (int) firstPoint.x, (int) firstPoint.y,
                    (int) secondPoint.x, (int) secondPoint.y);
            if (componentName == null) {
                LogUtils.debug("UbFavoriteDoubleFinger", "[shouldCancelPress] componentName is null");
                return;
            }
            FingerPressWorker.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName)) {
                        LogUtils.debug("UbFavoriteDoubleFinger", "[shouldCancelPress] componentName:" +
                                componentName.getPackageName());
                        cancelPress();
                    }
                }
            });
        }
    }

    @Override
    public void onInterrupt(int type) {
        cancelPress();
    }

    /**
     * ACTION_DOWN only records the time; tracking starts at the second pointer, and any pointer
     * lift or cancel ends it.
     */
    public void onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressStartTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPressPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cancelPress();
                break;
            case MotionEvent.ACTION_MOVE:
                handleMovePointer(event);
                break;
        }
    }

    /**
     * Must run before touch events arrive: it supplies the context that the gesture check and
     * filter need, and the 2100 ms default timeout.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.longPressTimeout = 2100;
    }

    public void release() {
        cancelPress();
    }
}
