/*
 * Singleton that watches the fold state of flip devices on API 31 and later and tells registered
 * interrupt listeners when it changes. startMonitor builds a FoldStateListener on a heavy worker
 * thread and registers it with DeviceStateManager through reflection. Each fold change updates
 * mFolded, reports the fold counts and calls every listener with 1 when folded or 0 when unfolded.
 * stopMonitor drops the listeners at once and unregisters the callback on the worker thread.
 * isFlipOutScreen returns the last fold state seen.
 */
package com.vivo.contentcatcher.persistent.feature.evvevel.policy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.devicestate.DeviceStateManager;
import android.os.Build;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.GestureInterruptListener;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.SystemUtils;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.capture.WorkerThreads;
import com.vivo.contentcatcher.common.plugin.IMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class EvveVelDeviceStateMonitorPolicy implements IMonitor {

    private static final String TAG = "EvveVelDeviceStateMonitorPolicy";

    private static final String CLASS_DEVICE_MANAGER = "android.hardware.devicestate.DeviceStateManager";
    private static final String CLASS_DEVICE_STATE_CALLBACK = "android.hardware.devicestate.DeviceStateManager$DeviceStateCallback";

    @SuppressLint("StaticFieldLeak")
    private static volatile EvveVelDeviceStateMonitorPolicy sInstance;

    /**
     * The system service is static, so it is fetched only once and shared; it stays set after
     * unregistering.
     */
    private static Object sDeviceStateMs;

    /**
     * Built in startMonitor; stopMonitor passes this same object to unregisterCallback.
     */
    private DeviceStateManager.DeviceStateCallback mStateCallBack;

    /**
     * Starts false, so isFlipOutScreen reports unfolded until the first fold callback arrives.
     */
    private boolean mFolded = false;

    /**
     * Copy-on-write, so listeners can be added while cancelTask iterates over them.
     */
    private final List<GestureInterruptListener> mCancelListeners = new CopyOnWriteArrayList<>();

    private boolean mRegistered = false;

    private EvveVelDeviceStateMonitorPolicy() {
    }

    /**
     * Listeners are called in the order they were added. One that throws stops the rest from being
     * called for that change.
     */
    private void cancelTask(int touchDeviceState) {
        for (GestureInterruptListener cancelListener : mCancelListeners) {
            LogUtils.debug(TAG, "[cancelTask] cancelListener = " + cancelListener);
            cancelListener.onInterrupt(touchDeviceState);
        }
    }

    public static EvveVelDeviceStateMonitorPolicy getInstance() {
        if (sInstance == null) {
            synchronized (EvveVelDeviceStateMonitorPolicy.class) {
                if (sInstance == null) {
                    sInstance = new EvveVelDeviceStateMonitorPolicy();
                }
            }
        }
        return sInstance;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void registerStateListener(Context context, DeviceStateManager.DeviceStateCallback stateCallback) {
        try {
            // The flag is set before the call, so a repeated call returns early. Any failure
            // clears it again, so a later startMonitor can try again.
            if (mRegistered) {
                LogUtils.debug(TAG, "[registerStateListener] do nothing, listener is already registered.");
                return;
            }
            mRegistered = true;
            LogUtils.debug(TAG, "[registerStateListener] start");
            if (sDeviceStateMs == null) {
                // Only reached after startMonitor has checked the SDK level, so the class-based
                // lookup is available.
                sDeviceStateMs = context.getSystemService(DeviceStateManager.class);
            }
            // With the main executor, fold callbacks and the listener calls they make run on the
            // main thread, not on the worker thread that registered them.
            Executor executor = context.getMainExecutor();
            // The method is looked up with the explicit parameter types Executor and
            // DeviceStateCallback, so only that exact signature matches.
            ReflectUtils.invokeMethod(sDeviceStateMs, "registerCallback",
                    new Class[]{Executor.class, DeviceStateManager.DeviceStateCallback.class}, new Object[]{executor,
                            stateCallback});
        } catch (Exception e) {
            mRegistered = false;
            LogUtils.error(TAG, "[registerStateListener] Exception = " + e);
            String info = StringUtils.stackTraceToString(e);
            // Besides being logged, the failure's stack trace is sent to the reporter as text.
            PersistentCatcherReporter.getInstance().reportDevice(info);
        }

    }

    private void unRegisterStateListener(DeviceStateManager.DeviceStateCallback stateCallback) {
        // The callback is unregistered only when it was registered. The flag is cleared in every
        // case, including when the call throws.
        if (mRegistered) {
            try {
                LogUtils.debug(TAG, "[unRegisterStateListener] start");
                if (sDeviceStateMs != null) {
                    ReflectUtils.invokeMethod(sDeviceStateMs, "unregisterCallback",
                            new Class[]{DeviceStateManager.DeviceStateCallback.class}, stateCallback);
                }

            } catch (Exception e) {
                LogUtils.error(TAG, "[unRegisterStateListener] Exception = " + e);
            }
        }
        mRegistered = false;
    }

    /**
     * Null and duplicate listeners are ignored. The method returns this so calls can be chained.
     */
    public EvveVelDeviceStateMonitorPolicy addTaskCallback(GestureInterruptListener cancelListener) {
        if (cancelListener != null) {
            if (!mCancelListeners.contains(cancelListener)) {
                mCancelListeners.add(cancelListener);
            }
        }
        return this;
    }

    public boolean isFlipOutScreen() {
        return mFolded;
    }

    @Override
    public void startMonitor(Context context) {
        // Only API 31 and later on a flip device registers anything. Elsewhere mFolded stays false
        // and the listeners are never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SystemUtils.isFlipDevice()) {
            WorkerThreads.getInstance().postToHeavy(new Runnable() {
                @Override
                public void run() {
                    mStateCallBack = new DeviceStateManager.FoldStateListener(context, new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean folded) {
                            mFolded = folded;
                            LogUtils.debug(TAG, "[FoldStateListener] fold=" + folded);
                            // Folded reports the pair 1, 0; unfolded reports 0, 1.
                            VCodeReporter.getInstance().reportFold(mFolded ? 1 : 0, mFolded ? 0 : 1);
                            // A fold change ends any press in progress.
                            cancelTask(mFolded ? 1 : 0);
                        }
                    });
                    registerStateListener(context, mStateCallBack);
                }
            });
        } else {
            LogUtils.debug(TAG, "[startMonitor] do nothing, sdk = (" + Build.VERSION.SDK_INT + ") is less than 31 or device is not flip.");
        }
    }

    @Override
    public void stopMonitor() {
        // The listeners are cleared right away, so none of them hears a fold change after this,
        // even before the worker thread unregisters.
        mCancelListeners.clear();
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                unRegisterStateListener(mStateCallBack);
            }
        });
    }
}
