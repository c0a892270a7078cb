/*
 * A check posted to the heavy worker thread runs once, 60 seconds later, and kills this process if
 * its total PSS exceeds 40960 KB. The task does not post itself again, so each scheduleMemoryCheck
 * call yields at most one check.
 */
package com.vivo.contentcatcher.capture;

import android.os.Debug;
import android.os.Process;

public class MemorySafetyHelper {
    private static final String TAG = "MemorySafetyHelper";

    private static final Long CHECK_INTERVAL_MS = 60000L;
    private static final Long MEMORY_LIMIT_KB = 40960L;

    private static final Runnable checkMemoryTask = new Runnable() {
        @Override
        public void run() {
            if (getTotalPssKb() > MEMORY_LIMIT_KB) {
                LogUtils.debug(TAG, "[sCheckMemoryRunnable] big memory kill self");
                Process.killProcess(Process.myPid());
            }
        }
    };

    public static void cancelMemoryCheck() {
        WorkerThreads.getInstance().getHandler().removeCallbacks(checkMemoryTask);
    }

    public static void scheduleMemoryCheck() {
        WorkerThreads.getInstance().postToHeavyDelayed(checkMemoryTask, CHECK_INTERVAL_MS);
    }

    private static int getTotalPssKb() {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        return mi.getTotalPss();
    }
}
