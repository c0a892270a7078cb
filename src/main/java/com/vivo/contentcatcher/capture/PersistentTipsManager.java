/*
 * Watches activity pause and resume events and asks the bridge to pull tips for whitelisted
 * components. The listener is registered only if the com.vivo.Tips package is installed, which is
 * checked on the heavy worker during initialize. Each event is checked on the heavy worker against
 * the whitelist and a global setting. A single reusable task is then scheduled 3 seconds later,
 * with at most one scheduling per 3-second window.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.persistent.config.tips.TipsActivityChangeWhiteListParser;

import java.util.Arrays;

public class PersistentTipsManager implements ComponentLifecycle {

    private Context context;
    private ProxyBridgeManager host;
    private PullTipsTask pullTask;
    private long notifyTime;
    /**
     * A resumed activity is reported as type 1 and a paused one as type 2.
     */
    private final ActivityCallback activityListener = new ActivityCallback() {
        @Override
        public void activityPaused(int type, int taskId, ComponentName componentName) {
            notifyTipsActivityChange(2, componentName);
        }

        @Override
        public void activityResumed(int type, int taskId, ComponentName componentName) {
            notifyTipsActivityChange(1, componentName);
        }
    };

    /**
     * One instance is kept and updated, so a run always posts whatever type and component were
     * written last.
     */
    private static class PullTipsTask implements Runnable {

        private int activityType;
        private ComponentName componentName;
        private ProxyBridgeManager host;

        public void setActivityType(int activityType) {
            this.activityType = activityType;
        }

        public void setComponentName(ComponentName componentName) {
            this.componentName = componentName;
        }

        @Override
        public void run() {
            LogUtils.debug("PersistentTips", "[run],pull tips executed ");
            // Bridge code 5, sub-code 6, carrying the component and activity type.
            BridgePoster poster = new BridgePoster(5,
                    6);
            poster.setComponentName(componentName);
            poster.setActivityType(activityType);
            host.postMessage(poster);
        }

        private PullTipsTask(int type, ComponentName componentName, ProxyBridgeManager host) {
            this.activityType = type;
            this.componentName = componentName;
            this.host = host;
        }
    }

    public PersistentTipsManager(ProxyBridgeManager host) {
        this.host = host;
    }

    /**
     * Throttles pulls. notifyTime starts at 0, so an event at uptime 10000 passes the check and
     * schedules a run at 13000. An event at 11500 has an interval of 1500, so nothing new is
     * scheduled. It still overwrites the shared task's fields, so the run at 13000 posts the 11500
     * event's values.
     */
    private void delayPullTips(int type, ComponentName componentName, ProxyBridgeManager host) {
        if (pullTask == null) {
            pullTask = new PullTipsTask(type, componentName, host);
        } else {
            pullTask.setActivityType(type);
            pullTask.setComponentName(componentName);
        }
        long currentTime = SystemClock.uptimeMillis();
        long interval = currentTime - notifyTime;
        LogUtils.debug("PersistentTips", "[delayPullTips] time interval is:" + interval
                + ",currentTime:" + currentTime + ",mNotifyTime:" + notifyTime);
        if (interval > 3000L) {
            // Records when a run was scheduled. Events skipped by the throttle do not move this
            // window.
            notifyTime = SystemClock.uptimeMillis();
            WorkerThreads.getInstance().postToHeavyDelayed(pullTask, 3000L);
        }
    }

    /**
     * The global setting holds ';'-separated codes. For example, with "3;7" and a mapped code of
     * "7" the result is true. A missing setting gives false.
     */
    private boolean isMappedCodeMatch(ComponentName componentName) {
        String tipsNotificationPageNum = Settings.Global.getString(context.getContentResolver(),
                "tips_notification_page_num");
        if (tipsNotificationPageNum == null) return false;
        String mappedCode = TipsActivityChangeWhiteListParser.getTipsMappedCode(componentName);
        LogUtils.debug("PersistentTips",
                "[isMappedCodeMatch],tipsNotificationPageNum:"+tipsNotificationPageNum +",mappedCode:" + mappedCode);
        return Arrays.asList(tipsNotificationPageNum.split(";")).contains(mappedCode);
    }

    private void notifyTipsActivityChange(final int type, final ComponentName componentName) {
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                //check whether the target activity needs to notify the tips app
                boolean inWhiteList = TipsActivityChangeWhiteListParser.isInTipsActivityChangeWhiteList(context, type, componentName);
                if (inWhiteList) {
                    // A match means no pull is scheduled.
                    if (isMappedCodeMatch(componentName)) {
                        LogUtils.debug("PersistentTips", "[notifyTipsActivityChange],mapped code match,no need to pull ");
                        return;
                    }
                    delayPullTips(type, componentName, host);
                }
            }
        });
    }

    @Override
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                if (PackageUtils.isAppInstalled(PersistentTipsManager.this.context, "com.vivo.Tips")) {
                    ActivityMonitorManager.getInstance().addCallback(activityListener);
                }
            }
        });
    }

    @Override
    public void release() {
        // Removes the listener whether or not initialize actually added it.
        ActivityMonitorManager.getInstance().removeCallback(activityListener);
    }
}
