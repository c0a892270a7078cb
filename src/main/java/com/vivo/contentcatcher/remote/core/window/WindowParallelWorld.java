/*
 * Handles magic window mode. It takes the magic override bounds from the bundle as the split
 * rectangle and derives a vertical split x from their inner edge. It skips this when free form
 * already applies, and when the bounds are null or empty it reports an error code and leaves the
 * result unset. isNeedAdjust separately checks whether two touch points lie on the same side of
 * those bounds.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;

public class WindowParallelWorld extends AbstractAdjust {

    private static final String TAG = "WindowParallelWorld";

    public WindowParallelWorld(Bundle bundle, WindowMediator mediator) {
        super(bundle, mediator);
    }

    @Override
    public void doWindowAdjust(Context context) {
        if (mWindowMediator.isInFreeFormArea()) {
            LogUtils.remoteWarn(TAG, "[doWindowAdjust] is in freeForm area.");
            return;
        }
        boolean isVivoMagicWindowMode = mBundle.getBoolean("vivoMagicWindowingMode");
        Rect magicRect = mBundle.getParcelable("vivoMagicOverrideBounds");
        LogUtils.remoteDebug(TAG, "[doWindowAdjust] isVivoMagicWindowMode is " + isVivoMagicWindowMode
                + ",magicBounds:" + magicRect);
        if (isVivoMagicWindowMode && magicRect == null) {
            ParseResultDispatcher.dispatchErrorMessage(801, "magicBounds is null");
            return;
        }
        if (isVivoMagicWindowMode && magicRect.isEmpty()) {
            ParseResultDispatcher.dispatchErrorMessage(802, "magicBounds is empty");
            return;
        }
        int screenWidth = mBundle.getInt("screenWidth");
        mSplitRect = magicRect;
        // split x is the inner edge of the magic bounds; an edge at the screen width means none
        mSplitX = magicRect.left == 0 ? magicRect.right : magicRect.left;
        // Example with screen width 2400: bounds (0,0,1200,h) and bounds (1200,0,2400,h) both give
        // 1200. Bounds (0,0,2400,h) give 2400, which equals the screen width and is reset to 0.
        mSplitX = mSplitX == screenWidth ? 0 : mSplitX;
        mWindowType = WINDOW_TYPE_PARALLEL_WORLD;
    }

    @Override
    public boolean isNeedAdjust() {
        Rect magicRect = mBundle.getParcelable("vivoMagicOverrideBounds");
        if (magicRect != null) {
            int pointX1 = mBundle.getInt("pointX1");
            int pointY1 = mBundle.getInt("pointY1");
            int pointX2 = mBundle.getInt("pointX2");
            int pointY2 = mBundle.getInt("pointY2");
            // Rect.contains counts the left and top edges as inside and the right and bottom edges
            // as outside.
            boolean isPointAllIn = magicRect.contains(pointX1, pointY1) && magicRect.contains(pointX2, pointY2);
            boolean isPointAllOut = !magicRect.contains(pointX1, pointY1) && !magicRect.contains(pointX2, pointY2);
            // False only when one point is inside and the other is outside; null bounds give true.
            return isPointAllIn || isPointAllOut;
        }
        return true;
    }
}
