/*
 * Tests the bridge and transfer pipes against the traffic bus content provider. Posted
 * BridgePosters that carry intents end up started as services, in post order. JSTransferPipe reads
 * script assets by name. ImageTransferPipe pushes a file whose bytes read back through the
 * provider's pushBitmap path. setUp waits for dex readiness and builds a new ProxyBridgeManager
 * for each test.
 */
package com.vivo.contentcatcher.catcher.trafficway;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.capture.EvveVelIntentHelper;
import com.vivo.contentcatcher.capture.ImageTransferPipe;
import com.vivo.contentcatcher.capture.IoUtils;
import com.vivo.contentcatcher.capture.JSTransferPipe;
import com.vivo.contentcatcher.capture.ProxyBridgeManager;
import com.vivo.contentcatcher.common.bridge.BridgePoster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TrafficBusProxyTest {

    private static final Uri BUS = Uri.parse("content://vivo.content.catcher.traffic.bus");
    private static final String TRIGGER = "com.vivo.contentcatcher.action.TRIGGER";
    /**
     * A component set on the grab intent only to show that it is dropped before the intent starts.
     */
    private static final ComponentName UNDER_FINGER = new ComponentName("com.example.app", "com.example.app.Main");

    private ProxyBridgeManager bridge;

    @Before
    public void setUp() throws Exception {
        assertTrue(AppHost.waitDexReady());
        bridge = new ProxyBridgeManager(app());
    }

    @Test
    public void posterWithIntentEndsStarted() throws Exception {
        BridgePoster grab = new BridgePoster(2, 5);
        grab.setIntent(new Intent(TRIGGER).setPackage("com.vivo.contentcatcher").setComponent(UNDER_FINGER));
        bridge.postMessage(grab);
        BridgePoster cancel = new BridgePoster(1, 9);
        // The cancel intent is built for the favorite package with cancel_event true, as the
        // checks below confirm.
        cancel.setIntent(EvveVelIntentHelper.buildPressCancelIntent(7L));
        bridge.postMessage(cancel);
        List<Intent> started = new ArrayList<>();
        assertTrue(AppHost.waitFor(() -> {
            // Each poll drains every started intent into the list, so none is lost between polls.
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                started.add(i);
            }
            return started.size() >= 2;
        }));
        // the receiver is named by package and action, not by the app under the finger
        assertEquals(TRIGGER, started.get(0).getAction());
        // The started trigger keeps its package and action but has no component.
        assertNull(started.get(0).getComponent());
        assertEquals("com.vivo.favorite", started.get(1).getPackage());
        assertTrue(started.get(1).getBooleanExtra("cancel_event", false));
    }

    @Test
    public void scriptIsReadBackAndUnknownNameFails() throws Exception {
        String asset;
        try (InputStream in = app().getAssets().open("js/titleJs.js")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertFalse(asset.isEmpty());
        // loadJs returns exactly the asset text read as UTF-8, and an unknown name yields an empty
        // string rather than an exception.
        assertEquals(asset, JSTransferPipe.loadJs(app(), "titleJs"));
        assertEquals("", JSTransferPipe.loadJs(app(), "noSuchJs"));
    }

    /** A shorter image pushed after a longer one reads back alone, byte for byte. */
    @Test
    public void pushedImageReplacesTheLastOne() throws Exception {
        byte[] image = new byte[3000];
        // Seed 4 makes the bytes repeat on every run; the file is later cut to its first 29 bytes.
        new Random(4).nextBytes(image);
        File file = new File(app().getCacheDir(), "image.jpg");
        Files.write(file.toPath(), image);
        assertTrue(ImageTransferPipe.transferFile(app(), file.getPath()));
        image = Arrays.copyOf(image, 29);
        Files.write(file.toPath(), image);
        assertTrue(ImageTransferPipe.transferFile(app(), file.getPath()));
        InputStream in = app().getContentResolver().openInputStream(Uri.withAppendedPath(BUS, "pushBitmap"));
        // Exactly 29 bytes read back, so no tail of the earlier 3000-byte push remains.
        assertArrayEquals(image, in.readAllBytes());
        // on a JVM, closing a provider's descriptor needs java.io opened to Robolectric
        IoUtils.closeQuietly(in);
    }
}
