/*
 * Harness that plays the device for the gesture tests. start installs the package, puts an app on
 * top, creates the persistent service and waits for the tagged component to log that it added its
 * input monitor. The tests always call start before any touch. touch builds MotionEvents and hands
 * them straight to the InputMonitorManager singleton. hold advances the main looper's clock and
 * then flushes the press worker's queue. started and posted read effects back from the
 * started-service queue and from the log.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static com.vivo.contentcatcher.AppHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.common.observer.input.InputMonitorManager;
import com.vivo.contentcatcher.persistent.daemon.PersistentService;
import com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Collections;

/** Plays the screen: an app on top, the persistent service up, touches given to the input monitor. */
final class Gestures {
    /** Waits until the component logging under tag has added its input monitor. */
    static void start(String evveVelMeta, String tag) throws Exception {
        assertTrue(AppHost.waitDexReady());
        // A 200-ms long-press time lets holds of 250 or 350 ms cross it.
        ShadowSystemProperties.override("persist.sys.content.long.press.time", "200");
        PersistentServiceTest.install("com.vivo.evvevel", 1, evveVelMeta, true);
        top("com.example.app", "Main");
        Robolectric.buildService(PersistentService.class).create();
        assertTrue(waitFor(() -> logged("ContentCatcher-" + tag, "add Input Monitor")));
    }

    static void top(String pkg, String cls) {
        // Only one task is set, so the running-task list reports just this top activity; for
        // example ("com.example.app", "Main") gives com.example.app.Main.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + "." + cls);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** action 0 down, 1 up, 2 move, 5 / 6 second finger down / up; one (x, y) pair per finger. */
    static void touch(int action, float... xy) {
        // One pointer per (x, y) pair with ids 0 to n-1; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // For actions 5 and 6, OR-ing 0x100 sets pointer index 1 in the action's index bits, so 5
        // becomes 0x105 and the second finger is the one going down or up.
        InputMonitorManager.getInstance().onInputEvent(MotionEvent.obtain(0, 0,
                action > 2 ? action | 0x100 : action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Lets ms pass on the clock the press timers use, and waits for those due. */
    static void hold(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // runWithScissors posts an empty task to the press worker and blocks up to 1000 ms until
        // it runs, so every task queued there before it has finished.
        assertTrue(FingerPressWorker.getInstance().getHandler().runWithScissors(() -> { }, 1000));
    }

    /** The next started intent with this action. */
    static Intent started(String action) {
        // Non-matching intents ahead of the match are consumed too, so a later call never sees
        // them.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    static boolean posted(int group, int event) throws Exception {
        // The trailing comma keeps event=1 from matching a line with event=13.
        return waitFor(() -> logged("ContentCatcher-TrafficBusProxy", "group=" + group + ", event=" + event + ","));
    }
}
