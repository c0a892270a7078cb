/*
 * Singleton monitor that tracks which packages hold the camera by listening to camera open and
 * close broadcasts. startMonitor stores the application context and registers the receiver on a
 * heavy worker thread. The receiver adds one record for each open and removes one matching record
 * for each close. isCameraRestricted returns false during a voice call, which the recording
 * monitor sets, and otherwise checks whether the component's package has an open record.
 */
package com.vivo.contentcatcher.persistent.feature.evvevel.policy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.WorkerThreads;
import com.vivo.contentcatcher.common.plugin.IMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EvveVelCameraMonitorPolicy implements IMonitor {

    private static final String TAG = "EvveVelCameraMonitorPolicy";

    private static final String ACTION_OPEN_CAMERA = "com.android.camera.ACTION_OPEN_CAMERA";
    private static final String ACTION_CLOSE_CAMERA = "com.android.camera.ACTION_CLOSE_CAMERA";

    /**
     * Holds only the application context set in startMonitor, never an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile EvveVelCameraMonitorPolicy sInstance;
    private Context mContext;

    /**
     * One record per open broadcast: a package that opens the camera twice gets two records, and
     * each close removes only one of them.
     */
    private static class RestrictedItem {

        private String packageName;
    }

    /**
     * A copy-on-write list, so the receiver can add and remove while isCameraRestricted iterates
     * on another thread; each loop sees a snapshot.
     */
    private final List<RestrictedItem> mBroadcastRestrictedItems = new CopyOnWriteArrayList<>();

    private volatile boolean mHaveRegistered = false;

    /**
     * Written by the recording monitor through setVoiceCommunication and read on other threads,
     * hence volatile.
     */
    private volatile boolean mIsVoiceCommunication = false;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtils.warn(TAG, "[onReceive] intent is null!");
                return;
            }
            String packageName = intent.getStringExtra("packageName");
            String camId = intent.getStringExtra("mCameraId");
            LogUtils.info(TAG, "[onReceive] intent is " + intent + "packageName is " + packageName + ", camId is " + camId);
            // Broadcasts without a package extra are ignored, so they never add or remove a
            // record.
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            if (ACTION_OPEN_CAMERA.equals(intent.getAction())) {
                RestrictedItem item = new RestrictedItem();
                item.packageName = packageName;
                mBroadcastRestrictedItems.add(item);
            } else if (ACTION_CLOSE_CAMERA.equals(intent.getAction())) {
                // The close match ignores case. Removing inside the loop is allowed on a
                // copy-on-write list, and the break limits each close to one record.
                for (RestrictedItem item : mBroadcastRestrictedItems) {
                    if (packageName.equalsIgnoreCase(item.packageName)) {
                        mBroadcastRestrictedItems.remove(item);
                        break;
                    }
                }
            }
        }
    };

    private EvveVelCameraMonitorPolicy() {

    }

    /**
     * Double-checked locking: volatile on sInstance keeps another thread from seeing an instance
     * that is only partly built.
     */
    public static EvveVelCameraMonitorPolicy getInstance() {
        if (sInstance == null) {
            synchronized (EvveVelCameraMonitorPolicy.class) {
                if (sInstance == null) {
                    sInstance = new EvveVelCameraMonitorPolicy();
                }
            }
        }
        return sInstance;
    }


    /**
     * A hit on plain package equality returns at once. On a miss, the whole list is emptied before
     * false is returned.
     */
    private boolean isBroadcastCameraRestricted(final ComponentName componentName) {
        for (RestrictedItem item : mBroadcastRestrictedItems) {
            if (componentName.getPackageName().equals(item.packageName)) {
                return true;
            }
        }
        mBroadcastRestrictedItems.clear();
        return false;
    }

    @TargetApi(24)
    private void registerCameraCallback() {
        // Guards against a second registerReceiver; only stopMonitor resets the flag.
        if (mHaveRegistered) {
            LogUtils.debug(TAG, "[registerCameraCallback] have registered.");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_OPEN_CAMERA);
        intentFilter.addAction(ACTION_CLOSE_CAMERA);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        mHaveRegistered = true;
    }


    /**
     * 语音通话时不限制，否则判断该应用是否正在使用相机
     */
    public boolean isCameraRestricted(ComponentName componentName) {
        LogUtils.debug(TAG, "[isCameraRestricted] componentName is " + componentName);
        // During a voice call every component is unrestricted, whatever the camera records hold.
        if (mIsVoiceCommunication) {
            return false;
        }

        return isBroadcastCameraRestricted(componentName);
    }

    /**
     * 设置当前是否处于语音通话
     */
    public void setVoiceCommunication(boolean isVoiceCommunication) {
        this.mIsVoiceCommunication = isVoiceCommunication;
    }

    @TargetApi(24)
    @Override
    public void startMonitor(Context context) {
        // The context is stored before posting because the receiver's registration, and later its
        // removal in stopMonitor, both use it. The receiver becomes active only when the worker
        // thread runs the post.
        mContext = context.getApplicationContext();
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                registerCameraCallback();
            }
        });
    }

    @TargetApi(24)
    @Override
    public void stopMonitor() {
        if (mHaveRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mHaveRegistered = false;
        }
    }
}
