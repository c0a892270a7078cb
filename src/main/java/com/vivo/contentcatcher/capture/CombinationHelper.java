/*
 * Static helpers that decide whether a two-finger gesture should be handled. They measure finger
 * movement from MotionEvent pointers and read gesture flags from Settings.Global, from other apps'
 * manifest metadata or from a content provider. They also test touch points against the screen
 * edges, floating-window bounds and the visible input-method area. The point-based checks share
 * one contract: points arrive as the int extras pointX1, pointY1, pointX2 and pointY2, and
 * isInImeRectFromBundle copies them from a Bundle into an Intent so isInImeRect can be reused.
 * Metadata, content-provider and reflection lookups catch and log their failures and return false
 * instead.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.FtFeature;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;

public class CombinationHelper {
    /**
     * True only for an event with exactly two pointers; a null event or any other pointer count
     * gives false.
     */
    public static boolean isTwoFingerEvent(MotionEvent motionEvent) {
        if (null != motionEvent && motionEvent.getPointerCount() == 2) {
            return true;
        }

        return false;
    }

    /**
     * Uses a threshold of 48; see isPointerMovedBeyond.
     */
    public static boolean isPointerMoved(PointF pointF1, PointF pointF2, MotionEvent motionEvent) {
        return isPointerMovedBeyond(pointF1, pointF2, motionEvent, 48);
    }

    /**
     * Reports movement when either finger moved more than baseDistance from its start point, or
     * when the gap between the fingers grew or shrank by more than baseDistance; every comparison
     * is strict. The start points are pointF1 and pointF2, and the event must carry at least two
     * pointers because index 1 is read. Example with 48: the fingers start at (0,0) and (100,0)
     * and are now at (30,40) and (100,0); finger one moved 50, so the result is true, although the
     * gap only changed from 100 to about 80.6.
     */
    public static boolean isPointerMovedBeyond(PointF pointF1, PointF pointF2, MotionEvent motionEvent, int baseDistance) {
        // Defaults to true, so any null argument counts as moved.
        boolean isPointerMoved = true;

        if (null != pointF1 && null != pointF2 && null != motionEvent) {
            float xValue1 = motionEvent.getX(0);
            float yValue1 = motionEvent.getY(0);
            // 1. 第一个手指移动距离
            double distance1 = Math.sqrt(((xValue1 - pointF1.x) * (xValue1 - pointF1.x)) + ((yValue1 - pointF1.y) * (yValue1 - pointF1.y)));
            boolean isPointerMoved1 = distance1 > baseDistance;
            // 2. 第二个手指移动距离
            float xValue2 = motionEvent.getX(1);
            float yValue2 = motionEvent.getY(1);
            double distance2 = Math.sqrt(((xValue2 - pointF2.x) * (xValue2 - pointF2.x)) + ((yValue2 - pointF2.y) * (yValue2 - pointF2.y)));
            boolean isPointerMoved2 = distance2 > baseDistance;
            // 3. 两个手指间距离变化
            double baseDistance1 = Math.sqrt(Math.pow(xValue1 - xValue2, 2) + Math.pow(yValue1 - yValue2, 2));
            double baseDistance2 = Math.sqrt(Math.pow(pointF1.x - pointF2.x, 2) + Math.pow(pointF1.y - pointF2.y, 2));
            boolean isPointerMoved3 = Math.abs(baseDistance2 - baseDistance1) > baseDistance;

            isPointerMoved = isPointerMoved1 || isPointerMoved2 || isPointerMoved3;
        }

        return isPointerMoved;
    }

    /**
     * Same test with a threshold of 100.
     */
    public static boolean isPointerMovedFar(PointF pointF1, PointF pointF2, MotionEvent motionEvent) {
        return isPointerMovedBeyond(pointF1, pointF2, motionEvent, 100);
    }

    /**
     * Packs two validity flags for the pointX1..pointY2 extras, which default to 0 when absent. A
     * null intent yields an empty Bundle with neither flag, so readers get Bundle's default.
     */
    public static Bundle buildEdgeGestureBundle(Context context, Intent intent, int module) {
        if (intent == null) {
            return new Bundle();
        }

        Bundle bundle = new Bundle();
        int pointX1 = intent.getIntExtra("pointX1", 0);
        int pointY1 = intent.getIntExtra("pointY1", 0);
        int pointX2 = intent.getIntExtra("pointX2", 0);
        int pointY2 = intent.getIntExtra("pointY2", 0);
        Point sr = ScreenUtils.getScreenRealSize(context);
        boolean isValidEdgePointer = isValidEdgePointer(context, intent, sr, pointX1, pointY1, pointX2, pointY2);
        boolean isValidScreenSize = ScreenUtils.areBothPointsInside(sr, pointX1, pointY1, pointX2, pointY2);
        bundle.putBoolean("isValidEdgePointer", isValidEdgePointer);
        bundle.putBoolean("isValidScreenSize", isValidScreenSize);
        // The diagnostic string is added only when the screen-size check fails. It joins the
        // screen size, the four coordinates and module with File.separator, for example
        // "Point(1080, 2400)/1200/50/300/60/2" on Android.
        if (!isValidScreenSize) {
            String ffpmMessage = sr.toString() + File.separator + pointX1 +
                    File.separator + pointY1 + File.separator + pointX2 +
                    File.separator + pointY2 + File.separator + module;
            bundle.putString("ffpmMessage", ffpmMessage);
        }

        return bundle;
    }

	/**
	 * Reads a Settings.Global value, which is 0 when unset.
	 */
	public static int getGestureModificationHint(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		return Settings.Global.getInt(contentResolver, "vivo.vision.gesture.modification.hint", 0);
	}

    /**
     * Defaults to 1 when unset; getPressGestureTypeOrDefault reads the same key with a default
     * chosen by the caller.
     */
    public static int getPressGestureType(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Settings.Global.getInt(cr, "vivo.vision.pressgesture.type", 1);
    }

    public static int getPressGestureTypeOrDefault(Context context, int defaultValue){
        ContentResolver cr = context.getContentResolver();
        return Settings.Global.getInt(cr, "vivo.vision.pressgesture.type", defaultValue);
    }

    /**
     * An unset value reads as -1, so only a stored 1 counts as true; isGestureGuideShown and
     * isNewUser follow the same pattern.
     */
    public static boolean isFavoriteNewUser(Context context) {
        int value = Settings.Global.getInt(context.getContentResolver(), "vivo.favorite.newuser", -1);
        return value == 1;
    }

    public static boolean isFavoriteSupportDoubleFinger(Context context) {
        if (context == null) {
            return false;
        }

        boolean isSupport = false;

        // A missing package throws here, and so does an app without metadata (as a null-pointer on
        // metaData). Throwable is caught, so the result stays false.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.vivo.favorite", PackageManager.GET_META_DATA);
            isSupport = appInfo.metaData.getBoolean("vivo.favorite.support.doublefinger", false);
        } catch (Throwable e) {
            LogUtils.error("CombinationHelper", "[isFavoriteSupportDoubleFinger] exception is " + e);
        }

        LogUtils.info("CombinationHelper", "[isFavoriteSupportDoubleFinger] isFavoriteSupportDoubleFinger is " + isSupport);
        return isSupport;
    }

	/**
	 * Short-circuits to true when EvveVelHelper.isEvveVelSwitchOn reports on; only otherwise is
	 * the content provider queried through isEvveVelShouldGrab.
	 */
	public static boolean isDoubleFingerSupported(Context context) {
		if (EvveVelHelper.isEvveVelSwitchOn(context)) {
			return true;
        }

		return isEvveVelShouldGrab(context);
	}

    public static boolean isGestureGuideShown(Context context) {
        int value = Settings.Global.getInt(context.getContentResolver(), "vivo.vision.gestureguide.show", -1);
        return value == 1;
    }

    /**
     * 判断是否在悬浮窗范围
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isInFreeFormArea(Context context, Intent intent) {
        // Null means no bounds were obtained from the SystemUtils lookup, and it is treated as
        // outside.
        List<Rect> vivoFreeformBounds = SystemUtils.getVivoFreeformBounds(context);

        LogUtils.debug("CombinationHelper", "[isInFreeFormArea] vivoFreeformBounds=" + vivoFreeformBounds);
        if (vivoFreeformBounds == null) {
            return false;
        }

        // Missing extras read as -1, which the non-negative check below rejects, so an intent
        // lacking any coordinate never matches.
        int inValue = -1;
        int pointX1 = intent.getIntExtra("pointX1", inValue);
        int pointY1 = intent.getIntExtra("pointY1", inValue);
        int pointX2 = intent.getIntExtra("pointX2", inValue);
        int pointY2 = intent.getIntExtra("pointY2", inValue);

        // One finger inside any freeform rectangle is enough; Rect.contains includes the left and
        // top edges and excludes the right and bottom.
        for (Rect rect : vivoFreeformBounds) {
            if (pointX1 >= 0 && pointY1 >= 0 && pointX2 >= 0 && pointY2 >= 0
                    && (rect.contains(pointX1, pointY1) || rect.contains(pointX2, pointY2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 触摸范围是否在输入法范围
     */
    public static boolean isInImeRect(Context context, Intent intent) {
        // Only Y is compared: a finger is in the IME area when it lies below the screen height
        // minus the visible IME height. Example: a screen height of 2400 and an IME height of 900
        // give a limit of 1500, so Y 1600 matches and Y 1500 does not.
        if (intent == null) {
            return false;
        }

        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The height comes from a hidden InputMethodManager method called by reflection. A
            // failure, or a null result failing the int cast, lands in the catch and gives false.
            int inputMethodHeight = (int) ReflectUtils.invokeNoArg(inputMethodManager, "getInputMethodWindowVisibleHeight");

            // Zero means no IME is visible, so the points are not checked.
            if (inputMethodHeight != 0) {
                int pointX1 = intent.getIntExtra("pointX1", 0);
                int pointY1 = intent.getIntExtra("pointY1", 0);
                int pointX2 = intent.getIntExtra("pointX2", 0);
                int pointY2 = intent.getIntExtra("pointY2", 0);
                Point screenSize = ScreenUtils.getScreenRealSize(context);
                return pointY1 > screenSize.y - inputMethodHeight || pointY2 > screenSize.y - inputMethodHeight;
            }
        } catch (Exception ex) {
            LogUtils.error("CombinationHelper", "[isInImeRect] exception=" + ex);
        }

        return false;
    }

    /**
     * Copies the four coordinates (0 when absent) into a fresh Intent only to reuse isInImeRect.
     */
    public static boolean isInImeRectFromBundle(Context context, Bundle pointBundle) {
        if (pointBundle == null) {
            return false;
        }

        Intent intent = new Intent();
        int pointX1 = pointBundle.getInt("pointX1", 0);
        int pointY1 = pointBundle.getInt("pointY1", 0);
        int pointX2 = pointBundle.getInt("pointX2", 0);
        int pointY2 = pointBundle.getInt("pointY2", 0);
        intent.putExtra("pointX1", pointX1);
        intent.putExtra("pointY1", pointY1);
        intent.putExtra("pointX2", pointX2);
        intent.putExtra("pointY2", pointY2);
        return CombinationHelper.isInImeRect(context, intent);
    }

    public static boolean isNewUser(Context context) {
        int isNewUser = Settings.Global.getInt(context.getContentResolver(), "vivo.vision.newuser", -1);
        return isNewUser == 1;
    }

    /**
     * Asks the provider at this content URI through call("visionLongPressSwitch") and returns true
     * only when the returned string equals "long_press_open". A missing provider, a null bundle or
     * a failed call all leave the string null and give false.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isEvveVelShouldGrab(Context context) {
        String longPressSwitch = null;
        ContentProviderClient providerClient = null;
        try {
            // An unstable client is used, so the death of the provider's process does not take
            // this process down with it.
            providerClient = context.getApplicationContext().getContentResolver().
                    acquireUnstableContentProviderClient(Uri.parse("content://com.vivo.evvevel.touchscan.shouldgrab"));

            if (providerClient != null) {
                Bundle bundle = providerClient.call("visionLongPressSwitch",
                        null, null);
                if (null != bundle) {
                    longPressSwitch = bundle.getString("visionLongPressSwitch");

                }

                LogUtils.debug("CombinationHelper", "[isEvveVelShouldGrabContentValue] longPressSwitch is " + longPressSwitch);
            }
        } catch (Exception ex) {
            LogUtils.error("CombinationHelper", "[isEvveVelShouldGrabContentValue] Exception " + ex.getMessage());
        } finally {
            // The client is handed to IoUtils.closeQuietly on every path, including when
            // acquisition returned null.
            IoUtils.closeQuietly(providerClient);
        }

        return TextUtils.equals("long_press_open", longPressSwitch);
    }

    /**
     * 是否支持双指
     */
    public static boolean isEvveVelSupportDoubleFinger(Context context) {
        // Same metadata pattern as isFavoriteSupportDoubleFinger, for a different package and key.
        if (context == null) {
            return false;
        }

        boolean isSupport = false;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.vivo.evvevel",
                    PackageManager.GET_META_DATA);
            isSupport = appInfo.metaData.getBoolean("vivo.vision.support.doublefinger", false);
        } catch (Throwable e) {
            LogUtils.error("CombinationHelper", "[isEvveVelSupportDoubleFinger] exception is " + e);
        }

        LogUtils.info("CombinationHelper", "[isEvveVelSupportDoubleFinger] isEvveVelSupportDoubleFinger is " + isSupport);
        return isSupport;
    }

    /**
     * Checks that both points lie inside a screen rectangle inset from every edge. The coordinates
     * come from the parameters; the intent is only null-checked.
     */
    public static boolean isValidEdgePointer(Context context,
                                             Intent intent,
                                             Point sr,
                                             int pointX1,
                                             int pointY1,
                                             int pointX2,
                                             int pointY2) {
        // 1. 判断入参
        if (intent == null) {
            // A null intent is treated as valid.
            return true;
        }

        // 2. 判断边界点
        Rect rect = new Rect();
        // Curved-screen devices use an inset of 115 on each side (right and bottom are computed as
        // size - 70 - 45); other devices use 45. Example on a 1080x2400 screen without the
        // feature: the rect is (45,45)-(1035,2355), so a point at x=40 or x=1035 fails.
        if (FtFeature.isFeatureSupport(FtFeature.FEATURE_CURVED_SCREEN_MASK)) {
            rect.left = 115;
            rect.right = sr.x - 70 - 45;
            rect.top = 115;
            rect.bottom = sr.y - 70 - 45;
        } else {
            rect.left = 45;
            rect.right = sr.x - 45;
            rect.top = 45;
            rect.bottom = sr.y - 45;
        }

        boolean contain1 = rect.contains(pointX1, pointY1);
        boolean contain2 = rect.contains(pointX2, pointY2);

        // Coordinates and screen size are logged only on failure.
        if (!contain1 || !contain2) {
            LogUtils.debug("CombinationHelper", "[isValidEdgePointer] pointX1 is " + pointX1 + ", pointY1 is " +
                    pointY1 + ", pointX2 is " + pointX2 + ", pointY2 is " + pointY2);
            LogUtils.debug("CombinationHelper", "[isValidEdgePointer] screenWidth is " + sr.x + ", screenHeight is " + sr.y);
        }

        return contain1 && contain2;
    }

    /**
     * Returns -1 when the setting is unset.
     */
    public static int getMergedPressGestureStatus(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "vivo.vision.pressgesture.merged.status", -1);
    }
}
