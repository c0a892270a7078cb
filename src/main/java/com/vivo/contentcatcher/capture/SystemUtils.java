/*
 * Reads device and system state for the capture code, mostly through reflection on hidden platform
 * classes. It covers freeform-window bounds, device type, fold and split-screen status, app
 * metadata, System settings and whether a screen-reader service is enabled. Failures fall back to
 * defaults such as null, false, "0" or "phone". State lives in static fields: deviceType caches
 * the device-type answer, displayManager comes from the first Context given to isFolderState, and
 * freeformState records the outcome of the last bounds call.
 */
package com.vivo.contentcatcher.capture;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {
	/**
	 * Holds 1 after a bounds call that returned and -1 after one that threw; it is 0 before the
	 * first call.
	 */
	private static int freeformState;
	/**
	 * Set lazily from the first Context passed to isFolderState and reused afterwards.
	 */
	private static DisplayManager displayManager;
	/**
	 * Overwritten by every getDeviceType call; the device checks query again only while it is
	 * empty.
	 */
	private static String deviceType;

	/**
	 * 获取vivo系统内嵌的悬浮窗位置
	 */
	public static List<Rect> getVivoFreeformBounds(Context context) {
		// Returns null when EvveVelHelper.isFreeFormEnabled reports off, when the task-manager
		// service cannot be obtained, or when the reflective call throws. Otherwise it returns the
		// list the service gives.
		boolean freeformEnabled = EvveVelHelper.isFreeFormEnabled(context);

		LogUtils.debug("SystemUtils", "[getVivoFreeformBounds] context=" + context + ",freeform=" + freeformEnabled);
		if (!freeformEnabled) {
			return null;
		}

		Object activityTaskManager = getActivityTaskManagerService();

		if (activityTaskManager != null) {
			List<Rect> vivoFreeformBounds = null;

			try {
				// Set before the call, so a success leaves 1 and a throw overwrites it with -1.
				freeformState = 1;
				vivoFreeformBounds = (List<Rect>)ReflectUtils.invokeNoArg(activityTaskManager, "getVisibleVivoFreeformBounds");
			} catch (Exception e) {
				LogUtils.error("SystemUtils", "[getVivoFreeformBounds] Exception=" + e);
				freeformState = -1;
			}
			return vivoFreeformBounds;
		}
		return null;
	}

	/**
	 * Loads the hidden ActivityTaskManager class and calls its static getService. Only the four
	 * listed reflective exceptions are caught, and each gives null.
	 */
	private static Object getActivityTaskManagerService() {
		try {
			Class<?> activityTaskManagerClass = ReflectUtils.loadClass("android.app.ActivityTaskManager");
			return ReflectUtils.invokeStaticNoArg(activityTaskManagerClass, "getService");
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			LogUtils.error("SystemUtils", "[getActivityTaskManagerDelegate]", e);
		}
		return null;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

    /**
     * 获取设备类型
     *
     * @return phone、foldable、tablet、flip 等，获取失败时为 phone
     */
    public static String getDeviceType() {
        // Re-runs the reflective lookup on each call and overwrites the cache; any exception
        // yields "phone". A null return is stored as is, so the device checks will query again
        // next time.
        try {
            Class<?> clz = Class.forName("android.util.FtDeviceInfo");
            Method method = clz.getDeclaredMethod("getDeviceType");
            method.setAccessible(true);
            deviceType = (String) method.invoke(null);
        } catch (Exception e) {
            LogUtils.error("SystemUtils", "[getDeviceType], Exception is " + e);
            deviceType = "phone";
        }
        return deviceType;
    }

    /**
     * 获取指定app的metadata中指定的值
     *
     * @param context    上下文
     * @param appPackage 包名
     * @param key        key
     * @return boolean
     */
    public static boolean getMetaDataBoolean(Context context, String appPackage, String key) {
        // A missing package or a null metaData bundle throws and is caught as false; a missing key
        // also gives false through Bundle.getBoolean.
        LogUtils.debug("SystemUtils", "[getMetaData],executed");
        boolean value;
        try {
            value = context.getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_META_DATA).metaData.getBoolean(key);
        } catch (Throwable throwable) {
            value = false;
            LogUtils.error("SystemUtils", "[getMetaData],NameNotFoundException:" + throwable.getMessage());
        }

        return value;
    }

	/**
	 * 读取Settings中指定key的值
	 */
	public static String getSystemSetting(Context context, String key) {
		// Returns "0" for a null context, and keeps "0" only if the lookup throws. Otherwise it
		// returns the raw Settings.System value, which is null for an absent key.
		if (context == null) {
			return "0";
		}

		ContentResolver cr = context.getContentResolver();
		String value = "0";
		try {
			value = Settings.System.getString(cr, key);
		} catch (Throwable throwable) {
			LogUtils.error("SystemUtils", "[getSystemSetting] Throwable is " + throwable);
		}

		return value;
	}

	/**
	 * 是否折叠设备
	 */
	public static boolean isFoldableDevice() {
	    // Uses the cached type when present and queries otherwise; isFlipDevice and isTabletDevice
	    // do the same.
	    String type = TextUtils.isEmpty(deviceType) ? getDeviceType() : deviceType;
        return TextUtils.equals(type, "foldable");
    }

	public static boolean isFlipDevice() {
        String type = TextUtils.isEmpty(deviceType) ? getDeviceType() : deviceType;
        return TextUtils.equals(type, "flip");
    }

	public static boolean isLauncherPackage(Context context, String pkg) {
        // The context is only null-checked; the answer depends solely on the two fixed package
        // names.
        return context != null && pkg != null && ("com.bbk.launcher2".equals(pkg) || "com.android.launcher3".equals(pkg));
    }

	/**
	 * 是否大屏设备
	 */
	public static boolean isTabletDevice() {
        return TextUtils.equals(TextUtils.isEmpty(deviceType) ? getDeviceType() : deviceType, "tablet");
	}

	/**
	 * 折叠屏状态
	 * 
	 * @param context
	 * @return 默认屏幕为副屏时返回true
	 */
	public static boolean isFolderState(Context context) {
		// Reads the hidden DisplayInfo.uniqueId of the default display and returns true only for
		// "local:secondary"; any reflection failure gives false.
		boolean isFolderState = false;
		if (null == displayManager) {
			displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
		}

		Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
		try {
			Field mDisplayInfo = Display.class.getDeclaredField("mDisplayInfo");
			mDisplayInfo.setAccessible(true);
			Object mDisplayInfoValue = mDisplayInfo.get(display);
			Class<?> displayInfoCls = Class.forName("android.view.DisplayInfo");
			Field uniqueId = displayInfoCls.getDeclaredField("uniqueId");
			uniqueId.setAccessible(true);
			String id = (String)uniqueId.get(mDisplayInfoValue);
			isFolderState = "local:secondary".equals(id);
		} catch (Exception e) {
			LogUtils.error("SystemUtils", "[isFolderState] Exception:" + e.getMessage());
		}

		return isFolderState;
	}

	/**
	 * 是否分屏
	 */
	public static boolean isInMultiWindow(Context context) {
		boolean switchValue = false;
		try {
			// From API level R the answer is whether the System setting in_multi_window is exactly
			// "1". Earlier levels ask the window manager service for the docked stack side and
			// treat anything other than WindowManager.DOCKED_INVALID as split screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				switchValue = "1".equals(getSystemSetting(context, "in_multi_window"));
			} else {
				int dockedInvalid = (Integer)ReflectUtils.getStaticFieldValue(WindowManager.class,
                        "DOCKED_INVALID");
				Class<?> windowManagerGlobalClass = ReflectUtils.loadClass("android.view.WindowManagerGlobal");
				Object windowManagerServiceValue = ReflectUtils.invokeStaticNoArg(windowManagerGlobalClass,
                        "getWindowManagerService");
				int currentSplitScreenState = (Integer)ReflectUtils.invokeNoArg(windowManagerServiceValue,
                        "getDockedStackSide");

				if (currentSplitScreenState != dockedInvalid) {
					switchValue = true;
				}
			}
		} catch (Throwable throwable) {
			LogUtils.error("SystemUtils", "[isInMultiWindow] Throwable is " + throwable);
		}

        return switchValue;
	}

	/**
	 * 是否开启TalkBack
	 */
	public static boolean isTalkBackEnabled(Context context) {
        // The secure setting is a colon-separated list of enabled accessibility components. A
        // substring match against the full and short class-name forms of one screen-reader
        // component decides the result, and a null list gives false.
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting != null) {
			return enabledServicesSetting.contains("com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService") ||
                    enabledServicesSetting.contains("com.google.android.marvin.talkback/.TalkBackService");
        }

		return false;
	}
}
