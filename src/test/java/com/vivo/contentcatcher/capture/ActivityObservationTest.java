/*
 * Tests how PersistentService reacts when the framework reports page changes, by calling the first
 * registered IActivityObserver directly and reading what was posted through PersistentServiceTest
 * helpers. setUp pushes three whitelists naming com.vivo.browser's MainActivity, installs the
 * favorite and Tips packages, and then creates the service. tearDown drains pending work before
 * destroying the service.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest.drainWorker;
import static com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest.install;
import static com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest.posted;
import static com.vivo.contentcatcher.persistent.daemon.PersistentServiceTest.posters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.persistent.daemon.PersistentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import vivo.contentcatcher.ActivityObserverRegistry;
import vivo.contentcatcher.IActivityObserver;

/** The framework's part is played through the observer it holds. */
@RunWith(RobolectricTestRunner.class)
public class ActivityObservationTest {
    private static final ComponentName LISTED = new ComponentName("com.vivo.browser", "com.vivo.browser.MainActivity");
    private ServiceController<PersistentService> service;
    private IActivityObserver framework;

    @Before
    public void setUp() throws Exception {
        assertTrue(AppHost.waitDexReady());
        // The fragment closes the entry, the list and the object, so each push is complete JSON,
        // for example
        // {"version":2,"applicationList":[{"childPackageName":"com.vivo.browser","childActivityList":["com.vivo.browser.MainActivity"]}]}.
        String page = "\"com.vivo.browser\",\"childActivityList\":[\"" + LISTED.getClassName() + "\"]}]}";
        AppHost.pushConfig("FavoriteActivityChangeWhiteList", "{\"version\":2,\"applicationList\":[{\"childPackageName\":" + page);
        AppHost.pushConfig("TipsActivityChangeWhiteList", "{\"version\":2,\"applicationList\":[{\"callType\":1,\"childPackageName\":" + page);
        AppHost.pushConfig("FavoriteActivityMonitorWhiteList", "{\"version\":2,\"list\":[{\"packageName\":\"com.vivo.browser\",\"config\":"
                + "[{\"type\":\"1\",\"eventType\":\"1\",\"activityNameList\":[\"" + LISTED.getClassName() + "\"]}]}]}");
        install("com.vivo.favorite", 3000000, "com.vivo.contentcatcher.support_sync_favorite", 1);
        install("com.vivo.Tips", 1, null, null);
        service = Robolectric.buildService(PersistentService.class).create();
        drainWorker();
        // The observer is read only after the service is created and drainWorker has run; get(0)
        // throws if nothing was registered.
        framework = ActivityObserverRegistry.getObservers().get(0);
    }

    @After
    public void tearDown() throws Exception {
        drainWorker();
        service.destroy();
    }

    private static long count(String text) {
        // Counts the posted texts that contain the substring; the tests pass "group=5, " with its
        // comma, so a group such as 50 does not match.
        return posters().stream().filter(p -> p.contains(text)).count();
    }

    @Test
    public void listedResumeSyncsFavoriteAndUnlistedSendsNothing() throws Exception {
        framework.activityResumed(1, 2, new ComponentName("com.other", "com.other.Main"));
        framework.activityResumed(1, 2, LISTED);
        // These expected strings spell out the posted objects field by field, so any change to
        // their field order or toString format breaks the match.
        assertTrue(posted("group=1, event=11, intent=null, componentName=" + LISTED
                + ", activityType=0, bridgeFavorite=BridgeFavorite{type=1, eventType=1, activityType=1,"
                + " activityNameList=[com.vivo.browser.MainActivity]}"));
        assertTrue(posted("group=1, event=12, intent=null, componentName=" + LISTED));
        // The unlisted page must leave no trace in any posted text.
        assertFalse(posters().toString().contains("com.other"));
    }

    @Test
    public void quickTipsChangesSendOnePullAfterTheDelay() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Three resumes, 4 s into the run and each followed by drainWorker, post no group 5 at
        // once.
        for (int i = 0; i < 3; i++) {
            framework.activityResumed(1, 2, LISTED);
            drainWorker();
        }
        assertEquals(0, count("group=5, "));
        // Only after 3 more seconds does a group 5, event 6 post appear. The count of exactly one
        // after draining shows that the three resumes gave a single pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(posted("group=5, event=6, intent=null, componentName=" + LISTED + ", activityType=1"));
        drainWorker();
        assertEquals(1, count("group=5, "));
    }
}
