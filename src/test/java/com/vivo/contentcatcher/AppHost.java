/*
 * Test helpers that stand in for the device around the app. They poll conditions while running the
 * Robolectric main looper, wait for the app's loading and its queued bridge actions, push configs
 * by explicit broadcast, and search the captured log.
 */
package com.vivo.contentcatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.components.ConfigEngineReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Checks about every 20 ms for at most 10 s, idling the main looper before each check so
        // posted work can change the condition. On timeout it returns false rather than throwing,
        // and exceptions from the condition propagate.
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
        AtomicBoolean ran = new AtomicBoolean();
        // bridge actions run in turn, so this one ends after those queued before it
        manager.addBridgeAction(() -> ran.set(true));
        return waitFor(() -> manager.isDexReady() && ran.get());
    }

    /** Pushes a config list as the config engine does, to the ConfigEngineReceiver component. */
    public static void pushConfig(String name, String content) throws Exception {
        app().sendBroadcast(new Intent().setComponent(new ComponentName(app(), ConfigEngineReceiver.class))
                .putExtra("configName", name).putExtra("configContent", content));
        // A condition that is already true makes waitFor idle the main looper once, letting the
        // broadcast just sent be delivered before returning.
        waitFor(() -> true);
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tag must match exactly, while the text only needs to appear somewhere in the
            // message.
            if (item.tag.equals(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
