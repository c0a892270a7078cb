/*
 * Answers questions about installed packages and about which activity is on screen. Package
 * lookups go through PackageManager, with getPackageInfo returning null instead of throwing for a
 * missing package, and app labels memoised in a static map. Component lookups either take the top
 * activity of the most recent task or, in multi-window mode, ask the activity task manager service
 * by reflection for the two split halves, pick the half whose bounds pass
 * EvveVelHelper.allPointsInRect for the given points and read its topActivity; the service method
 * used depends on the SDK level. Every non-null component result passes through
 * redirectSplashActivity, which rewrites one splash activity class to a main activity for two
 * specific packages.
 */
package com.vivo.contentcatcher.capture;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PackageUtils
{
    public static final String TAG = "PackageUtils";
    /**
     * Static, unsynchronised and never cleared: each successfully loaded label stays for the life
     * of the process, while failed lookups are not stored and are retried on the next call.
     */
    public static HashMap<String, String> appNameCache = new HashMap<>();

    /**
     * 是否安装了对应包名的应用程序
     */
    public static boolean isAppInstalled(Context context, String packageName)
    {
        boolean result = false;
        // getPackageInfo already turns a missing package into null, so this catch only sees other
        // failures, such as a null context.
        try
        {
            PackageInfo info = getPackageInfo(context, packageName);
            if (info != null)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            LogUtils.error(TAG, "[isAppInstalled] Exception =" + e);
        }
        return result;
    }

    /**
     * 获取包名对应的应用名称
     */
    public static String getAppName(Context context, String packageName)
    {
        try
        {
            // A cached label is returned as is, even if the app's label has changed or the app was
            // removed since it was stored.
            if (appNameCache.containsKey(packageName))
            {
                return appNameCache.get(packageName);
            }
            PackageManager pm = context.getPackageManager();
            // loadLabel falls back to the package name when the application declares no label.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            String appName = info.loadLabel(pm).toString();
            appNameCache.put(packageName, appName);
            return appName;
        }
        catch (Exception e)
        {
            LogUtils.error(TAG, "[getAppName], Exception = " + e);
        }
        return "";
    }

    /**
     * 获取App的版本号
     */
    public static long getAppVersionCode(Context context)
    {
        String packageName = context.getPackageName();
        return getVersionCode(context, packageName);
    }

    /**
     * 获取对应包名的版本号
     */
    public static long getVersionCode(Context context, String packageName)
    {
        // 0 is also the result for a missing package or a null PackageManager, so callers cannot
        // tell those cases apart from a real version code of 0.
        long verCode = 0L;
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null)
        {
            // Reads the int versionCode field, so the result never exceeds int range even though
            // the method returns long.
            verCode = packageInfo.versionCode;
        }
        return verCode;
    }

    /**
     * 获取对应包名的PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        if (pm != null)
        {
            try
            {
                return pm.getPackageInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                LogUtils.error(TAG, "[getPackageInfo] NameNotFoundException " + e);
            }
        }
        return null;
    }

    /**
     * 获取当前的ComponentName
     *
     * @param context 上下文
     * @return ComponentName
     */
    public static ComponentName getCurComponentName(Context context)
    {
        ComponentName componentName = null;
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
            {
                // getRunningTasks(1) asks for at most one task, the most recently active one,
                // whose topActivity is taken as the current screen.
                List<ActivityManager.RunningTaskInfo> processList = am.getRunningTasks(1);
                if (processList != null && processList.size() > 0)
                {
                    componentName = processList.get(0).topActivity;
                }
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getCurComponentName], throwable = " + throwable);
        }

        // A null from any failed step is passed through, and redirectSplashActivity returns null
        // for it.
        return redirectSplashActivity(componentName);

    }

    /**
     * 获取单V的ComponentName
     *
     * @param context 上下文
     * @return ComponentName
     */
    public static ComponentName getSingleEvveVelComponentName(Context context, int x, int y)
    {
        ComponentName componentName = null;
        // Split-screen lookups run only in multi-window mode; there, points outside both halves
        // yield null rather than falling back to getCurComponentName.
        if (SystemUtils.isInMultiWindow(context))
        {

            int androidVersion = SystemUtils.getSdkVersion();
            LogUtils.debug(TAG, "[getSingleEvveVelComponentName],androidVersion:" + androidVersion);
            Point point = new Point(x, y);
            // SDK 30 and below use getStackInfo by windowing mode, 31 and 32 use getRootTaskInfo
            // by windowing mode, and anything newer uses the no-argument main-stage and side-stage
            // methods.
            if (androidVersion <= Build.VERSION_CODES.R)
            {
                componentName = getAndroid11TargetSplitComponentName(point);
            }
            else if (androidVersion == Build.VERSION_CODES.S || androidVersion == Build.VERSION_CODES.S_V2)
            {
                componentName = getAndroid12TargetSplitComponentName(point);
            }
            else
            {
                componentName = getAndroid13TargetSplitComponentName(point);
            }
        }
        else
        {
            componentName = getCurComponentName(context);
        }
        return componentName;
    }

    /**
     * Same dispatch as getSingleEvveVelComponentName, but both points are checked together against
     * each half, so a half supplies the result only when allPointsInRect accepts the pair for it;
     * otherwise the result is null.
     */
    public static ComponentName getDoubleEvveVelComponentName(Context context, int x1, int y1, int x2, int y2)
    {
        ComponentName componentName = null;
        if (SystemUtils.isInMultiWindow(context))
        {

            int androidVersion = SystemUtils.getSdkVersion();
            LogUtils.debug(TAG, "[getDoubleEvveVelComponentName],androidVersion:" + androidVersion);
            Point point1 = new Point(x1, y1);
            Point point2 = new Point(x2, y2);
            if (androidVersion <= Build.VERSION_CODES.R)
            {
                componentName = getAndroid11TargetSplitComponentName(point1, point2);
            }
            else if (androidVersion == Build.VERSION_CODES.S || androidVersion == Build.VERSION_CODES.S_V2)
            {
                componentName = getAndroid12TargetSplitComponentName(point1, point2);
            }
            else
            {
                componentName = getAndroid13TargetSplitComponentName(point1, point2);
            }
        }
        else
        {
            componentName = getCurComponentName(context);
        }
        return componentName;
    }

    private static ComponentName getAndroid13TargetSplitComponentName(Point... points)
    {
        try
        {
            // Both stage infos are required: if either call fails or returns null, the method
            // returns null even when the points lie in the other half.
            Object primary = getAndroid13StackInfo("getMainStageRootTaskInfo");
            Object second = getAndroid13StackInfo("getSideStageRootTaskInfo");

            if (primary == null || second == null)
            {
                return null;
            }

            // A bounds value of another type makes the cast throw, and the catch turns that into
            // null.
            Rect primaryBounds = (Rect) ReflectUtils.getFieldValue(primary, "bounds");
            Rect secondBounds = (Rect) ReflectUtils.getFieldValue(second, "bounds");

            LogUtils.info(TAG, "[getAndroid13TargetSplitComponentName] primaryBounds:" + primaryBounds + ", secondBounds:" + secondBounds);
            // The main stage is tested first, so when both halves accept the points the main stage
            // wins.
            boolean containerRect = EvveVelHelper.allPointsInRect(primaryBounds, Arrays.asList(points));
            if (containerRect)
            {
                // topActivity is read from a class in the hierarchy whose name contains
                // android.app.TaskInfo, not through ReflectUtils.getFieldValue as bounds is.
                return findComponentInObject(primary, "android.app.TaskInfo", "topActivity");
            }
            containerRect = EvveVelHelper.allPointsInRect(secondBounds, Arrays.asList(points));
            if (containerRect)
            {
                return findComponentInObject(second, "android.app.TaskInfo", "topActivity");
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getAndroid13TargetSplitComponentName] throwable :" + throwable);
        }
        return null;
    }

    /**
     * Fetches a stage task info by calling the named public no-argument method of
     * IActivityTaskManager on the service instance returned by ActivityTaskManager.getService; a
     * null service or any reflection failure yields null.
     */
    private static Object getAndroid13StackInfo(String methodName)
    {
        try
        {
            Class<?> activityTaskManagerClass = ReflectUtils.loadClass("android.app.ActivityTaskManager");
            Class<?> iActivityTaskManagerClass = ReflectUtils.loadClass("android.app.IActivityTaskManager");
            Object iManagerService = ReflectUtils.invokeStaticMethod(activityTaskManagerClass, iActivityTaskManagerClass, "getService", null);
            if (iManagerService != null)
            {
                Method getStackInfoMethod = iActivityTaskManagerClass.getMethod(methodName);
                getStackInfoMethod.setAccessible(true);
                return getStackInfoMethod.invoke(iManagerService);
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getAndroid13StackInfo] Exception = ", throwable);
        }
        return null;
    }

    private static ComponentName getAndroid11TargetSplitComponentName(Point... points)
    {
        try
        {
            // Uses the older getStackInfo(int, int) service method with the same windowing modes
            // as the SDK 31 and 32 path.
            Object primary = getAndroid11And12StackInfo(3, 0, "getStackInfo");
            Object second = getAndroid11And12StackInfo(4, 0, "getStackInfo");

            if (primary == null || second == null)
            {
                return null;
            }

            Rect primaryBounds = (Rect) ReflectUtils.getFieldValue(primary, "bounds");
            Rect secondBounds = (Rect) ReflectUtils.getFieldValue(second, "bounds");

            LogUtils.info(TAG, "[getAndroid11TargetSplitComponentName] primaryBounds:" + primaryBounds + ", secondBounds:" + secondBounds);
            boolean containerRect = EvveVelHelper.allPointsInRect(primaryBounds, Arrays.asList(points));
            if (containerRect)
            {
                // The stack info object is read directly through ReflectUtils.getFieldValue here,
                // while the SDK 31 and later paths search the class hierarchy with
                // findComponentInObject.
                return redirectSplashActivity((ComponentName) ReflectUtils.getFieldValue(primary, "topActivity"));
            }
            containerRect = EvveVelHelper.allPointsInRect(secondBounds, Arrays.asList(points));
            if (containerRect)
            {
                return redirectSplashActivity((ComponentName) ReflectUtils.getFieldValue(second, "topActivity"));
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getAndroid11TargetSplitComponentName] throwable :" + throwable);
        }
        return null;
    }

    /**
     * 分屏时取主应用(windowingMode=3)和侧边应用(windowingMode=4)的任务信息，
     * 找出包含指定点的那一个
     *
     * @return 屏幕指定位置的应用组件名
     */
    private static ComponentName getAndroid12TargetSplitComponentName(Point... points)
    {
        try
        {
            // activityType 0 is passed for both halves, so only the windowing mode tells them
            // apart.
            Object primary = getAndroid11And12StackInfo(3, 0, "getRootTaskInfo");
            Object second = getAndroid11And12StackInfo(4, 0, "getRootTaskInfo");

            if (primary == null || second == null)
            {
                return null;
            }

            Rect primaryBounds = (Rect) ReflectUtils.getFieldValue(primary, "bounds");
            Rect secondBounds = (Rect) ReflectUtils.getFieldValue(second, "bounds");

            LogUtils.debug(TAG, "[getAndroid12TargetSplitComponentName] primaryBounds:" + primaryBounds + ", secondBounds:" + secondBounds);
            boolean containerRect = EvveVelHelper.allPointsInRect(primaryBounds, Arrays.asList(points));
            if (containerRect)
            {
                return findComponentInObject(primary, "android.app.TaskInfo", "topActivity");
            }
            containerRect = EvveVelHelper.allPointsInRect(secondBounds, Arrays.asList(points));
            if (containerRect)
            {
                return findComponentInObject(second, "android.app.TaskInfo", "topActivity");
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getAndroid12TargetSplitComponentName] throwable :" + throwable);
        }
        return null;
    }

    /**
     * Invokes the named two-int method of IActivityTaskManager with windowingMode and
     * activityType, autoboxed by Method.invoke; any failure, including a method that does not
     * exist on this SDK, is logged and returns null.
     */
    private static Object getAndroid11And12StackInfo(int windowingMode, int activityType, String methodName)
    {
        try
        {
            Class<?> activityTaskManagerClass = ReflectUtils.loadClass("android.app.ActivityTaskManager");
            Class<?> iActivityTaskManagerClass = ReflectUtils.loadClass("android.app.IActivityTaskManager");
            Object iManagerService = ReflectUtils.invokeStaticMethod(activityTaskManagerClass, iActivityTaskManagerClass, "getService", null);
            if (iManagerService != null)
            {
                Method getStackInfoMethod = iActivityTaskManagerClass.getMethod(methodName, int.class, int.class);
                getStackInfoMethod.setAccessible(true);
                return getStackInfoMethod.invoke(iManagerService, windowingMode, activityType);
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[getAndroid11And12StackInfo] Exception = ", throwable);
        }
        return null;
    }

    /**
     * Walks from the runtime class up to, but not including, Object. It reads field from each
     * class whose name contains classNamePart, and the first non-null value wins. A matching class without
     * that field throws, which ends the search with null; a null object does the same.
     */
    private static ComponentName findComponentInObject(Object object, String classNamePart, String field)
    {
        try
        {
            Class<?> clazz = object.getClass();
            while (clazz != Object.class)
            {
                if (clazz.getName().contains(classNamePart))
                {
                    Field componentField = clazz.getDeclaredField(field);
                    componentField.setAccessible(true);
                    Object componentName = componentField.get(object);
                    if (componentName != null)
                    {
                        return redirectSplashActivity((ComponentName) componentName);
                    }
                }
                clazz = clazz.getSuperclass();
            }
        }
        catch (Throwable e)
        {
            LogUtils.error(TAG, "[findObjectParentProperties] ", e);
        }

        return null;
    }


    // 检测到抖音或其精简版传进来SplashActivity的情况，特判为MainActivity
    public static ComponentName redirectSplashActivity(ComponentName currentActivity)
    {
        // Only exact matches of both package and class are rewritten; the two packages share the
        // same splash and main class names, and the package is kept. Other activities of these
        // packages, and every other package, pass through unchanged.
        if (currentActivity == null)
        {
            return null;
        }

        if ("com.ss.android.ugc.aweme".equals(currentActivity.getPackageName())
                && "com.ss.android.ugc.aweme.splash.SplashActivity".equals(currentActivity.getClassName()))
        {
            currentActivity = new ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.main.MainActivity");
        } else if ("com.ss.android.ugc.aweme.lite".equals(currentActivity.getPackageName())
                && "com.ss.android.ugc.aweme.splash.SplashActivity".equals(currentActivity.getClassName()))
        {
            currentActivity = new ComponentName("com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.aweme.main.MainActivity");
        }

        return currentActivity;
    }
}
