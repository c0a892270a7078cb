/*
 * Decides whether the window is really in free form. The bundle must flag free form mode without
 * flagging free form support, and the windowing mode of the application configuration, read by
 * reflection, must then equal the free form value. doWindowAdjust caches the result, and the
 * manager and the mediator read it through isNeedAdjust.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class WindowFreeForm extends AbstractAdjust {

    private static final String TAG = "WindowFreeForm";

    /**
     * Boxed so that equals can compare it with the boxed result of the reflective getWindowingMode
     * call.
     */
    private static final Object WINDOWING_MODE_FREEFORM = 5;

    private boolean mIsNeedAdjust;

    public WindowFreeForm(Bundle bundle, WindowMediator mediator) {
        super(bundle, mediator);
    }

    @Override
    public void doWindowAdjust(Context context) {
        mIsNeedAdjust = isInFreeFormArea(context);
    }

    public boolean isInFreeFormArea(Context context) {
        boolean isVivoFreeFormMode = mBundle.getBoolean("vivoFreeFormMode");
        boolean isFreeformSupport = mBundle.getBoolean("freeformSupport");
        // When free form support is flagged, or free form mode is not, no reflection is done and
        // the answer is false.
        if (isVivoFreeFormMode && !isFreeformSupport) {
            Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
            try {
                Object windowConfiguration = ReflectUtils.getFieldValue(configuration, "windowConfiguration");
                Object windowingMode = ReflectUtils.invokeNoArg(windowConfiguration, "getWindowingMode");
                LogUtils.remoteDebug(TAG, "[isInFreeFormArea], windowConfiguration is " + windowConfiguration + ",windowingMode=" + windowingMode);
                return windowingMode.equals(WINDOWING_MODE_FREEFORM);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
                ParseResultDispatcher.dispatchErrorMessage(1000, e.getMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isNeedAdjust() {
        return mIsNeedAdjust;
    }
}
