package com.vivo.contentcatcher.daemon;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretCodeReceiverTest {

    @Test
    public void secretCodeShowsVersionFromManifest() throws Exception {
        app().sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://1")));
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("版本号:6.9.6.0,code:6960", ShadowToast.getTextOfLatestToast());
    }
}
