/*
 * Feeds single-finger touch input into a long-press handler and starts the camera, recording,
 * device-state and package monitors. initialize keeps the application context and initialises the
 * handler with it. It then posts a task to the heavy worker thread that decides whether the
 * monitors are registered at all. release stops the camera and recording monitors and removes the
 * input callback. The input callback, the recording listener and the device-state task callback
 * all share one handler, so all three drive the same gesture state.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.vivo.contentcatcher.common.observer.input.InputMonitorCallBackWrapper;
import com.vivo.contentcatcher.common.observer.input.InputMonitorManager;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelCameraMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelDeviceStateMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

public class EvveVelInputFeature implements ComponentLifecycle {
    private final InputMonitorCallBackWrapper inputCallback = new InputMonitorCallBackWrapper() {
        // Only MotionEvents are passed on to the gesture handler; other input event types are
        // ignored, and the callback returns false for every event.
        @Override
        public boolean onKeyEvent(InputEvent event) {
            if (event instanceof MotionEvent) {
                MotionEvent motionEvent = (MotionEvent) event;
                gestureHandler.onTouchEvent(motionEvent);
            }
            return false;
        }

        @Override
        public void onUnregisterInputMonitor() {
            gestureHandler.reset();
        }
    };

    private EvveVelLongPressPolicy gestureHandler;
    private Context appContext;

    public EvveVelInputFeature(ProxyBridgeManager proxyBridge) {
        gestureHandler = new EvveVelLongPressPolicy(proxyBridge);
    }

    /**
     * 在后台线程开启单指input输入监听
     */
    private void startInputMonitor(final Context context) {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // The uninstall check runs on the worker thread. Returning here leaves the input
                // callback and every monitor unregistered.
                if (EvveVelIntentHelper.isEvveVelUninstalled(context)) {
                    LogUtils.debug("PersistentEvveVel", "[initializeSingleFingerInputMonitor] evveVel unInstalled");
                    return;
                }

                // Parsed as A || (B && C). The monitor is added when evveVel lacks double-finger
                // support, or when Favorite is installed without double-finger support.
                if (!CombinationHelper.isEvveVelSupportDoubleFinger(context)
                        || FavoriteHelper.isFavoriteInstalled(context)
                        && !CombinationHelper.isFavoriteSupportDoubleFinger(appContext)) {
                    InputMonitorManager.getInstance().addMonitor(inputCallback);
                    EvveVelCameraMonitorPolicy.getInstance().startMonitor(context);
                    // The handler is registered as a record listener before the recording monitor
                    // is started.
                    EvveVelRecordingMonitorPolicy.getInstance().registerRecordListener(gestureHandler);
                    EvveVelRecordingMonitorPolicy.getInstance().startMonitor(context);
                    EvveVelDeviceStateMonitorPolicy.getInstance().startMonitor(context);
                    EvveVelDeviceStateMonitorPolicy.getInstance().addTaskCallback(gestureHandler);
                    PersistentPackageMonitor.getInstance().start(context);
                    LogUtils.debug("PersistentEvveVel", "[initializeSingleFingerInputMonitor] add Input Monitor!");
                }
            }
        });
    }

    @Override
    public void initialize(Context context) {

        // appContext must be set before startInputMonitor posts its task, because the task reads
        // it when checking double-finger support for Favorite.
        appContext = context.getApplicationContext();
        gestureHandler.init(appContext);
        startInputMonitor(appContext);

    }

    @Override
    public void release() {
        EvveVelCameraMonitorPolicy.getInstance().stopMonitor();
        EvveVelRecordingMonitorPolicy.getInstance().stopMonitor();
        InputMonitorManager.getInstance().removeMonitor(inputCallback);
    }

}
