package com.vivo.contentcatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vivo.contentcatcher.proxy.ProxyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * Plays the device's part for tests and the start class: waits for the app's own threads and
 * runs the main looper.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until the subject code is loaded and the queued bridge actions have run. */
    public static boolean waitDexReady() throws Exception {
        ProxyManager manager = ProxyManager.getInstance(app());
        boolean ready = waitFor(manager::isDexReady);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return ready;
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
