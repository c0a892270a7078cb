/*
 * Keeps one process-wide ActivityObserverDispatcher registered through ActivityMonitorHelper and
 * passes activity events on to the ActivityCallback listeners added to it. register() picks a mode
 * from the analyzer version: at version 2 or lower it registers once, and otherwise a Timer
 * registers right away and again every hour. retryRegister renews only the one-time mode.
 * unregister cancels the timer, clears all listeners and unregisters. The registered flag gates
 * both the timer task and retryRegister, so neither does anything after unregister.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import vivo.contentcatcher.ContentCatcherManagerFactory;
import vivo.contentcatcher.ViewAnalyzerFactory;

public class ActivityMonitorManager {

    @SuppressLint("StaticFieldLeak")
    private static ActivityMonitorManager instance;
    private final ActivityObserverDispatcher activityMonitor = new ActivityObserverDispatcher();

    private boolean registered;
    private Timer timer;

    private ActivityMonitorManager() {
    }

    public static ActivityMonitorManager getInstance() {
        if (instance == null) {
            synchronized (ActivityMonitorManager.class) {
                if (instance == null) {
                    instance = new ActivityMonitorManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses ViewAnalyzerFactory.versionCode when it is positive and otherwise
     * ContentCatcherManagerFactory.versionCode. For example, 0 and 2 give 2, so one registration
     * is enough, while a 3 from either source schedules the hourly renewal.
     */
    private boolean isOneTimeRegistrationEnough() {
        LogUtils.info("ActivityMonitorManager", "[needTimedRegistration]"
                + " ViewAnalyzerFactory: " + ViewAnalyzerFactory.versionCode
                + ", ContentCatcherManagerFactory: " + ContentCatcherManagerFactory.versionCode);
        int analyzerVer = ViewAnalyzerFactory.versionCode > 0
                ? ViewAnalyzerFactory.versionCode : ContentCatcherManagerFactory.versionCode;
        return analyzerVer <= 2;
    }

    public void addCallback(ActivityCallback callback) {
        activityMonitor.addListener(callback);
    }

    public void register(Context context) {
        registered = true;
        if (isOneTimeRegistrationEnough()) {
            ActivityMonitorHelper.registerActivityObserver(activityMonitor);
        } else {
            // timer is non-null only in the timed mode, and retryRegister checks this to tell the
            // two modes apart.
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The flag is re-checked on every run because unregister may happen between
                    // runs of the timer thread.
                    if (registered) {
                        ActivityMonitorHelper.unregisterActivityObserver(activityMonitor);
                        ActivityMonitorHelper.registerActivityObserver(activityMonitor);
                    }
                }
            };
            // A delay of 0 makes the first registration run on the timer thread rather than inside
            // register itself. The period is 3,600,000 ms.
            timer.schedule(timerTask, 0, TimeUnit.HOURS.toMillis(1));
        }
    }

    /**
     * Renews a one-time registration (no timer does it), in case the framework dropped the
     * observer.
     */
    public void retryRegister() {
        if (registered && timer == null) {
            ActivityMonitorHelper.unregisterActivityObserver(activityMonitor);
            ActivityMonitorHelper.registerActivityObserver(activityMonitor);
        }
    }

    public void removeCallback(ActivityCallback callback) {
        activityMonitor.removeListener(callback);
    }

    public void unregister() {
        if (registered) {
            if (timer != null) {
                timer.cancel();
            }
            // Listeners are cleared here, so callers must call addCallback again after a later
            // register.
            activityMonitor.clearListeners();
            ActivityMonitorHelper.unregisterActivityObserver(activityMonitor);
            registered = false;
        }
    }
}
