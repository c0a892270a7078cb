/*
 * Starts the camera, recording and device-state monitor policies on initialize and stops the same
 * three on release, in the same order. addHandler is static and touches only two of the policy
 * singletons, so it works without an instance.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelCameraMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelDeviceStateMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

/**
 * Runs the camera, recording and device-state policies the filters and handlers rely on. A
 * recording start reaches the handlers as shouldCancelPress, a fold change as onInterrupt;
 * release stops the policies, which drops the handlers.
 */
public class EvveVelMonitorManager implements ComponentLifecycle {

    /**
     * The bridge argument is neither stored nor used.
     */
    public EvveVelMonitorManager(ProxyBridgeManager bridge) {
    }

    /**
     * The intersection bound requires one object that implements both callback interfaces. It is
     * registered once with each of the two policies and never with the camera policy.
     */
    public static <T extends PressCancelCallback & GestureInterruptListener> void addHandler(T handler) {
        EvveVelRecordingMonitorPolicy.getInstance().registerRecordListener(handler);
        EvveVelDeviceStateMonitorPolicy.getInstance().addTaskCallback(handler);
    }

    @Override
    public void initialize(Context context) {
        // The policies always receive the application context, never an Activity passed in by the
        // caller.
        Context appContext = context.getApplicationContext();
        EvveVelCameraMonitorPolicy.getInstance().startMonitor(appContext);
        EvveVelRecordingMonitorPolicy.getInstance().startMonitor(appContext);
        EvveVelDeviceStateMonitorPolicy.getInstance().startMonitor(appContext);
    }

    @Override
    public void release() {
        EvveVelCameraMonitorPolicy.getInstance().stopMonitor();
        EvveVelRecordingMonitorPolicy.getInstance().stopMonitor();
        EvveVelDeviceStateMonitorPolicy.getInstance().stopMonitor();
    }
}
