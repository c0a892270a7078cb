package com.vivo.contentcatcher.daemon;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootAndUserPresentRunTheDexCheckOtherActionsDoNot() throws Exception {
        AppHost.waitDexReady();
        SharedPreferences core = app().getSharedPreferences("core_data", Context.MODE_PRIVATE);
        String checked = "period_accumulator_dex_opt_frequent_acc_time_sign";
        core.edit().remove(checked).commit();

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.waitFor(() -> true);
        assertFalse(core.contains(checked));

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            app().sendBroadcast(new Intent(action));
            assertTrue(action, AppHost.waitFor(() -> core.contains(checked)));
            core.edit().remove(checked).commit();
        }
    }
}
