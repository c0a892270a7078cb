/*
 * Drives two-finger presses through Gestures and checks two effects: which events the traffic bus
 * proxy logs, and which favorite intents are started, depending on two global settings. press puts
 * down one finger and then a second, and holds past the long-press time; lift removes both and
 * expects a cancel. The log and the started-service queue are shared across phases, so each phase
 * clears the log or drains the queue before it checks. The phases run in order, each building on
 * the settings left by the one before.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static com.vivo.contentcatcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DoubleFingerTriggerTest {
    private static final String FAVORITE = "vivo.favorite.start.catcher";

    /**
     * Clearing the log first means posted sees only this press's lines. A 350-ms hold exceeds the
     * 200-ms long-press time that Gestures.start sets.
     */
    private static void press() {
        ShadowLog.clear();
        Gestures.touch(0, 100, 200);
        Gestures.touch(5, 100, 200, 200, 200);
        Gestures.hold(350);
    }

    /** The favorite cancel that a started gesture owes. */
    private static boolean cancelled() throws Exception {
        // Drains the started-service queue, so the intents it reads are consumed. It is true once
        // one with cancel_event true appears in time.
        return waitFor(() -> {
            Intent cancel = Gestures.started(FAVORITE);
            return cancel != null && cancel.getBooleanExtra("cancel_event", false);
        });
    }

    /** Lifting after a start sends the favorite cancel. */
    private static void lift() throws Exception {
        Gestures.touch(6, 100, 200, 200, 200);
        Gestures.touch(1, 100, 200);
        assertTrue(cancelled());
    }

    @Test
    public void authorizationAndSwitchChooseTheEvent() throws Exception {
        ContentResolver cr = app().getContentResolver();
        PersistentServiceTest.install("com.vivo.favorite", 3000100, null, null);
        Gestures.start(null, "PersistentEvveVel");
        press();
        // With neither setting written, the press posts group 1 event 13, and the started intent
        // carries the second finger's x, 200.
        assertTrue(Gestures.posted(1, 13));
        assertEquals(200, Gestures.started(FAVORITE).getIntExtra("point2X", 0));
        ShadowLog.clear();
        lift();
        // Lifting after that press posts event 9.
        assertTrue(Gestures.posted(1, 9));

        // With both settings at 1, the press posts event 9 instead, and the intent carries
        // intentAction 1.
        Settings.Global.putInt(cr, "favorite_authorization", 1);
        Settings.Global.putInt(cr, "favorite_switch", 1);
        press();
        assertTrue(Gestures.posted(1, 9));
        assertEquals(1, Gestures.started(FAVORITE).getIntExtra("intentAction", 0));
        // a third finger ends the started gesture, with its cancel
        Gestures.touch(5, 100, 200, 200, 200, 300, 200);
        assertTrue(cancelled());
        Gestures.touch(1, 100, 200);

        // With the switch off but authorization still 1, the press is logged as intercept 201 and
        // nothing in group 1 is posted.
        Settings.Global.putInt(cr, "favorite_switch", 0);
        press();
        assertTrue(waitFor(() -> logged("ContentCatcher-PersistentCatcherMonitor", "eventType:201")));
        assertFalse(logged("ContentCatcher-TrafficBusProxy", "group=1"));
    }
}
