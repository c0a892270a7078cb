/*
 * Computes the split for the split fence layout. It gets a menu pane width and an assist pane
 * width, centers them across the screen width when they leave spare room, and records the split x
 * at the right edge of the menu pane. The split rectangle covers the assist pane at full height.
 * On API 33 and above the widths come from the display metrics; below that they come from the
 * vendor splitter through reflection.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.ReflectUtils;

public class WindowSplitFence extends AbstractAdjust {

    private static final String TAG = "WindowSplitFence";

    public WindowSplitFence(Bundle bundle, WindowMediator mediator) {
        super(bundle, mediator);
    }

    @Override
    public void doWindowAdjust(Context context) {
        if (mWindowMediator.isInFreeFormArea()) {
            LogUtils.remoteWarn(TAG, "[doWindowAdjust] is in freeForm area.");
            return;
        }
        int menuWidth = 0;
        int assistWidth = 0;
        int halfSplitWidth = 0;
        int screenWidth = mBundle.getInt("screenWidth");
        int sdkVersion = Build.VERSION.SDK_INT;
        LogUtils.remoteDebug(TAG, "[doWindowAdjust],VIVOWindowSplitFence,executed sdk " + sdkVersion);
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // the assist content takes the current display width, the menu takes the rest
            assistWidth = context.getResources().getDisplayMetrics().widthPixels;
            LogUtils.remoteDebug(TAG, "[doWindowAdjust],assistWidth:" + assistWidth);
            // Example: screen width 2560 and display width 1280 give menu 1280. The sum then
            // equals the screen width, so the split x is 1280.
            menuWidth = screenWidth - assistWidth;
            LogUtils.remoteDebug(TAG, "[doWindowAdjust],menuWidth:" + menuWidth + ",assistWidth:" + assistWidth);
        } else {
            // read the two fence sizes from the vivo activity splitter
            try {
                LogUtils.remoteDebug(TAG, "[doWindowAdjust],currentWidth:" + context.getResources().getDisplayMetrics().widthPixels);
                Class<?> clazz = ReflectUtils.loadClass("android.app.VivoActivitySplitterImpl");
                Object activitySplitterImpl = ReflectUtils.invokeStaticMethod(clazz,"getOrCreateInstance", new Class[]{Activity.class, boolean.class}, context, true);
                menuWidth = (int) ReflectUtils.invokeNoArg(activitySplitterImpl, "getMenuContentWidth");
                assistWidth = (int) ReflectUtils.invokeNoArg(activitySplitterImpl, "getAssistContentWidth");
                LogUtils.remoteDebug(TAG, "[doWindowAdjust] menuWidth=" + menuWidth + ",assistWidth is " + assistWidth);
            }  catch (Throwable e) {
                // If the failure leaves both widths at 0, the sum is below the screen width. The
                // split x then becomes half the screen width and the rectangle has zero width.
                ParseResultDispatcher.dispatchErrorMessage(903, e.toString());
            }
        }

        int screenHeight = mBundle.getInt("screenHeight");
        // get the size of the total content
        int totalContentWidth = menuWidth + assistWidth;
        if (totalContentWidth >= screenWidth) {
            mSplitX = menuWidth;
        } else {
            // Example: screen 2560, menu 800 and assist 1200 leave 560 spare, half of it 280. The
            // split x is 1080 and the rectangle runs from 1080 to 2280.
            halfSplitWidth = (screenWidth - totalContentWidth) / 2;
            mSplitX = halfSplitWidth + menuWidth;
        }
        mSplitRect = new Rect(mSplitX, 0, mSplitX + assistWidth, screenHeight);
        mWindowType = WINDOW_TYPE_SPLIT_FENCE;
    }

}
