/*
 * Handles two-pane split screen. From the target and second bounds it takes the inner edge of the
 * target as the split and copies the target bounds as the split rectangle. It is skipped when free
 * form applies.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.LogUtils;

public class WindowSplitScreen extends AbstractAdjust {

    private static final String TAG = "WindowSplitScreen";

    public WindowSplitScreen(Bundle bundle, WindowMediator mediator) {
        super(bundle, mediator);
    }

    @Override
    public void doWindowAdjust(Context context) {
        if (mWindowMediator.isInFreeFormArea()) {
            LogUtils.remoteWarn(TAG, "[doWindowAdjust] is in freeForm area.");
            return;
        }

        Rect windowRect = mBundle.getParcelable("targetBounds");
        Rect secondRect = mBundle.getParcelable("secondBounds");

        LogUtils.remoteDebug(TAG, "[doWindowAdjust] targetBounds is " + windowRect
                + ", secondBounds is " + secondRect);
        if (windowRect != null && secondRect != null) {
            // Equal heights mean side-by-side panes, so the split is on x; otherwise equal widths
            // mean stacked panes and the split is on y. For example, target (1200,0,2400,1600)
            // with second (0,0,1200,1600) gives split x 1200.
            if (windowRect.height() == secondRect.height()) {
                mSplitX = windowRect.left == 0 ? windowRect.right : windowRect.left;
            } else if (windowRect.width() == secondRect.width()) {
                mSplitY = windowRect.top == 0 ? windowRect.bottom : windowRect.top;
            }
            mSplitRect = new Rect(windowRect);
            mWindowType = WINDOW_TYPE_SPLIT_SCREEN;
        }
    }
}
