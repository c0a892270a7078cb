/*
 * State machine driven by CombinationMonitor's input monitor. ACTION_DOWN records the time, a
 * second finger arms a 300 ms hold on FingerPressWorker, and any lift, cancel or extra finger
 * tears the press down. Callbacks through setActive and setFavoritePending mark what was actually
 * started, and cancelPress uses those flags to send a cancel intent only for that. Interrupts,
 * unregistering and the recording policy all end the press through the same cancelPress.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

/**
 * Two-finger twin of SingleFingerGestureHandler. Two fingers held still for 300 ms start the
 * favorite (press gesture type 2, favorite installed) or the EvveVel two-finger catch; a move after
 * that sends the motion intent once, and lifting sends the cancel to whichever was started.
 */
public class DoubleFingerGestureHandler implements BooleanToggle, PressCancelCallback, GestureInterruptListener {
    private final CombinationMonitor dispatcher;
    private Context context;
    private boolean installMode;
    /**
     * True from a valid second-finger down until cancelPress; it gates the move handling, the
     * restriction check and the cancel path.
     */
    private boolean pressing = false;
    // Set by the starters once their start intent was posted.
    private boolean evveVelDispatched = false;
    /**
     * Set through setFavoritePending; when true, cancelPress sends the favorite cancel intent and
     * onMove sends the favorite motion intent.
     */
    private boolean favoritePending = false;
    /**
     * Limits the motion intent to one per press.
     */
    private boolean motionSent = false;
    private long downTime;
    private long pressStartTime;
    private PointF firstPoint;
    private PointF secondPoint;

    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            // The points are read once into locals; if no press ever set them up they are null and
            // the hold does nothing.
            PointF first = firstPoint;
            PointF second = secondPoint;
            if (first == null || second == null) {
                return;
            }
            if (isFavoriteGesture()) {
                dispatcher.dispatchIntent(1, FavoriteDoubleFingerStarter.buildDoubleFingerIntent(first, second),
                        DoubleFingerGestureHandler.this);
            } else {
                dispatcher.dispatchIntent(3, EvveVelDoubleFingerStarter.buildTriggerIntent(first, second, pressStartTime),
                        DoubleFingerGestureHandler.this);
            }
        }
    };

    public DoubleFingerGestureHandler(CombinationMonitor dispatcher) {
        this.dispatcher = dispatcher;
    }

    private boolean isFavoriteGesture() {
        // Takes the favorite path only when Favorite is installed and the press gesture type,
        // defaulting to 2, equals 2; any other value sends the hold to EvveVel.
        return installMode && CombinationHelper.getPressGestureTypeOrDefault(context, 2) == 2;
    }

    private void cancelPress() {
        if (pressing) {
            pressing = false;
            // Removing the pending hold means that a press ending before 300 ms starts nothing.
            FingerPressWorker.getInstance().getHandler().removeCallbacks(holdRunnable);
            if (favoritePending) {
                favoritePending = false;
                dispatcher.dispatchIntent(1, FavoriteDoubleFingerStarter.buildCancelIntent(pressStartTime), this);
            }
            if (evveVelDispatched) {
                evveVelDispatched = false;
                dispatcher.dispatchIntent(3, EvveVelDoubleFingerStarter.buildCancelIntent(), this);
            }
        }
    }

    private void onPointerDown(MotionEvent event) {
        // The second finger must land within 1 s of the first; a third finger ends the press.
        if (SystemClock.uptimeMillis() - downTime > 1000L || !CombinationHelper.isTwoFingerEvent(event)) {
            // E.g. a second finger landing 1200 ms after the first exceeds the 1000 ms window, so
            // no press starts and any current one is cancelled.
            cancelPress();
            return;
        }
        // The flags are reset for each new press, so state left from an earlier press cannot
        // trigger a stray cancel or block the motion intent.
        pressing = true;
        evveVelDispatched = false;
        favoritePending = false;
        motionSent = false;
        // pressStartTime goes into the trigger and motion intents and into the favorite cancel
        // intent.
        pressStartTime = SystemClock.uptimeMillis();
        firstPoint = new PointF(event.getX(0), event.getY(0));
        secondPoint = new PointF(event.getX(1), event.getY(1));
        FingerPressWorker.getInstance().postDelayed(holdRunnable, 300L);
    }

    private void onMove(MotionEvent event) {
        // Moves are ignored unless a press is on, exactly two fingers are down, and
        // CombinationHelper.isPointerMoved reports movement from the press's start points.
        if (!pressing || !CombinationHelper.isTwoFingerEvent(event)
                || !CombinationHelper.isPointerMoved(firstPoint, secondPoint, event)) {
            return;
        }
        if (!favoritePending && !evveVelDispatched) {
            // Moved before the hold fired.
            cancelPress();
        } else if (!motionSent) {
            motionSent = true;
            PointF first = new PointF(event.getX(0), event.getY(0));
            PointF second = new PointF(event.getX(1), event.getY(1));
            // Favorite takes precedence when both flags are set.
            if (favoritePending) {
                dispatcher.dispatchIntent(1, FavoriteDoubleFingerStarter.buildMotionIntent(pressStartTime, first, second), this);
            } else {
                dispatcher.dispatchIntent(3, EvveVelDoubleFingerStarter.buildMotionIntent(first, second, pressStartTime), this);
            }
        }
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                break;
            default:
                break;
        }
    }

    @Override
    public void setActive(boolean active) {
        // setActive(true) is what turns a hold into an EvveVel press, enabling the EvveVel motion
        // intent and cancel.
        evveVelDispatched = active;
    }

    public void setFavoritePending(boolean pending) {
        favoritePending = pending;
    }

    /**
     * Whether two fingers are still down.
     */
    @Override
    public boolean isActive() {
        // Reports the press flag, not the EvveVel flag that setActive writes, so the getter and
        // setter of the toggle touch different fields.
        return pressing;
    }

    @Override
    public void shouldCancelPress() {
        PointF first = firstPoint;
        PointF second = secondPoint;
        if (!pressing || first == null || second == null) {
            return;
        }
        // The component under the two points is resolved on the calling thread. The policy check
        // and the possible cancel are posted to FingerPressWorker, where the hold is posted too.
        final ComponentName componentName = PackageUtils.getDoubleEvveVelComponentName(context,
                (int) first.x, (int) first.y, (int) second.x, (int) second.y);
        FingerPressWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName)) {
                    cancelPress();
                }
            }
        });
    }

    @Override
    public void onInterrupt(int reason) {
        // Every interrupt reason ends the press the same way.
        cancelPress();
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setInstallMode(boolean installMode) {
        this.installMode = installMode;
    }

    public void reset() {
        cancelPress();
    }
}
