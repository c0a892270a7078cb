/*
 * Runs the app with the mismatched asset so every dex pass fails, and counts failed passes through
 * the dexOptFail figure in the "main" preferences. Start gives one pass. Boot completed and user
 * present each queue one more, screen on queues none, and the test's own closing pass makes four.
 */
package com.vivo.contentcatcher.daemon;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.proxy.DexNotReadyTest;
import com.vivo.contentcatcher.proxy.ProxyManager;
import com.vivo.contentcatcher.proxy.util.HeavyWorkerThread;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicBoolean;

/** With the subject code never ready, each queued check is one more failed dex pass. */
@RunWith(DexNotReadyTest.WrongAssetRunner.class)
public class BootCompleteReceiverTest {

    /**
     * The closing brace makes the match exact: a count of 1 does not match "dexOptFail":14}.
     */
    private static boolean failedPasses(int count) {
        return app().getSharedPreferences("main", Context.MODE_PRIVATE)
                .getString("key_event_analysis", "").contains("\"dexOptFail\":" + count + "}");
    }

    @Test
    public void bootAndUserPresentQueueTheCheckOtherActionsDoNot() throws Exception {
        assertTrue(AppHost.waitFor(() -> failedPasses(1)));

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.waitFor(() -> true);
        // a last pass of our own: when it has ended, every pass queued before it has too
        AtomicBoolean done = new AtomicBoolean();
        ProxyManager.getInstance(app()).addBridgeAction(
                () -> HeavyWorkerThread.getInstance().runThread(() -> done.set(true)));
        assertTrue(AppHost.waitFor(done::get));
        // 1 at start + boot + user present + the closing pass = 4; a pass for screen on would have
        // made 5.
        assertTrue(failedPasses(4));
    }
}
