/*
 * Builds the intents that start or cancel catching in the favorite package, and answers the
 * queries that gate the gesture feature. Every builder targets the same package and action and
 * differs only in its extras, with intentAction telling the kinds of request apart.
 * isEvveVelUninstalled computes its answer once and caches it in a static field for the rest of
 * the process.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.provider.Settings;
import android.view.MotionEvent;

public class EvveVelIntentHelper {

    public static boolean isTwoFingerEvent(MotionEvent event) {
        // True only for exactly two pointers; null, and events with one or three pointers, give
        // false.
        return event != null && event.getPointerCount() == 2;
    }

    //单指退出
    public static Intent buildCancelIntent(long downTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        // The down time goes out under event_time, the same key the other builders use for their
        // start time.
        intent.putExtra("event_time", downTime);
        intent.putExtra("cancel_event", true);
        intent.putExtra("intentAction", 6);
        return intent;
    }

    //双指滑动
    public static Intent buildMotionIntent(long startTime, PointF first, PointF second) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("event_time", startTime);
        intent.putExtra("supportMotion", true);
        // Coordinates are cast to int, which drops the fraction toward zero, so 120.8 becomes 120.
        // Each point is written under two key sets, pointX1/pointY1 and point1X/point1Y, with the
        // same values, so a reader of either naming gets them.
        intent.putExtra("pointX1", (int) first.x);
        intent.putExtra("pointY1", (int) first.y);
        intent.putExtra("pointX2", (int) second.x);
        intent.putExtra("pointY2", (int) second.y);
        intent.putExtra("point1X", (int) first.x);
        intent.putExtra("point1Y", (int) first.y);
        intent.putExtra("point2X", (int) second.x);
        intent.putExtra("point2Y", (int) second.y);
        intent.putExtra("intentAction", 4);
        return intent;
    }

    //双指退出
    public static Intent buildPressCancelIntent(long startTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        intent.putExtra("event_time", startTime);
        intent.putExtra("cancel_event", true);
        intent.putExtra("intentAction", 5);
        return intent;
    }

    //单指长按
    public static Intent buildPressStartIntent(PointF pointF, long pressStartTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.favorite");
        intent.setAction("vivo.favorite.start.catcher");
        // The point is written both as pointX/pointY and as point1X/point1Y. The press start time
        // uses its own key instead of event_time.
        intent.putExtra("pointX", (int) pointF.x);
        intent.putExtra("pointY", (int) pointF.y);
        intent.putExtra("point1X", (int) pointF.x);
        intent.putExtra("point1Y", (int) pointF.y);
        intent.putExtra("pressStartTime", pressStartTime);
        intent.putExtra("intentAction", 3);
        return intent;
    }

    /**
     * 获取长按手势类型
     */
    public static int getPressGestureType(Context context) {
        // Reads a global setting and falls back to 2 when the key is absent.
        return Settings.Global.getInt(context.getContentResolver(), "vivo.vision.pressgesture.type", 2);
    }

    /**
     * Caches the result of isEvveVelUninstalled for the process; null means not yet computed.
     */
    private static volatile Boolean sHasFetchUnInstalled = null;

    //收藏是否支持vTouch升级之后不存在的版本
    public static boolean isFavoriteVersionMatch(Context context) {
        // Reads a boolean meta-data flag declared by the favorite package.
        boolean ret = SystemUtils.getMetaDataBoolean(context, "com.vivo.favorite", "vivo.favorite.support.evvevel.uninstall");
        LogUtils.debug("PersistentEvveVelUninstallHelper", "[isFavoriteVersionMatch]," +
                "isFavoriteVersionMatch:" + ret);
        return ret;
    }

    public static boolean isEvveVelUninstalled(Context context) {
        LogUtils.debug("PersistentEvveVelUninstallHelper",
                "[isEvveVelUnInstalled] sHasFetchUnInstalled:"
                        + sHasFetchUnInstalled);
        // After the first call the cached value is returned, so installs or removals later in the
        // process are not seen.
        if (sHasFetchUnInstalled != null) {
            return sHasFetchUnInstalled;
        }

        boolean isEvveVelUninstalled;
        try {
            // Any failure in the package lookup is treated as not installed.
            isEvveVelUninstalled = PackageUtils.getPackageInfo(context, "com.vivo.evvevel") == null;//已安装vTouch为false
        } catch (Throwable throwable) {
            LogUtils.error("PersistentEvveVelUninstallHelper", "[isEvveVelUnInstalled]" +
                    " throwable =", throwable);
            isEvveVelUninstalled = true;
        }
        // The result is true only when the package is missing and its meta-data flag reads false.
        // A missing package whose flag is true gives false. When the package is installed the flag
        // is not read and the result is false.
        boolean isEvveVelLauncherSupportVision = true;
        if (isEvveVelUninstalled) {
            isEvveVelLauncherSupportVision = SystemUtils.getMetaDataBoolean(context, "com.vivo.evvevel", "vivo.evvevel.launcher.support.vision");
        }

        sHasFetchUnInstalled = isEvveVelUninstalled && !isEvveVelLauncherSupportVision;
        return sHasFetchUnInstalled;
    }
}
