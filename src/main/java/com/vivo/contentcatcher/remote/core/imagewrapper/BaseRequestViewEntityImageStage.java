/*
 * Shared helpers for stages that draw a view into a bitmap. Drawing is refused when the lowercased
 * class path names a web view or lottie view, or when ViewUtils reports that no transparency check
 * is needed. View rectangles come from ViewRectHelper.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.graphics.Rect;
import android.view.View;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ViewRectHelper;
import com.vivo.contentcatcher.capture.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class BaseRequestViewEntityImageStage extends AbstractImageStage {
    private static final List<String> FILTER_VIEW = Arrays.asList("webview", "lottie");
    private static final String TAG = "BaseRequestViewEntityImageStage";

    public BaseRequestViewEntityImageStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
    }

    /**
     * allow draw view by path
     */
    private boolean isAllowDrawViewByPath(String viewPath) {
        // Case-insensitive substring match, so a name such as "x.LottieAnimationView," is
        // rejected; a null path throws here.
        for (String filterView : FILTER_VIEW) {
            if (viewPath.toLowerCase().contains(filterView)) {
                LogUtils.remoteDebug(TAG, "[isAllotDrawViewByPath] not allow draw ");
                return false;
            }
        }
        return true;
    }

    /**
     * judge child thread can canDrawOnChildThread
     */
    protected boolean canDrawOnChildThread(View view, String viewPath) {
        if (!isAllowDrawViewByPath(viewPath)) {
            return false;
        }

        if (!ViewUtils.isTransparencyJudgeNeeded(view, FILTER_VIEW)) {
            return false;
        }
        return true;
    }

    protected Rect getImageViewRect(View imageView) {
        // get view's rect
        return ViewRectHelper.safeGetScreenRect(imageView);
    }
}
