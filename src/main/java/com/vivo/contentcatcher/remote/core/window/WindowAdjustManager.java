/*
 * Chooses and runs one window adjust strategy per request, based on flags and bounds in the
 * bundle, and gives callers its split point, split rectangle and window type. A shared
 * WindowMediator lets the free form strategy, which is built first, make the later strategies skip
 * their work. Callers must call doWindowAdjust before the getters. Until then, or when no strategy
 * matches, the getters return a zero point, an empty rectangle and type 0.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.SystemUtils;

import java.lang.reflect.Method;

public class WindowAdjustManager {

    private static final String TAG = "WindowAdjustManager";

    /**
     * A single process-wide instance, created lazily with double-checked locking. Volatile makes
     * the fully built object visible to other threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile WindowAdjustManager sWindowAdjustManager;

    private AbstractAdjust mAdjust;

    private WindowMediator mWindowMediator;

    private WindowAdjustManager() {
        mWindowMediator = new WindowMediator();
    }

    public static WindowAdjustManager getInstance() {
        if (sWindowAdjustManager == null) {
            synchronized (WindowAdjustManager.class) {
                if (sWindowAdjustManager == null) {
                    sWindowAdjustManager = new WindowAdjustManager();
                }
            }
        }
        return sWindowAdjustManager;
    }

    /**
     * Picks the window adjust strategy matching the window state described by the bundle.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void doWindowAdjust(Context context, Bundle bundle) {
        // The previous strategy is cleared and dropped, so a request that matches no strategy
        // leaves the getters at their defaults.
        if (mAdjust != null) {
            mAdjust.resetAll();
            mAdjust = null;
        }
        // A free form result is only valid for the request that produced it.
        mWindowMediator.setFreeForm(null);
        boolean isVivoFreeFormMode = bundle.getBoolean("vivoFreeFormMode");
        boolean isVivoMagicWindowMode = bundle.getBoolean("vivoMagicWindowingMode");
        Rect windowRect = bundle.getParcelable("targetBounds");
        Rect secondRect = bundle.getParcelable("secondBounds");

        // free form mode
        if (isVivoFreeFormMode) {
            mAdjust = new WindowFreeForm(bundle, mWindowMediator);
            mWindowMediator.setFreeForm((WindowFreeForm) mAdjust);
            mAdjust.doWindowAdjust(context);
        }

        // PW mode analysis
        if (isVivoMagicWindowMode) {
            mAdjust = new WindowParallelWorld(bundle, mWindowMediator);
            mAdjust.doWindowAdjust(context);
            return;
        }

        // Double screen splitting scene, judged by windowRect and secondRect
        if (windowRect != null && secondRect != null) {
            mAdjust = new WindowSplitScreen(bundle, mWindowMediator);
            mAdjust.doWindowAdjust(context);
            return;
        }

        // Split fence is the last choice and needs a device and version check, so it runs only
        // when no earlier branch returned.
        if (isInWindowSplitFenceMode(context)) {
            mAdjust = new WindowSplitFence(bundle, mWindowMediator);
            mAdjust.doWindowAdjust(context);
        }
    }

    public Point getSplitPoint() {
        Point point;
        if (mAdjust == null) {
            point = new Point();
        } else {
            point = mAdjust.getSplitPoint();
        }
        LogUtils.remoteDebug(TAG, "[getSplitPoint] start point=" + point);
        return point;
    }

    public Rect getSplitRect() {
        Rect rect;
        if (mAdjust == null) {
            rect = new Rect();
        } else {
            rect = mAdjust.getSplitRect();
        }
        LogUtils.remoteDebug(TAG, "[getSplitRect] start rect=" + rect);
        return rect;
    }

    public int getWindowType() {
        int type;
        if (mAdjust == null) {
            type = 0;
        } else {
            type = mAdjust.getWindowType();
        }
        LogUtils.remoteDebug(TAG, "[getWindowType] start type=" + type);
        return type;
    }

    public boolean isFreeFormMode() {
        // True only when the current strategy is free form and it found the free form windowing
        // mode. It is false once a later branch has replaced that strategy.
        return (mAdjust instanceof WindowFreeForm && mAdjust.isNeedAdjust());
    }

    public boolean isWindowParallelWorldLimited() {
        // True when the current strategy is the magic window one and the two touch points in the
        // bundle straddle the edge of the magic bounds.
        return (mAdjust instanceof WindowParallelWorld && !mAdjust.isNeedAdjust());
    }

    private boolean isInWindowSplitFenceMode(Context context) {
        // Only tablet and foldable devices are checked, so other devices never take the split
        // fence strategy.
        if (!SystemUtils.isTabletDevice() && !SystemUtils.isFoldableDevice()) {
            LogUtils.remoteWarn(TAG, "[isInWindowSplitFenceMode], device type not match, device type is: " + SystemUtils.getDeviceType());
            return false;
        }
        int androidVersion = SystemUtils.getSdkVersion();
        LogUtils.remoteDebug(TAG, "[isInWindowSplitFenceMode],androidVersion\uff1a" + androidVersion);
        // On API 33 and above, the embedding check of the window extensions SplitController is
        // used; below that, the vendor splitter is asked.
        if (androidVersion >= Build.VERSION_CODES.TIRAMISU) {
            // android os version 33 and above
            return isActivityEmbedded(context);
        } else {
            return isVIVOWindowSplitFence(context);
        }
    }

    private boolean isVIVOWindowSplitFence(Context context) {
        LogUtils.remoteDebug(TAG, "[isVIVOWindowSplitFence],executed");
        try {
            // The splitter instance is fetched only when the activity reports that it can break.
            // Any failure is reported with an error code and treated as not split.
            if (canBeBreak(context)) {
                Object activitySplitterImpl = ReflectUtils.invokeStaticMethod(ReflectUtils.loadClass("android.app.VivoActivitySplitterImpl"),
                        "getOrCreateInstance", new Class[]{Activity.class, boolean.class}, context, true);
                if (activitySplitterImpl != null) {
                    return (boolean) ReflectUtils.invokeNoArg(activitySplitterImpl, "isBreakMode");
                }
            }
        } catch (Throwable e) {
            ParseResultDispatcher.dispatchErrorMessage(902, e.toString());
        }

        return false;
    }

    private boolean isActivityEmbedded(Context context) {
        LogUtils.remoteDebug(TAG, "[isActivityEmbedded],executed");
        boolean activityEmbedded = false;
        try {
            LogUtils.remoteDebug(TAG, "[isActivityEmbedded],context:" + context);
            // A context that is not an activity cannot be embedded, so the result stays false.
            // Reflection failures are logged and also give false.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Class<?> splitControllerClass = Class.forName("androidx.window.extensions.embedding.SplitController");
                Method getInstanceMethod = splitControllerClass.getDeclaredMethod("getInstance");
                Method method = splitControllerClass.getDeclaredMethod("isActivityEmbedded", Activity.class);
                Object splitController = getInstanceMethod.invoke(null);
                activityEmbedded = (boolean) method.invoke(splitController, activity);
            }
        } catch (Exception e) {
            LogUtils.remoteError(TAG, "[isActivityEmbedded],Exception:" + e.getMessage());
        }

        return activityEmbedded;
    }

    private boolean canBeBreak(Context context) {
        boolean isBreak = false;
        try {
            // Calls a hidden Activity method through reflection. A missing method, a context that
            // is not an activity, or any other exception gives false.
            Class activityClass = Class.forName("android.app.Activity");
            Method canBeBreakMethod = activityClass.getDeclaredMethod("canBeBreak");
            canBeBreakMethod.setAccessible(true);
            isBreak = (boolean) canBeBreakMethod.invoke(context);
        } catch (Exception e) {
            LogUtils.remoteError(TAG, "[canBeBreak] Exception =" + e);
        }
        return isBreak;
    }
}
