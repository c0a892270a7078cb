/*
 * Singleton that tracks which packages have just started recording audio, so a component counts as
 * restricted for 1500 ms after its package starts. startMonitor gets the AudioManager on a heavy
 * worker thread, seeds records from the active-recording parameter and registers a recording
 * callback. A microphone source in a change re-reads the active list, prunes stopped packages,
 * adds new ones with the current uptime and notifies press-cancel callbacks. A voice-communication
 * source marks the camera monitor as in a call; an empty change clears that mark and prunes.
 */
package com.vivo.contentcatcher.persistent.feature.evvevel.policy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PressCancelCallback;
import com.vivo.contentcatcher.capture.WorkerThreads;
import com.vivo.contentcatcher.common.plugin.IMonitor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EvveVelRecordingMonitorPolicy implements IMonitor {

    private static final String TAG = "EvveVelRecordingMonitorPolicy";


    /**
     * The key passed to AudioManager.getParameters; the reply is parsed as a semicolon-separated
     * package list that may hold empty parts.
     */
    private static final String KEY_GET_ACTIVE_RECORDING_PKG = "get_active_recording_pkg";

    @SuppressLint("StaticFieldLeak")
    private static volatile EvveVelRecordingMonitorPolicy sInstance;

    private AudioManager mAudioManager;

    /**
     * startTime is the uptime when the package was first seen recording. It is kept while the
     * package keeps recording, so the window runs from the start of the recording, not from each
     * change.
     */
    private static class RecordingItem {
        private String packageName;
        private long startTime;

        @Override
        public String toString() {
            return "RecordingItem{" +
                    "mPackageName='" + packageName + '\'' +
                    ", mRecordStartTime=" + startTime +
                    '}';
        }
    }

    /**
     * Keyed by the package name's hashCode, so two names with the same hash share one slot, and
     * lookups compare only hashes.
     */
    private SparseArray<RecordingItem> mRecordingItems = new SparseArray<>();

    private boolean mHasRegisterAudioRecordWatcher = false;

    /**
     * Copy-on-write, so callbacks can be registered while recordingCallback iterates over them.
     */
    private List<PressCancelCallback> mRecordingListeners = new CopyOnWriteArrayList<>();

    private EvveVelRecordingMonitorPolicy() {
    }

    private void addRecordingItems(String packageNames) {
        if (TextUtils.isEmpty(packageNames)) {
            return;
        }
        // For example, ";com.a;com.b;" splits into "", "com.a" and "com.b"; the empty part is
        // skipped.
        String[] recordingPkgs = packageNames.split(";");
        for (String pkg : recordingPkgs) {
            if (TextUtils.isEmpty(pkg)) {
                continue;
            }
            // An existing item keeps its startTime; only packages not yet present get the current
            // uptime.
            RecordingItem item = mRecordingItems.get(pkg.hashCode());
            if (item == null) {
                item = new RecordingItem();
                item.packageName = pkg;
                item.startTime = SystemClock.uptimeMillis();
                mRecordingItems.put(pkg.hashCode(), item);
            }
        }
    }

    private void addRecordingItemsAsync() {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // Pruning before adding makes the map match the current list while keeping old
                // start times. Listeners are notified only after the map has been updated.
                String packageNames = getRecordAppPackageName();
                removeRecordingItems(packageNames);
                addRecordingItems(packageNames);
                recordingCallback();
                LogUtils.debug(TAG, "[addRecordingItemsSync] packageNames is " + packageNames + ", size " + mRecordingItems.size());
            }
        });
    }

    public static EvveVelRecordingMonitorPolicy getInstance() {
        if (sInstance == null) {
            synchronized (EvveVelRecordingMonitorPolicy.class) {
                if (sInstance == null) {
                    sInstance = new EvveVelRecordingMonitorPolicy();
                }
            }
        }
        return sInstance;
    }

    @TargetApi(24)
    private String getRecordAppPackageName() {
        // Returns empty until startMonitor has set the manager, and removeRecordingItems reads
        // empty as nobody recording.
        if (mAudioManager == null) {
            return "";
        }
        String packages = mAudioManager.getParameters(KEY_GET_ACTIVE_RECORDING_PKG);
        // The parameter reply is preferred; the recording configurations are consulted only when
        // it is empty.
        if (!TextUtils.isEmpty(packages)) {
            return packages;
        }
        StringBuilder builder = new StringBuilder();
        List<AudioRecordingConfiguration> list = mAudioManager.getActiveRecordingConfigurations();

        for (AudioRecordingConfiguration config : list) {
            String packageName = getRecordClient(config);
            LogUtils.debug(TAG, "[getRecordAppPackageName] packageName is " + packageName);
            if (!TextUtils.isEmpty(packageName)) {
                // Builds the same shape as the parameter reply: each name is preceded by a
                // semicolon and a final one is added, so com.a and com.b give ";com.a;com.b;".
                builder.append(";").append(packageName);
            }
        }
        if (builder.length() > 0) {
            return builder.append(";").toString();
        }
        // Here packages is empty or null, so callers see no recorder.
        return packages;
    }

    @SuppressLint("DiscouragedPrivateApi")
    @TargetApi(24)
    private String getRecordClient(AudioRecordingConfiguration config) {
        if (config != null) {
            try {
                // The method is looked up by reflection on each call; any failure, like a null
                // config, yields an empty string.
                Method m = AudioRecordingConfiguration.class.getDeclaredMethod("getClientPackageName");
                return (String) m.invoke(config);
            } catch (Exception e) {
                LogUtils.error(TAG, "[getRecordClient] Exception = " + e);
            }

        }
        return "";
    }

    /**
     * Runs on the worker thread after the record map has been refreshed, calling shouldCancelPress
     * on each registered callback.
     */
    private void recordingCallback() {
        for (PressCancelCallback callback : mRecordingListeners) {
            callback.shouldCancelPress();
        }
    }


    @TargetApi(24)
    private final AudioManager.AudioRecordingCallback mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {

        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            super.onRecordingConfigChanged(configs);
            // Every config in the list is checked, and each microphone config posts its own
            // refresh. A non-empty list with neither source does nothing.
            if (configs != null && configs.size() > 0) {
                int size = configs.size();
                for (int i = 0; i < size; i++) {
                    int clientSource = configs.get(i).getClientAudioSource();
                    if (clientSource == MediaRecorder.AudioSource.MIC) {
                        LogUtils.debug(TAG, "[onRecordingConfigChanged] It is a Mic Call");
                        addRecordingItemsAsync();
                    } else if (clientSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
                        LogUtils.debug(TAG, "[onRecordingConfigChanged] It is a voice communication");
                        EvveVelCameraMonitorPolicy.getInstance().setVoiceCommunication(true);
                    }
                }
            } else {
                // A null or empty list means no app is recording.
                removeRecordedItemsAsync();
            }
        }
    };

    @TargetApi(24)
    private void registerAudioRecordWatcher() {
        if (!mHasRegisterAudioRecordWatcher && mAudioManager != null) {
            // A null handler means the callbacks arrive on the main looper; the heavier work is
            // posted to the worker thread from there.
            mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, null);
            mHasRegisterAudioRecordWatcher = true;
        } else {
            LogUtils.debug(TAG, "[registerAudioRecordWatcher] have registered.");
        }
    }

    private void removeRecordedItemsAsync() {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                String packageNames = mAudioManager.getParameters(KEY_GET_ACTIVE_RECORDING_PKG);
                removeRecordingItems(packageNames);
                LogUtils.debug(TAG, "[removeRecordedItemsSync] packageNames is " + packageNames + ", size " + mRecordingItems.size());
            }
        });
        // Cleared at once on the calling thread rather than on the worker, so the camera monitor
        // stops treating the device as in a call before the prune runs.
        EvveVelCameraMonitorPolicy.getInstance().setVoiceCommunication(false);

    }

    private void removeRecordingItems(String packageNames) {
        // No app recording any more: every item goes, so a new recording starts a new window.
        if (TextUtils.isEmpty(packageNames)) {
            mRecordingItems.clear();
            return;
        }
        String[] names = packageNames.split(";");
        // Survivors are collected into a new array and copied back after the clear, keeping their
        // start times. For example, a map holding com.a and com.b with a reply of ";com.a;" keeps
        // only com.a.
        SparseArray<RecordingItem> itemList = new SparseArray<>();
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            RecordingItem item = mRecordingItems.get(name.hashCode());
            if (item != null) {
                itemList.put(item.packageName.hashCode(), item);
            }
        }
        mRecordingItems.clear();
        int size = itemList.size();
        for (int i = 0; i < size; i++) {
            RecordingItem item = itemList.valueAt(i);
            mRecordingItems.put(item.packageName.hashCode(), item);
        }
    }

    @TargetApi(24)
    private void unregisterAudioRecordWatcher() {
        if (mHasRegisterAudioRecordWatcher && mAudioManager != null) {
            mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
            mHasRegisterAudioRecordWatcher = false;
        }
    }

    /**
     * 该应用开始录音后1500毫秒内视为受限
     */
    public boolean isRecordRestricted(ComponentName componentName) {
        if (componentName == null) {
            LogUtils.debug(TAG, "[isRecordRestricted] componentName is null");
            return false;
        }
        RecordingItem item = mRecordingItems.get(componentName.getPackageName().hashCode());
        if (item == null) {
            return false;
        }
        // Example: recording is seen at uptime 10000 ms. A query at 11200 ms gives 1200, which is
        // under 1500, so it returns true; a query at 11500 ms returns false, even though the
        // record stays until pruned.
        long deltaTime = SystemClock.uptimeMillis() - item.startTime;
        return deltaTime < 1500;
    }


    public void registerRecordListener(PressCancelCallback callback) {
        // Duplicates are skipped; null is not checked for.
        if (!mRecordingListeners.contains(callback)) {
            mRecordingListeners.add(callback);
        }
    }

    @Override
    public void startMonitor(Context context) {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                // The manager is set on the worker thread. Until this runs,
                // getRecordAppPackageName returns empty and the watcher stays unregistered.
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (mAudioManager != null) {
                    String packageNames = mAudioManager.getParameters(KEY_GET_ACTIVE_RECORDING_PKG);
                    LogUtils.debug(TAG, "[startMonitor] packageNames is " + packageNames);
                    addRecordingItems(packageNames);
                    registerAudioRecordWatcher();
                }
            }
        });
    }

    @Override
    public void stopMonitor() {
        // The listeners are dropped and the watcher removed on the calling thread. Existing
        // records in mRecordingItems are kept.
        mRecordingListeners.clear();
        unregisterAudioRecordWatcher();
    }
}
