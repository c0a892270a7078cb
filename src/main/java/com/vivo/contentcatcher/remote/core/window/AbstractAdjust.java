/*
 * Holds the result every window adjust strategy shares: a split point, a split rectangle and a
 * window type. A subclass's doWindowAdjust fills these from the bundle it was built with, and
 * resetAll clears them back to their unset values.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

public abstract class AbstractAdjust implements IAdjust {
    protected static final int WINDOW_TYPE_PARALLEL_WORLD = 1;// PW mode

    protected static final int WINDOW_TYPE_SPLIT_FENCE = 2;  // split window fence

    protected static final int WINDOW_TYPE_SPLIT_SCREEN = 3; // double screen split

    protected Bundle mBundle;   // get windows parameters

    protected WindowMediator mWindowMediator;

    /**
     * Split coordinate along x. It stays 0 when a strategy sets only the y split or sets none.
     */
    protected int mSplitX;

    protected int mSplitY;

    protected Rect mSplitRect;

    protected int mWindowType;

    public AbstractAdjust(Bundle bundle, WindowMediator mediator) {
        mBundle = bundle;
        mWindowMediator = mediator;
    }

    public Point getSplitPoint() {
        return new Point(mSplitX, mSplitY);
    }

    Rect getSplitRect() {
        // Returns a copy so that callers cannot change the stored rectangle.
        return new Rect(mSplitRect);
    }

    @Override
    public int getWindowType() {
        return mWindowType;
    }

    /**
     * Returns the point to zero, the rectangle to null and the type to 0 before the manager drops
     * the strategy.
     */
    void resetAll() {
        resetSplitRect();
        resetSplitPoint();
        resetWindowType();
    }

    void resetSplitPoint() {
        mSplitX = 0;
        mSplitY = 0;
    }

    void resetSplitRect() {
        mSplitRect = null;
    }

    void resetWindowType() {
        mWindowType = 0;
    }

    /**
     * default is false
     */
    public boolean isNeedAdjust() {
        return false;
    }
}
