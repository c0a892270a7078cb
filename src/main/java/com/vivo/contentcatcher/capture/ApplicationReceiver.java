/*
 * Listens for a drop-gesture broadcast and, when one arrives, cancels the touch in progress on the
 * held activity by dispatching a synthetic ACTION_CANCEL to its decor view. The activity is held
 * only weakly, so the receiver never keeps it alive, and setActivity swaps the target.
 * Registration goes through the Application context on the heavy worker thread, and only senders
 * holding the named permission can deliver the broadcast.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class ApplicationReceiver {
    /**
     * Read on each broadcast and replaced by setActivity; once the activity is collected,
     * onReceive does nothing.
     */
    private WeakReference<Activity> activityRef;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug("ApplicationReceiver", "[onReceive] intent is " + intent);
            final Activity activity = activityRef.get();
            if (activity == null) {
                LogUtils.debug("ApplicationReceiver", "[onReceive] refActivity is null!");
                return;
            }
            // The action is matched case-insensitively, and any other action is ignored.
            if ("vivo.content.broadcast.drop.gesture"
                    .equalsIgnoreCase(intent.getAction())) {
                dispatchDropGesture(activity);
            }
        }
    };

    /**
     * Registration is deferred to the heavy worker, so a broadcast sent right after construction
     * may arrive before the receiver is registered.
     */
    public ApplicationReceiver(Activity activity) {
        LogUtils.debug("ApplicationReceiver", "[ApplicationReceiver] activity is " + activity);
        activityRef = new WeakReference<Activity>(activity);
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                registerReceiver();
            }
        });
    }

    private void dispatchDropGesture(final Activity activity) {
        // The down time is now and the event time is now plus 100 ms. A cancel needs no real
        // position, so x, y and meta state are all 0.
        int delay = 100;
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + delay, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
        // Dispatched synchronously on the calling thread. The receiver is registered with a null
        // scheduler, so this is the main thread.
        activity.getWindow().getDecorView().dispatchTouchEvent(motionEvent);
    }

    private void registerReceiver() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        IntentFilter filter = new IntentFilter("vivo.content.broadcast.drop.gesture");
        // From Android 14 on, a context-registered receiver must declare whether it is exported.
        // RECEIVER_EXPORTED lets other apps that hold the permission deliver the broadcast.
        if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.getApplication().registerReceiver(receiver, filter,
                    "vivo.content.permission.application.receiver", null);
        } else {
            activity.getApplication().registerReceiver(receiver, filter,
                    "vivo.content.permission.application.receiver", null, Context.RECEIVER_EXPORTED);
        }
    }

    public void setActivity(final Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
