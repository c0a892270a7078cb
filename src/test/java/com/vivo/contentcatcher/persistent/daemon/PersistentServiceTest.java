/*
 * Creates PersistentService after the subject code is ready and com.vivo.evvevel is installed,
 * then checks what its start and commands set going. That covers the activity observer, a
 * package-removed receiver, the config content observer, bridge posts seen as TrafficBusProxy log
 * lines, daemon keep-alive reports seen as started services, binding and the process kill on
 * package removal. Start work runs on the heavy worker, so tests poll with waitFor or drain that
 * worker. Tests that destroy the service create a new one, so tearDown always drains and destroys
 * a live service.
 */
package com.vivo.contentcatcher.persistent.daemon;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static com.vivo.contentcatcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.VCodeReporter;
import com.vivo.contentcatcher.capture.WorkerThreads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import vivo.contentcatcher.ActivityObserverRegistry;

@RunWith(RobolectricTestRunner.class)
public class PersistentServiceTest {
    /**
     * Tests append SHOP_URL, TRIGGER, daemonService.start or daemonService.bind to build command
     * actions.
     */
    private static final String ACTION = "com.vivo.contentcatcher.action.";
    private ServiceController<PersistentService> service;

    /** Installs a companion; a key sets its boolean or int meta-data. */
    public static void install(String pkg, int versionCode, String key, Object value) {
        // A Boolean value is stored with putBoolean, any other non-null value is cast to Integer,
        // and a null value leaves the bundle empty. Installing the same package again is how the
        // shop test gives com.vivo.evvevel its flag.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = new Bundle();
        if (value instanceof Boolean) {
            info.applicationInfo.metaData.putBoolean(key, (Boolean) value);
        } else if (value != null) {
            info.applicationInfo.metaData.putInt(key, (Integer) value);
        }
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The bus's log lines of the posters it took. */
    public static List<String> posters() {
        return ShadowLog.getLogsForTag("ContentCatcher-TrafficBusProxy").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    public static boolean posted(String text) throws Exception {
        // Matches against the list's joined string, so the text is searched across all messages
        // taken so far.
        return waitFor(() -> posters().toString().contains(text));
    }

    @Before
    public void setUp() throws Exception {
        assertTrue(AppHost.waitDexReady());
        install("com.vivo.evvevel", 1, null, null);
        service = Robolectric.buildService(PersistentService.class).create();
    }

    /** Lets the start's worker tasks finish, so none registers after the service is gone. */
    public static void drainWorker() throws Exception {
        // Each round posts a marker and waits up to 5 seconds for it to run; three rounds give
        // tasks queued by earlier tasks a turn as well.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            WorkerThreads.getInstance().postToHeavy(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    @After
    public void tearDown() throws Exception {
        drainWorker();
        service.destroy();
    }

    private boolean packageReceiverRegistered() {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_PACKAGE_REMOVED));
    }

    @Test
    public void startSetsMonitorsGoingAndDestroyReleasesThem() throws Exception {
        Uri config = Uri.parse("content://vivo.content.catcher.traffic.bus/updateConfig");
        // create alone registered exactly one observer, and destroy must remove it again.
        assertEquals(1, ActivityObserverRegistry.getObservers().size());
        assertTrue(waitFor(() -> packageReceiverRegistered()
                && !shadowOf(app().getContentResolver()).getContentObservers(config).isEmpty()));
        drainWorker();
        service.destroy();
        assertTrue(ActivityObserverRegistry.getObservers().isEmpty());
        assertTrue(waitFor(() -> !packageReceiverRegistered()
                && shadowOf(app().getContentResolver()).getContentObservers(config).isEmpty()));
        service = Robolectric.buildService(PersistentService.class).create();
    }

    @Test
    public void shopUrlGoesOverTheBridgeOnlyWhenSupported() throws Exception {
        // With no shop flag on com.vivo.evvevel, the first URL only logs and is not posted. After
        // the reinstall with vivo.vision.analysis.values true, the second is posted, so exactly
        // one group=4 line appears.
        service.withIntent(new Intent(ACTION + "SHOP_URL").putExtra("url", "a")).startCommand(0, 1);
        assertTrue(waitFor(() -> logged("ContentCatcher-EvveVelHelper", "supportShopUrl is false")));
        install("com.vivo.evvevel", 1, "vivo.vision.analysis.values", true);
        service.withIntent(new Intent(ACTION + "SHOP_URL").putExtra("url", "b")).startCommand(0, 2);
        assertTrue(posted("group=4, event=0"));
        List<String> shop = posters().stream().filter(p -> p.contains("group=4"))
                .collect(Collectors.toList());
        assertEquals(1, shop.size());
        assertTrue(shop.get(0).contains("intent=Intent { act=" + ACTION + "SHOP_URL"));
    }

    @Test
    public void daemonStartUpdatesKeepAliveAndBindGivesBinder() throws Exception {
        assertTrue(waitFor(() -> lastDaemonReport() != null));
        // startPersistServiceStatus "1" must give isNeedPersistProcessAlive true and "0" must give
        // false. Each read uses the opposite default, so a missing extra fails.
        service.withIntent(new Intent(ACTION + "daemonService.start").putExtra("packageName", "com.vivo.favorite")
                .putExtra("startPersistServiceStatus", "1")).startCommand(0, 1);
        assertTrue(lastDaemonReport().getBooleanExtra("isNeedPersistProcessAlive", false));
        service.withIntent(new Intent(ACTION + "daemonService.start").putExtra("packageName", "com.vivo.favorite")
                .putExtra("startPersistServiceStatus", "0")).startCommand(0, 2);
        assertFalse(lastDaemonReport().getBooleanExtra("isNeedPersistProcessAlive", true));
        // Only the daemonService.bind action gets a binder; other actions get null.
        assertNotNull(service.get().onBind(new Intent(ACTION + "daemonService.bind")));
        assertNull(service.get().onBind(new Intent(ACTION + "SHOP_URL")));
    }

    @Test
    public void aStartBeforeTheKeepAliveCheckListsTheCompanionOnce() throws Exception {
        // The setUp service is replaced by one started after com.vivo.favorite is installed with
        // its keep-alive flag.
        drainWorker();
        service.destroy();
        install("com.vivo.favorite", 1, "vivo.favorite.support.keep.alive.control", true);
        CountDownLatch held = new CountDownLatch(1);
        // Holds the heavy worker, so the new service's start tasks wait while the daemon start
        // with status "1" is handled first.
        WorkerThreads.getInstance().postToHeavy(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // An interrupt while holding is turned into a test failure.
                throw new AssertionError(e);
            }
        });
        service = Robolectric.buildService(PersistentService.class).create();
        service.withIntent(new Intent(ACTION + "daemonService.start").putExtra("packageName", "com.vivo.favorite")
                .putExtra("startPersistServiceStatus", "1")).startCommand(0, 1);
        // Releases the worker and lets the queued start tasks run; after a single "0" the report
        // must not ask for keep-alive.
        held.countDown();
        drainWorker();
        service.withIntent(new Intent(ACTION + "daemonService.start").putExtra("packageName", "com.vivo.favorite")
                .putExtra("startPersistServiceStatus", "0")).startCommand(0, 2);
        assertFalse(lastDaemonReport().getBooleanExtra("isNeedPersistProcessAlive", true));
    }

    private Intent lastDaemonReport() {
        // Keeps the last started intent with the daemon action, or null when none was started.
        Intent last = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if ("com.vivo.daemonService.action.contentcatcher.start".equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void triggerRegistersTheObserverAgain() {
        // Clearing first makes the count after TRIGGER show a fresh registration, not the one from
        // create.
        ActivityObserverRegistry.getObservers().clear();
        service.withIntent(new Intent(ACTION + "TRIGGER")).startCommand(0, 1);
        assertEquals(1, ActivityObserverRegistry.getObservers().size());
    }

    @Test
    public void faultAndVCodeReportsGoOverTheBridge() throws Exception {
        // The test expects the ANR report as group 50 event 100 and reportFold(1, 0) as group 51
        // event 203 on the bus.
        PersistentCatcherReporter.getInstance().reportAnr("stall");
        VCodeReporter.getInstance().reportFold(1, 0);
        assertTrue(posted("group=50, event=100"));
        assertTrue(posted("group=51, event=203"));
    }

    @Test
    public void removingAWatchedCompanionEndsTheProcess() throws Exception {
        // The package receiver appears only some time after create, so the removal broadcast waits
        // for it.
        assertTrue(waitFor(this::packageReceiverRegistered));
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.vivo.favorite")));
        // ShadowProcess records the kill of the test's own pid instead of ending the JVM.
        assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid())));
    }
}
