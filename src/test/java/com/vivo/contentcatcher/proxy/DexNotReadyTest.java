/*
 * Checks that with the mismatched asset the loader stays not ready. One dexOptFail is recorded in
 * the main preferences, ApplicationBaseWrapper logs that dex is not ready, and AppFeature never
 * logs onCreate.
 */
package com.vivo.contentcatcher.proxy;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** The app built with a subjectinfo that matches no subject.apk (pom.xml, app-wrongasset.apk). */
@RunWith(DexNotReadyTest.WrongAssetRunner.class)
public class DexNotReadyTest {

    /**
     * Takes Robolectric's build properties unchanged except android_resource_apk, whose path is
     * pointed from app.apk to app-wrongasset.apk in the same folder.
     */
    public static class WrongAssetRunner extends RobolectricTestRunner {
        public WrongAssetRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            // replace changes every occurrence of app.apk in the path; a missing property would
            // throw here.
            properties.setProperty("android_resource_apk", properties.getProperty("android_resource_apk")
                    .replace("app.apk", "app-wrongasset.apk"));
            return properties;
        }
    }

    @Test
    public void wrongSubjectInfoLeavesLoaderNotReady() throws Exception {
        String failed = "\"dexOptFail\":1";
        // The failure is recorded only some time after start, so the test polls for it before
        // checking the other effects.
        assertTrue(AppHost.waitFor(() -> app().getSharedPreferences("main", Context.MODE_PRIVATE)
                .getString("key_event_analysis", "").contains(failed)));
        assertFalse(ProxyManager.getInstance(app()).isDexReady());
        assertTrue(logged("ApplicationBaseWrapper", "dex is not ready!"));
        assertFalse(logged("ContentCatcher-AppFeature", "[onCreate]"));
    }
}
