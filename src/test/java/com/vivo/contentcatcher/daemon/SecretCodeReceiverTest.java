/*
 * Sends the secret-code broadcast and checks that the app answers with a toast naming its version
 * name and version code.
 */
package com.vivo.contentcatcher.daemon;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretCodeReceiverTest {

    @Test
    public void secretCodeShowsVersionFromManifest() throws Exception {
        // Robolectric matches manifest receivers by action only, so the code's uri is left out
        app().sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("版本号:6.9.6.0,code:6960", ShadowToast.getTextOfLatestToast());
    }
}
