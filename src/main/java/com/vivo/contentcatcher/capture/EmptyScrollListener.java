/*
 * Scroll listener whose callback does nothing.
 */
package com.vivo.contentcatcher.capture;

import android.view.ViewTreeObserver;

public class EmptyScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    @Override
    public void onScrollChanged() {
    }

}
