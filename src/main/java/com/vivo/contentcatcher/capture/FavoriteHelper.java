/*
 * Static helpers that read favorite-app settings and package data and check two-finger touch
 * points against the screen, a margin rectangle and free-form windows. The settings reads fall
 * back to defaults when a key is absent, and the package lookups answer false when the package or
 * its data is missing. The installed check caches its first successful answer in a static field.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;

public class FavoriteHelper {

    /**
     * Null until the first successful lookup; after that it is never refreshed, so a later install
     * or removal goes unseen until the process restarts.
     */
    private static Boolean favoriteInstalled;

    public static boolean isTwoFinger(MotionEvent ev) {
        // Needs exactly two pointers; null or any other count gives false.
        return ev != null && ev.getPointerCount() == 2;
    }

    public static Bundle buildValidationBundle(Context context, Intent intent, int intentAction) {
        // A null intent yields an empty Bundle, so getBoolean on either flag then gives false.
        if (intent == null) {
            return new Bundle();
        } else {
            // Missing coordinates default to 0.
            int coordinateX1 = intent.getIntExtra("pointX1", 0);
            int coordinateY1 = intent.getIntExtra("pointY1", 0);
            int coordinateX2 = intent.getIntExtra("pointX2", 0);
            int coordinateY2 = intent.getIntExtra("pointY2", 0);
            Point screenSize = ScreenUtils.getScreenRealSize(context);
            boolean validPosition = isInValidRect(context, intent, screenSize, coordinateX1, coordinateY1, coordinateX2, coordinateY2);
            boolean validScreenSize = ScreenUtils.areBothPointsInside(screenSize, coordinateX1, coordinateY1, coordinateX2, coordinateY2);

            Bundle bundle = new Bundle();
            bundle.putBoolean("isValidEdgePointer", validPosition);
            bundle.putBoolean("isValidScreenSize", validScreenSize);
            // The message is written only when a point falls outside the screen, with the parts
            // joined by File.separator; for a 1080 by 2400 screen, points (10,20) and (30,40) and
            // action 1, it reads "Point(1080, 2400)/10/20/30/40/1".
            if (!validScreenSize) {
                bundle.putString("ffpmMessage", screenSize.toString() + File.separator + coordinateX1 + File.separator + coordinateY1 + File.separator + coordinateX2 + File.separator + coordinateY2 + File.separator + intentAction);
            }

            return bundle;
        }
    }

    public static int getFavoriteAuthorization(Context context) {
        // Returns 0 when the setting is absent, which DoubleFingerTrigger treats as its type 13
        // case.
        return Settings.Global.getInt(context.getContentResolver(), "favorite_authorization", 0);
    }

    public static boolean isFavoriteOutdated(Context context) {
        PackageInfo info = PackageUtils.getPackageInfo(context, "com.vivo.favorite");
        // Versions below 3000100 count as outdated; a missing package gives false.
        return info != null && info.versionCode < 3000100;
    }

    public static boolean isFavoriteInstalled(Context context) {
        // If the lookup throws, the method returns false without caching, so the next call tries
        // again.
        try {
            if (favoriteInstalled == null) {
                favoriteInstalled = PackageUtils.getPackageInfo(context, "com.vivo.favorite") != null;
            }
            return favoriteInstalled.booleanValue();
        } catch (Throwable t) {
            LogUtils.error("FavoriteHelper", "[isAppInstalled] throwable =", t);
            return false;
        }
    }


    public static boolean isFavoriteSwitchOn(Context context) {
        // Only the value 1 means on; an absent setting reads as -1 and so counts as off.
        return Settings.Global.getInt(context.getContentResolver(), "favorite_switch", -1) == 1;
    }

    public static boolean isInFreeFormArea(Context context, Intent intent) {
        List<Rect> vivoFreeformBounds = SystemUtils.getVivoFreeformBounds(context);
        LogUtils.debug("FavoriteHelper", "[isInFreeFormArea] vivoFreeformBounds=" + vivoFreeformBounds);
        if (vivoFreeformBounds != null) {
            // -1 marks an absent extra. The single point is tested alone, while the pair needs all
            // four values non-negative and matches if either point lies inside a bound; for
            // example, with no pointX and points (100,200) and (900,200), a bound covering
            // (100,200) gives true.
            int x = intent.getIntExtra("pointX", -1);
            int y = intent.getIntExtra("pointY", -1);
            int x1 = intent.getIntExtra("pointX1", -1);
            int y1 = intent.getIntExtra("pointY1", -1);
            int x2 = intent.getIntExtra("pointX2", -1);
            int y2 = intent.getIntExtra("pointY2", -1);
            for (Rect rect : vivoFreeformBounds) {
                if (x >= 0 && y >= 0 && rect.contains(x, y)
                        || x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0
                        && (rect.contains(x1, y1) || rect.contains(x2, y2))) {
                    return true;
                }
            }
        }
        // Null bounds or no match gives false.
        return false;
    }

    public static boolean hasFingerMoved(PointF point1, PointF point2, MotionEvent ev) {
        // Missing inputs count as moved.
        boolean moved = true;
        if (point1 != null && point2 != null && ev != null) {
            // Reads pointer indices 0 and 1, so the event must carry at least two pointers;
            // DoubleFingerTrigger checks isTwoFinger first.
            float x = ev.getX(0);
            float y = ev.getY(0);
            float dx = Math.abs(x - point1.x);
            float dy = Math.abs(y - point1.y);
            double d1 = Math.sqrt((double) (dx * dx + dy * dy));
            // A straight-line distance above 45 px marks a finger as moved; for example, going
            // from (100,100) to (130,140) is 50 px and counts, while going to (120,120) is about
            // 28 px and does not.
            boolean firstMoved = d1 > 45.0D;
            x = ev.getX(1);
            y = ev.getY(1);
            dx = Math.abs(x - point2.x);
            dy = Math.abs(y - point2.y);
            double d2 = Math.sqrt((double) (dx * dx + dy * dy));
            boolean secondMoved = d2 > 45.0D;
            if (!firstMoved && !secondMoved) {
                moved = false;
            }
        }

        return moved;
    }

    public static boolean isSupportSyncFavorite(Context context) {
        if (context == null) {
            return false;
        } else {
            boolean support = false;

            try {
                // Any failure, such as a missing package or absent meta-data, is caught and leaves
                // support false; only a positive meta-data value turns it on.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.vivo.favorite", PackageManager.GET_META_DATA);
                int supportValue = info.metaData.getInt("com.vivo.contentcatcher.support_sync_favorite", 0);
                if (supportValue > 0) {
                    support = true;
                }
            } catch (Throwable t) {
                LogUtils.error("FavoriteHelper", "[isSupportSyncFavorite] exception is " + t);
            }

            return support;
        }
    }

    public static boolean isInValidRect(Context context, Intent intent, Point size, int coordinateX1, int coordinateY1, int coordinateX2, int coordinateY2) {
        if (intent == null) {
            // A null intent counts as valid.
            return true;
        } else {
            // The rectangle keeps a 32 dp margin on the left and right, three status-bar heights
            // at the top and none at the bottom; for a 1080 by 2400 screen with 96 px margins and
            // an 80 px status bar it is (96, 240, 984, 2400).
            int spaceLeftAndRight = ScreenUtils.dpToPx(context, 32.0F);
            int spaceTop = ScreenUtils.getStatusBarHeight(context) * 3;
            int spaceBottom = 0;
            Rect validRect = new Rect(spaceLeftAndRight, spaceTop, size.x - spaceLeftAndRight, size.y - spaceBottom);
            LogUtils.debug("FavoriteHelper", "validRect is " + validRect + ", pointX1:" + coordinateX1 + ", pointY1:" + coordinateY1 + ", pointX2:" + coordinateX2 + ", pointY2:" + coordinateY2);
            // Rect.contains includes the left and top edges but excludes the right and bottom
            // ones, and both points must pass.
            return validRect.contains(coordinateX1, coordinateY1) && validRect.contains(coordinateX2, coordinateY2);
        }
    }
}
