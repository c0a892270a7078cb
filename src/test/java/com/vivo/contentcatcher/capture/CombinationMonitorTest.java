/*
 * Drives CombinationMonitor through the Gestures test helper with the evvevel switch on. A
 * two-finger touch held 350 ms, then a move and a lift, must post the expected messages, and a
 * trigger intent dispatched directly must post one more.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CombinationMonitorTest {

    @Test
    public void twoFingerCatchMovesAndEnds() throws Exception {
        Settings.System.putInt(app().getContentResolver(), "evvevel_switch", 1);
        Gestures.start("vivo.vision.support.doublefinger", "CombinationMonitor");
        Gestures.touch(0, 100, 200);
        Gestures.touch(5, 100, 200, 200, 200);
        Gestures.hold(350);
        assertTrue(Gestures.posted(2, 7));
        // The second finger touched at x 200, so the intent Gestures.started returns for the
        // TRIGGER action carries 200 as pointX2.
        assertEquals(200, Gestures.started("com.vivo.contentcatcher.action.TRIGGER").getIntExtra("pointX2", 0));
        Gestures.touch(2, 100, 300, 200, 300);
        assertTrue(Gestures.posted(2, 6));
        Gestures.touch(6, 100, 300, 200, 300);
        assertTrue(Gestures.posted(2, 2));

        // A toggle that always reports active and ignores setActive, handed to dispatchIntent.
        BooleanToggle down = new BooleanToggle() {
            public void setActive(boolean active) { }
            public boolean isActive() { return true; }
        };
        // Built from the same two points with an intentAction extra of 2, then passed with 3 to a
        // new monitor's dispatchIntent.
        Intent press = EvveVelDoubleFingerStarter.buildTriggerIntent(new PointF(100, 200), new PointF(200, 200), 1)
                .putExtra("intentAction", 2);
        new CombinationMonitor(new ProxyBridgeManager(app())).dispatchIntent(3, press, down);
        assertTrue(Gestures.posted(2, 4));
    }
}
