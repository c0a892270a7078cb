/*
 * Pushes one config to each persistent config list and installs fake packages that the game and
 * long-touch checks read. It then asks each list's parser about one listed and one unlisted page
 * of the same package. Black-list parsers answer isAllowPage false for a listed page, so their
 * results are negated; white-list and game parsers answer true. The helpers only build component
 * names, fake packages and JSON entries.
 */
package com.vivo.contentcatcher.persistent.config;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.vivo.contentcatcher.AppHost;
import com.vivo.contentcatcher.capture.PersistentConfigMonitor;
import com.vivo.contentcatcher.persistent.config.combine.CombineComponentBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.*;
import com.vivo.contentcatcher.persistent.config.favorite.FavoriteActivityBlackListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigListsTest {

    /**
     * Appends the suffix to the package, so cn("com.tencent.mm", ".ui.LauncherUI") has class
     * com.tencent.mm.ui.LauncherUI; every suffix therefore starts with a dot.
     */
    private static ComponentName cn(String pkg, String cls) {
        return new ComponentName(pkg, pkg + cls);
    }

    /**
     * Adds a package to Robolectric's package manager with the given label and meta-data; meta may
     * be null.
     */
    private static void install(String pkg, String label, Bundle meta) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.metaData = meta;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The listed page matches its list, the unlisted one does not. */
    private static void listed(boolean listed, boolean unlisted) {
        // Both sides go into one assertion, so a failure does not show which of the two pages
        // answered wrongly.
        assertTrue(listed && !unlisted);
    }

    /** A package entry of the block lists: the whole package, or the widget's page only. */
    private static String pkg(String name, String widget) {
        // pkg("com.vivo.share", null) gives {"packageName":"com.vivo.share"}. With a widget suffix
        // the entry also lists that one page under widget.activityName, with the package prefixed.
        return "{\"packageName\":\"" + name + "\"" + (widget == null ? "}"
                : ",\"widget\":[{\"activityName\":\"" + name + widget + "\"}]}");
    }

    @Test
    public void pushedListsMatchOnlyListedPages() throws Exception {
        assertTrue(AppHost.waitDexReady());
        Context ctx = app();
        // As the persistent service's start does (CatcherLifecycleManager.start).
        PersistentConfigMonitor.getInstance().init(ctx);
        String mm = "com.tencent.mm", browser = "com.vivo.browser", news = "com.ss.android.article.news";
        String video = ".plugin.voip.ui.VideoActivity";
        // The same two entries go to both the EvveVel and the Combine black lists, so both parsers
        // are checked against one list: mm's VideoActivity page and all of com.vivo.share.
        String blocked = "{\"version\":2,\"packageConfig\":[" + pkg(mm, video) + "," + pkg("com.vivo.share", null) + "]}";
        AppHost.pushConfig("EvveVelComponentBlackList", blocked);
        AppHost.pushConfig("CombineComponentBlackList", blocked);
        AppHost.pushConfig("EvveVelGameComponentBlackList", "{\"version\":2,\"packageConfig\":[" + pkg(news, ".MiniGameActivity") + "]}");
        // Formats differ by list. The white lists use list and config with activityName, the
        // system app list uses packageConfig with includes, and the favorite list uses config with
        // activity.
        AppHost.pushConfig("EvveVelComponentWhiteList", "{\"version\":2,\"list\":[{\"packageName\":\"" + browser
                + "\",\"config\":[{\"activityName\":\"" + browser + ".MainActivity\"}]}]}");
        AppHost.pushConfig("EvveVelGameKeyWordWhiteList", "{\"version\":2,\"list\":[{\"packageName\":\"" + browser
                + "\",\"config\":[{\"activityName\":\"" + browser + ".GameNewsActivity\"}]}]}");
        AppHost.pushConfig("EvveVelSystemAppWhiteList", "{\"version\":2,\"packageConfig\":[{\"packageName\":"
                + "\"com.vivo.gallery\",\"includes\":[{\"activityName\":\"com.vivo.gallery.PhotoActivity\"}]}]}");
        AppHost.pushConfig("EvveVelGameAppNameBlackList", "{\"version\":2,\"appName\":[\"Chess\"]}");
        AppHost.pushConfig("FavoriteActivityBlackList", "{\"version\":2,\"ubFavoriteDoubleDelayTime\":2100,\"list\":"
                + "[{\"packageName\":\"com.vivo.share\"},{\"packageName\":\"com.bbk.launcher2\",\"config\":[{\"activity\":\"com.bbk.launcher2.Launcher\"}]}]}");
        Bundle meta = new Bundle();
        meta.putBoolean("vivo.evvevel.long_touch.shield", true);
        install("com.vivo.evvevel", "EvveVel", meta);
        install("com.chess.master", "Chess Master", null);
        install("com.vivo.browser", "Browser", null);

        // LauncherUI of the same package stays allowed because the entry lists only the video
        // page, not the whole package.
        listed(!EvveVelComponentBlackListParser.isAllowPage(ctx, cn(mm, video)),
                !EvveVelComponentBlackListParser.isAllowPage(ctx, cn(mm, ".ui.LauncherUI")));
        // A package entry without widgets blocks every page, so any class counts; no unlisted page
        // exists to check here, hence false.
        listed(!EvveVelComponentBlackListParser.isAllowPage(ctx, cn("com.vivo.share", ".Any")), false);
        listed(!CombineComponentBlackListParser.isAllowPage(ctx, cn(mm, video)),
                !CombineComponentBlackListParser.isAllowPage(ctx, cn(mm, ".ui.LauncherUI")));
        listed(EvveVelComponentWhiteListParser.isAllowPage(ctx, cn(browser, ".MainActivity")),
                EvveVelComponentWhiteListParser.isAllowPage(ctx, cn(browser, ".OtherActivity")));
        listed(EvveVelSystemAppWhiteListParser.checkSystemAppWhiteListV2(ctx, cn("com.vivo.gallery", ".PhotoActivity")),
                EvveVelSystemAppWhiteListParser.checkSystemAppWhiteListV2(ctx, cn("com.vivo.gallery", ".Other")));
        // The game name list holds "Chess" while the installed label is "Chess Master". The test
        // expects that package to count as a game, and the browser, labelled "Browser", not to.
        listed(EvveVelGameAppNameBlackListParser.isGameAppByAppName(ctx, "com.chess.master"),
                EvveVelGameAppNameBlackListParser.isGameAppByAppName(ctx, browser));
        listed(EvveVelGameComponentBlackListParser.isGameComponent(ctx, cn(news, ".MiniGameActivity")),
                EvveVelGameComponentBlackListParser.isGameComponent(ctx, cn(news, ".MainActivity")));
        listed(EvveVelGameKeyWordWhiteListParser.isAllowPage(ctx, cn(browser, ".GameNewsActivity")),
                EvveVelGameKeyWordWhiteListParser.isAllowPage(ctx, cn(browser, ".GameCenterActivity")));
        listed(FavoriteActivityBlackListParser.isInBlackActivityParseList(ctx, "com.bbk.launcher2", "com.bbk.launcher2.Launcher"),
                FavoriteActivityBlackListParser.isInBlackActivityParseList(ctx, "com.bbk.launcher2", "com.bbk.launcher2.Other"));
        // 2100 is the ubFavoriteDoubleDelayTime pushed above.
        assertEquals(2100, FavoriteActivityBlackListParser.getUpdateDoubleDelayTime());
    }
}
