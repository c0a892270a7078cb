/*
 * Tests one-finger long presses with the persistent service running. A press that passes every
 * rule posts group 2 event 5 and starts the trigger intent, and lifting then posts event 1. Each
 * filter instead logs its reason and intercept event 201 and posts nothing in group 2: a recording
 * in progress, a blacklisted top component, an open camera, game mode and a visible input method.
 * The phases run in one order, and each undoes its own state before the next begins.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static com.vivo.contentcatcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LongPressFilterTest.ShownIme.class)
public class LongPressFilterTest {

    /** The platform's input method window, as tall as the test sets it. */
    @Implements(InputMethodManager.class)
    public static class ShownIme extends ShadowInputMethodManager {
        /**
         * Static, so it is shared across the run; the test sets it only in its last phase, so
         * earlier presses see zero height.
         */
        static int height;

        @Implementation
        protected int getInputMethodWindowVisibleHeight() {
            return height;
        }
    }

    /**
     * 250 ms crosses the 200-ms long-press time. No up is sent, so callers lift the finger
     * themselves.
     */
    private static void press() {
        ShadowLog.clear();
        Gestures.touch(0, 150, 300);
        Gestures.hold(250);
    }

    /** A press stopped by the rule whose reason holds the text, reported as an intercept. */
    private static void blocked(String reason) throws Exception {
        press();
        assertTrue(waitFor(() -> logged("ContentCatcher-CatcherFilterManager", reason)
                && logged("ContentCatcher-PersistentCatcherMonitor", "eventType:201")));
        // Lifting is checked against a log cleared by press, so any group 2 line would come from
        // this blocked press.
        Gestures.touch(1, 150, 300);
        assertFalse(logged("ContentCatcher-TrafficBusProxy", "group=2"));
    }

    private static void camera(String state) {
        app().sendBroadcast(new Intent("com.android.camera.ACTION_" + state + "_CAMERA").putExtra("packageName", "com.example.app"));
    }

    @Test
    public void heldFingerTriggersUnlessFilteredOrInterrupted() throws Exception {
        ContentResolver cr = app().getContentResolver();
        // The switch is set before start so the service sees it on.
        Settings.System.putInt(cr, "evvevel_switch", 1);
        Gestures.start(null, "PersistentEvveVel");
        // Only the blacklisted package is listed; the component check below puts one of its
        // activities on top.
        AppHost.pushConfig("EvveVelComponentBlackList", "{\"version\":2,\"packageConfig\":[{\"packageName\":\"com.tencent.mm\"}]}");
        press();
        assertTrue(Gestures.posted(2, 5));
        Intent trigger = Gestures.started("com.vivo.contentcatcher.action.TRIGGER");
        // The trigger carries the finger's y, 300, and a positive press start time.
        assertEquals(300, trigger.getIntExtra("pointY", 0));
        assertTrue(trigger.getLongExtra("pressStartTime", 0) > 0);
        Gestures.touch(1, 150, 300);
        assertTrue(Gestures.posted(2, 1));

        // a recording (microphone) that starts while the finger is down ends the press
        ShadowLog.clear();
        Gestures.touch(0, 150, 300);
        ShadowAudioManager audio = shadowOf(app().getSystemService(AudioManager.class));
        // The recording begins while the finger is still down.
        audio.setActiveRecordingConfigurations(Collections.singletonList(
                audio.createActiveRecordingConfiguration(1, 1, "com.example.app")), true);
        assertTrue(waitFor(() -> logged("ContentCatcher-EvveVelLongPressPolicy", "[shouldCancelPress]")));
        Gestures.hold(250);
        assertFalse(logged("ContentCatcher-EvveVelLongPressPolicy", "[doTriggerEvveVelGrab]"));
        Gestures.touch(1, 150, 300);
        // While the recording is still active, the next press is blocked for it.
        blocked("Recording App open");
        // 1.5 s of timers run before the next phase.
        Gestures.hold(1500);
        // a recording that stops and starts again is restricted from its new start
        String recording = "ContentCatcher-EvveVelRecordingMonitorPolicy";
        audio.setActiveRecordingConfigurations(Collections.emptyList(), true);
        assertTrue(waitFor(() -> logged(recording, "[removeRecordedItemsSync]")));
        audio.setActiveRecordingConfigurations(Collections.singletonList(
                audio.createActiveRecordingConfiguration(1, 1, "com.example.app")), true);
        assertTrue(waitFor(() -> logged(recording, "[addRecordingItemsSync]")));
        // the new recording's cancel check, queued on the press worker, runs before the next press
        Gestures.hold(0);
        blocked("Recording App open");
        Gestures.hold(1500);

        // The top app becomes the blacklisted package, then the default app is restored for the
        // camera phase.
        Gestures.top("com.tencent.mm", "plugin.voip.ui.VideoActivity");
        blocked("EvveVelComponentBlackList");
        Gestures.top("com.example.app", "Main");
        camera("OPEN");
        blocked("Camera App open");
        camera("CLOSE");
        // The game mode flag is cleared again right after its check so the input-method phase sees
        // only the IME rule.
        Settings.System.putInt(cr, "is_game_mode", 1);
        blocked("game mode");
        Settings.System.putInt(cr, "is_game_mode", 0);
        ShownIme.height = 400;
        blocked("ime range");
    }
}
