/*
 * Checks that config pushes reach EvveVelComponentBlackListParser only when they are newer and
 * parse. A version 2 list blocking com.tencent.mm takes effect. A second version 2 list and a
 * broken version 3 list, both naming com.vivo.browser, are then both refused. The content observer
 * on the updateConfig uri must be registered and visible before the first push.
 */
package com.vivo.contentcatcher.configuration.config;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.capture.PersistentConfigMonitor;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentBlackListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigEngineReceiverTest {

    /**
     * Every push in this test goes to the EvveVelComponentBlackList config, with the raw JSON body
     * as content.
     */
    private static void push(String content) throws Exception {
        AppHost.pushConfig("EvveVelComponentBlackList", content);
    }

    @Test
    public void newerPushIsTakenOlderAndMalformedAreNot() throws Exception {
        assertTrue(AppHost.waitDexReady());
        Context ctx = app();
        // As the persistent service's start does (CatcherLifecycleManager.start).
        PersistentConfigMonitor.getInstance().init(ctx).registerContentObserver();
        Uri uri = Uri.parse("content://vivo.content.catcher.traffic.bus/updateConfig");
        // Polls the shadow resolver until an observer is on the uri, so no push is sent before
        // anything listens for it.
        assertTrue(AppHost.waitFor(() -> !shadowOf(ctx.getContentResolver()).getContentObservers(uri).isEmpty()));
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ComponentName browser = new ComponentName("com.vivo.browser", "com.vivo.browser.MainActivity");
        assertTrue(EvveVelComponentBlackListParser.isAllowPage(ctx, wechat));

        push("{\"version\":2,\"packageConfig\":[{\"packageName\":\"com.tencent.mm\"}]}");
        assertFalse(EvveVelComponentBlackListParser.isAllowPage(ctx, wechat));

        // This has the same version as the list now held, so it is refused as not newer. The next
        // push has a higher version but lacks its closing "]}", so it is refused too, and wechat
        // stays blocked while browser stays allowed.
        push("{\"version\":2,\"packageConfig\":[{\"packageName\":\"com.vivo.browser\"}]}");
        push("{\"version\":3,\"packageConfig\":[{\"packageName\":\"com.vivo.browser\"}");
        assertTrue(EvveVelComponentBlackListParser.isAllowPage(ctx, browser));
        assertFalse(EvveVelComponentBlackListParser.isAllowPage(ctx, wechat));
        assertTrue(AppHost.logged("ContentCatcher-ConfigEngineReceiver", "not newer"));
    }
}
