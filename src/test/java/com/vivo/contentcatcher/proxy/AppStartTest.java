/*
 * Checks a normal start: subject.apk is present in the app's private apk directory, its md5 check
 * logs true, and the loaded code's AppFeature logs onCreate.
 */
package com.vivo.contentcatcher.proxy;

import static com.vivo.contentcatcher.AppHost.app;
import static com.vivo.contentcatcher.AppHost.logged;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartLoadsSubjectCodeAndCreatesAppFeature() throws Exception {
        assertTrue(AppHost.waitDexReady());
        // getDir creates the directory if absent, so only isFile tells whether the apk was
        // written.
        assertTrue(new File(app().getDir("apk", Context.MODE_PRIVATE), "subject.apk").isFile());
        assertTrue(logged("ContentCatcher-Proxy", "apk md5 check result:true"));
        assertTrue(logged("ContentCatcher-AppFeature", "[onCreate]"));
    }
}
