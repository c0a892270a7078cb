/*
 * Static helpers that decide whether and where long-press content grabbing applies. They read
 * system settings (provisioning, the evvevel switch, freeform, press delay), query the
 * com.vivo.evvevel content provider and package metadata, and test a touch point against screen
 * edges, the input-method panel and freeform windows. Touch coordinates come from
 * "pointX"/"pointY" extras of an Intent or Bundle, and screen size comes from ScreenUtils.
 * buildPointerBundle merges the edge and screen-size checks into one result Bundle, while
 * shouldGrab and shouldGrabWithoutSwitch combine the switch setting with the provider's answer.
 * Provider, metadata and reflection calls catch exceptions and fall back to false or null.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.FtFeature;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class EvveVelHelper {
    // 游戏
    private static final List<String> GAME_KEYWORDS = Arrays.asList("game", "unity3d", "cocos2dx");
    // 游戏引擎
    public static final List<String> ENGINE_KEYWORDS = Arrays.asList("unity3d", "cocos2dx");
    // 抖音、快手
    public static final String[] SHORT_VIDEO_PACKAGES = new String[] {
            "com.ss.android.ugc.aweme", // 抖音
            "com.ss.android.ugc.aweme.lite", // 抖音极速版
            "com.ss.android.ugc.live", // 火山小视频
            "com.smile.gifmaker", // 快手
            "com.kuaishou.nebula", // 快手极速版
    };

    /**
     * 读取系统设置 device_provisioned 的值。
     * @param context Context对象
     * @return true表示 device_provisioned 为 0，否则返回false
     */
    public static boolean isDeviceNotProvisioned(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // A default of -1 means a missing setting counts as provisioned, so only an explicit 0
        // returns true.
        return Settings.Global.getInt(contentResolver,
                Settings.Global.DEVICE_PROVISIONED, -1) == 0;
    }

    /**
     * 判断点是否在区域内
     * @param rect 区域
     * @param points 点集
     * @return true表示点集中有其中一个点位于区域内，否则返回false
     */
    public static boolean anyPointInRect(Rect rect, List<Point> points) {
        // Null or empty input returns false. Rect.contains treats right and bottom as exclusive
        // and also returns false for an empty rect.
        if (rect == null || points == null || points.isEmpty()) {
            return false;
        }
        for (Point point : points) {
            if (rect.contains(point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断点是否在区域内
     * @param rect 区域
     * @param points 点集
     * @return true表示点集中所有的点都位于区域内，否则返回false
     */
    public static boolean allPointsInRect(Rect rect, List<Point> points) {
        // An empty list returns false here instead of the vacuous true the loop alone would give.
        if (rect == null || points == null || points.isEmpty()) {
            return false;
        }
        for (Point point : points) {
            if (!rect.contains(point.x, point.y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构建点击事件的数据
     * @param context Context对象
     * @param event 点击事件
     * @param module 附加在ffpmMessage末尾的数值
     * @return Bundle对象，包含以下内容：<br/>
     *         isValidEdgePointer，true表示点击位置不在屏幕边缘区域内；<br/>
     *         isValidScreenSize，true表示点击位置与屏幕尺寸相符；<br/>
     *         ffpmMessage，仅当isValidScreenSize为false时存在，格式为“屏幕尺寸/X坐标/Y坐标/module”，以File.separator分隔<br/>
     */
    public static Bundle buildPointerBundle(Context context, Intent event, int module) {
        // With a null event the empty Bundle reads false for both booleans and has no ffpmMessage.
        if (event == null)
            return new Bundle();
        // Missing extras default to 0,0, which isValidEdgePointer rejects because the valid area
        // starts at 45 on both axes.
        int pointerX = event.getIntExtra("pointX", 0);
        int pointerY = event.getIntExtra("pointY", 0);
        Point screenSize = ScreenUtils.getScreenRealSize(context);
        boolean isValidEdgePointer = EvveVelHelper.isValidEdgePointer(context, event, screenSize, pointerX, pointerY);
        boolean isValidScreenSize = ScreenUtils.isPointInScreen(screenSize, pointerX, pointerY);
        Bundle result = new Bundle();
        result.putBoolean("isValidEdgePointer", isValidEdgePointer);
        result.putBoolean("isValidScreenSize", isValidScreenSize);
        if (!isValidScreenSize) {
            // Point.toString gives "Point(x, y)". With "/" as separator, a 1080x2400 screen, a
            // touch at 50,60 and module 1 give "Point(1080, 2400)/50/60/1".
            String ffpmInputInfo = screenSize.toString() + File.separator
                    + pointerX + File.separator + pointerY + File.separator + module;
            result.putString("ffpmMessage", ffpmInputInfo);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static String getShouldGrabContent(Context context) {
        ContentProviderClient contentProviderClient = null;
        String shouldGrabContent = null;
        // An unstable client is used so the provider's process dying does not take this caller
        // down with it. The finally block closes the client on every path, including the early
        // return.
        try {
            contentProviderClient = context.getApplicationContext().getContentResolver()
                    .acquireUnstableContentProviderClient(Uri.parse("content://com.vivo.evvevel.touchscan.shouldgrab"));
            if (contentProviderClient == null) {
                // Returns null when the provider is absent, and the shouldGrab methods treat that
                // as not "should_grab".
                return shouldGrabContent;

            }
            // Any exception from this call is logged and leaves the result null.
            Bundle resultDisable = contentProviderClient.call("shouldGrabContent", null, null);
            if (resultDisable != null) {
                shouldGrabContent = resultDisable.getString("shouldGrabContent");
            }
            LogUtils.debug("EvveVelHelper", "[getShouldGrabContentValue] shouldGrab is " + shouldGrabContent);
        } catch (Exception e) {
            LogUtils.error("EvveVelHelper", "[getShouldGrabContentValue] Exception " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(contentProviderClient);
        }
        return shouldGrabContent;
    }

    public static Long getTouchScanPressTimeDelay(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Falls back to 300 when the setting is absent.
        return Settings.System.getLong(resolver, "touch_scan_press_time_delay", 300);
    }

    public static boolean isEvveVelSwitchOn(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Only exactly 1 counts as on, so a missing setting (-1) reads as off.
        return Settings.System.getInt(contentResolver, "evvevel_switch", -1) == 1;
    }

    public static boolean isVivoPackage(String packageName) {
        // A prefix match on three prefixes, so null or empty names return false.
        return !TextUtils.isEmpty(packageName) && (packageName.startsWith("com.vivo")
                || packageName.startsWith("com.iqoo")
                || packageName.startsWith("com.bbk"));
    }

    /**
     * Whether EvveVel apply to the freeform.
     *
     * @param context {@link Context}
     * @return {@code true} if vivo freeform feature to be opened.
     */
    public static boolean isFreeFormEnabled(final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // An absent setting defaults to 0, which reads as disabled.
        return Settings.System.getInt(contentResolver, "smartmultiwindow_freeform", 0) == 1;
    }

    public static boolean isSupportShopMall(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.vivo.evvevel",
                    PackageManager.GET_META_DATA);
            // A missing package or a null metaData throws, and the catch turns either into false.
            boolean supportShopUrl = appInfo.metaData.getBoolean("vivo.vision.analysis.values", false);
            LogUtils.warn("EvveVelHelper", "[isSupportShopMall] supportShopUrl is " + supportShopUrl);
            return supportShopUrl;
        } catch (Exception e) {
            LogUtils.error("EvveVelHelper", "[isSupportShopMall] Exception = " + e);
        }
        return false;
    }

    /**
     * Check if the gesture point is in the range of input method panel or not.
     * @return true表示手势在输入法区域
     */
    public static boolean isInImeRange(final Context context,
                                       final Bundle gestureFrameBundle) {
        if (gestureFrameBundle == null) {
            return false;
        }

        try {
            // getInputMethodWindowVisibleHeight is a hidden API, so it is called by reflection
            int imeHeight = (Integer) ReflectUtils.invokeNoArg((InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE),
                    "getInputMethodWindowVisibleHeight");
            // A height of 0 means no input-method panel is showing, so no point can fall inside
            // it.
            if (imeHeight == 0) {
                return false;
            }
            int x = gestureFrameBundle.getInt("pointX", 0);
            int y = gestureFrameBundle.getInt("pointY", 0);
            int screenWidth = gestureFrameBundle.getInt("screenWidth", 0);
            int screenHeight = gestureFrameBundle.getInt("screenHeight", 0);
            LogUtils.debug("EvveVelHelper", "[inImeRange] imeHeight=" + imeHeight
                    + ",x=" + x + ",y=" + y + ",width=" + screenWidth
                    + ",height=" + screenHeight);
            // The panel is taken to be the bottom imeHeight pixels of the bundle's screenHeight.
            // For example, a height of 2400 and an IME of 900 put any y above 1500 inside.
            if (y > (screenHeight - imeHeight)) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.error("EvveVelHelper", "[inImeRange] exception=" + e);
        }
        return false;
    }

    /**
     * Whether to grab content while the evvevel switch is off.
     *
     * @param context {@link Context}
     * @return {@code true} if the evvevel switch is off and the evvevel provider returns "should_grab".
     */
    public static boolean shouldGrabWithoutSwitch(Context context) {
        // Because of short-circuiting, the provider is only queried when the switch is off.
        return !isEvveVelSwitchOn(context)
                && "should_grab".equals(getShouldGrabContent(context));
    }

    /**
     * Whether to grab content.
     *
     * @param context {@link Context}
     * @return {@code true} if the evvevel switch is on, or the evvevel provider returns "should_grab".
     */
    public static boolean shouldGrab(Context context) {
        // When the switch is on, this returns before the provider round trip.
        if (isEvveVelSwitchOn(context)) {
            return true;
        }
        return "should_grab".equals(getShouldGrabContent(context));
    }

    public static boolean isValidEdgePointer(final Context context,
                                             final Intent gestureEvent,
                                             final Point screenSize,
                                             final int pointerX,
                                             final int pointerY) {
        // A null gesture event counts as valid.
        if (gestureEvent == null) {
            return true;
        }
        Rect validRect = new Rect();
        // Curved screens get an extra 70 px margin on each side. On a 1080x2400 screen the flat
        // rect is 45..1035 by 45..2355 and the curved one is 115..965 by 115..2285, with right and
        // bottom exclusive.
        if (FtFeature.isFeatureSupport(FtFeature.FEATURE_CURVED_SCREEN_MASK)) {
            validRect.left = 10 + 70 + 35;
            validRect.right = screenSize.x - 70 - 45;
            validRect.top = 10 + 70 + 35;
            validRect.bottom = screenSize.y - 70 - 45;
        } else {
            validRect.left = 10 + 35;
            validRect.right = screenSize.x - 45;
            validRect.top = 10 + 35;
            validRect.bottom = screenSize.y - 45;
        }
        boolean isValid = validRect.contains(pointerX, pointerY);
        if (!isValid) {
            LogUtils.debug("EvveVelHelper", "[isValidEdgePointer] pointX is "
                    + pointerX + ", pointY is " + pointerY);
            LogUtils.debug("EvveVelHelper", "[isValidEdgePointer] screenWidth is "
                    + screenSize.x + ", screenHeight is " + screenSize.y);
        }
        return isValid;
    }

    /**
     * Check if the component is game or not.
     * @return true of game, otherwise false
     */
    public static boolean isGameComponent(ComponentName component) {
        if (component == null) {
            return false;
        }
        boolean isGame = false;
        // A case-insensitive substring match against the whole class-name string. For example,
        // "org.cocos2dx.lib.Cocos2dxActivity" matches "cocos2dx".
        String className = component.getClassName().toLowerCase();
        for (String keyword : GAME_KEYWORDS) {
            if (className.contains(keyword)) {
                isGame = true;
                break;
            }
        }
        return isGame;
    }

    public static boolean isInFreeFormArea(Context context, Intent event) {
        List<Rect> vivoFreeformBounds = SystemUtils.getVivoFreeformBounds(context);
        LogUtils.debug("EvveVelHelper", "[isInFreeFormArea] vivoFreeformBounds=" + vivoFreeformBounds);
        if (vivoFreeformBounds != null) {
            // Defaults of -1 mark missing coordinates, which the x >= 0 && y >= 0 test rejects. A
            // null bounds list returns false.
            int x = event.getIntExtra("pointX", -1);
            int y = event.getIntExtra("pointY", -1);
            for (Rect bounds : vivoFreeformBounds) {
                if (x >= 0 && y >= 0 && bounds.contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupportSystemAppControl(Context context) {
        boolean isSupportControl = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.vivo.evvevel",
                    PackageManager.GET_META_DATA);
            // Catching Throwable turns a missing package, missing metadata or any other failure
            // into false.
            isSupportControl = appInfo.metaData.getBoolean("vivo.evvevel.long_touch.shield", false);
            LogUtils.verbose("EvveVelHelper", "[isEvveVelSupportSystemAppControl] " +
                    "isSupportControl " + isSupportControl);
        } catch (Throwable e) {
            LogUtils.error("EvveVelHelper", "[isEvveVelSupportSystemAppControl] exception " + e);
        }
        return isSupportControl;
    }

    public static boolean isInImeRect(final Context context, final Intent event) {
        // Unlike isInImeRange, this reads coordinates from an Intent and gets the screen height
        // from ScreenUtils instead of the extras.
        if (event == null) {
            return false;
        }
        try {
            int imeHeight = (Integer) ReflectUtils.invokeNoArg((InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE),
                    "getInputMethodWindowVisibleHeight");
            if (imeHeight == 0) {
                return false;
            }
            int x = event.getIntExtra("pointX", 0);
            int y = event.getIntExtra("pointY", 0);
            Point screenSize = ScreenUtils.getScreenRealSize(context);
            LogUtils.debug("EvveVelHelper", "[isInImeRect] imeHeight=" + imeHeight
                    + ",x=" + x + ",y=" + y + ",width=" + screenSize.x
                    + ",height=" + screenSize.y);
            // Same bottom-band rule as isInImeRange. With a real height of 2400 and an IME of 800,
            // any y above 1600 is inside.
            if (y > (screenSize.y - imeHeight)) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.error("EvveVelHelper", "[isInImeRect] exception=" + e);
        }
        return false;
    }
}
