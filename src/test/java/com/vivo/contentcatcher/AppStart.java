/*
 * Runs one Robolectric test that drives the started app through device events and prints what it
 * logs, asserting nothing. In order, it waits for the app to load, sends the boot broadcast, and
 * starts PersistentService from a daemon intent. It then plays a page resume and pause to the
 * registered observers and a press to the input monitor. Finally it asks for a grab in a fresh
 * activity and prints the result.
 */
package com.vivo.contentcatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.widget.TextView;

import com.vivo.contentcatcher.capture.ContentCatcherManagerImpl;
import com.vivo.contentcatcher.capture.DeathListener;
import com.vivo.contentcatcher.capture.IParseProcessResult;
import com.vivo.contentcatcher.common.observer.input.InputMonitorManager;
import com.vivo.contentcatcher.persistent.daemon.PersistentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import vivo.contentcatcher.ActivityObserverRegistry;
import vivo.contentcatcher.IActivityObserver;

/**
 * Starts the app as a device would (README, "Start"): Robolectric creates CatcherApplication
 * from the manifest, with the traffic bus provider and the receivers; this class does only the
 * host's part and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Entries logged before the stream is set are printed here first; from the next line on,
        // ShadowLog writes new entries straight to System.out.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // The boolean result is not checked, so a timeout does not stop the run.
        AppHost.waitDexReady();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // the daemon service starts the persistent service and asks it to keep the process alive
        Robolectric.buildService(PersistentService.class,
                new Intent("com.vivo.contentcatcher.action.daemonService.start")
                        .putExtra("packageName", "com.vivo.favorite")
                        .putExtra("startPersistServiceStatus", "1"))
                .create().startCommand(0, 1);
        // A condition that is already true makes waitFor just idle the main looper once, so work
        // the service posted runs.
        AppHost.waitFor(() -> true);

        // the framework: a page resumes and pauses, and a finger presses the screen
        ComponentName page = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        for (IActivityObserver observer : ActivityObserverRegistry.getObservers()) {
            observer.activityResumed(Process.myPid(), Process.myUid(), page);
            observer.activityPaused(Process.myPid(), Process.myUid(), page);
        }
        // Down at (150, 300) at time 0, the clock moved 1100 ms, then up with downTime 0 and
        // eventTime 1100, so the input monitor sees one press held 1.1 s.
        InputMonitorManager.getInstance().onInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        InputMonitorManager.getInstance().onInputEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 150, 300, 0));
        AppHost.waitFor(() -> true);

        // the framework inside a foreground app: a whole-page grab, answered over the result binder
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("hello");
        activity.setContentView(text);
        Bundle request = new Bundle();
        request.putInt("grabProcessType", 3);
        request.putBinder("IParseProcessResult", new IParseProcessResult.ParseProcessResultStub() {
            @Override
            public void onProcessResult(int kind, int code, Bundle result, int token) {
                System.out.println("grab result: kind " + kind + ", code " + code + ", " + result);
            }

            @Override
            public void setCallback(DeathListener listener) {
            }
        });
        new ContentCatcherManagerImpl(1, activity).copyNode(request);
        AppHost.waitFor(() -> true);
    }
}
