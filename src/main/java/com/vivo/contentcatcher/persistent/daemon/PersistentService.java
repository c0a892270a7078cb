/*
 * Long-lived Android service that owns the catcher lifecycle manager, the activity monitor
 * singleton and the daemon manager. It creates and starts them in onCreate and tears them down in
 * onDestroy. Start commands are routed by action: a shop URL intent goes to the lifecycle manager,
 * a daemon start intent to the daemon manager, and a trigger intent makes the activity monitor
 * retry its registration. Binding returns a binder only for the daemon bind action.
 */
package com.vivo.contentcatcher.persistent.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.CatcherLifecycleManager;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PersistDaemonManager;
import com.vivo.contentcatcher.capture.PersistentActivityMonitor;

public class PersistentService extends Service {

    private static final String TAG = "PersistentService";

    private static final String ACTION_SHOP_URL = "com.vivo.contentcatcher.action.SHOP_URL";
    private static final String ACTION_TRIGGER_PRESS = "com.vivo.contentcatcher.action.TRIGGER";

    private CatcherLifecycleManager mPersistentManager;
    private PersistDaemonManager mPersistDaemonManager;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG, "[onBind],executed:");
        // Only the daemon bind action gets a binder from the daemon manager; any other action gets
        // null, so that bind is not served.
        if (TextUtils.equals("com.vivo.contentcatcher.action.daemonService.bind", intent.getAction())
        ) {
            return mPersistDaemonManager.getIBinder(intent);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.info(TAG, "[onCreate]");
        // Uptime is used for the timing so the logged cost is not affected by wall-clock changes.
        long startTime = SystemClock.uptimeMillis();

        // The managers are built here, before any onStartCommand or onBind call, because both of
        // those dereference them without null checks.
        mPersistentManager = new CatcherLifecycleManager(this);

        mPersistentManager.start();

        PersistentActivityMonitor.getInstance().init(this);

        mPersistDaemonManager = new PersistDaemonManager(this);
        mPersistDaemonManager.initialize();

        long costTime = SystemClock.uptimeMillis() - startTime;
        LogUtils.debug(TAG, "[onCreate] cost time :" + costTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.info(TAG, "[onDestroy]");
        long startTime = SystemClock.uptimeMillis();

        // Teardown follows the order of onCreate: the lifecycle manager is stopped, the monitor
        // released, then the daemon status list cleared.
        mPersistentManager.stop();

        PersistentActivityMonitor.getInstance().release();

        mPersistDaemonManager.clearStatusList();
        long costTime = SystemClock.uptimeMillis() - startTime;
        LogUtils.info(TAG, "[onDestroy] cost time :" + costTime);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug(TAG, "[onStartCommand] intent is " + intent);
        // Any exception from the handlers is logged and swallowed, so a failing dispatch still
        // returns START_STICKY.
        try {
            // The three checks are independent ifs rather than else-ifs, and each action matches
            // at most one. The shop URL and trigger actions are compared ignoring case; the daemon
            // start action is compared exactly.
            if (intent != null && ACTION_SHOP_URL.equalsIgnoreCase(intent.getAction())) {
                mPersistentManager.dispatchIntent(intent);
            }

            if (intent != null && TextUtils.equals(intent.getAction(), "com.vivo.contentcatcher.action.daemonService.start")
            ) {
                mPersistDaemonManager.judgeNeedProcessAlive(intent);
            }

            if (intent != null && ACTION_TRIGGER_PRESS.equalsIgnoreCase(intent.getAction())) {
                PersistentActivityMonitor.getInstance().retryRegisterIfNeeded();
            }

        } catch (Exception e) {
            LogUtils.error(TAG, "[onStartCommand],Exception:" + e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // deliver a null intent, which the null checks above turn into a no-op.
        return START_STICKY;
    }
}
