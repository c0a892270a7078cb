/*
 * Wraps a BitmapFilter; check returns the filter's isValidBitmap answer unchanged.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;

public class BitmapChecker {
    private BitmapFilter checker;
    
    public BitmapChecker(BitmapFilter checker) {
        this.checker = checker;
    }

    public boolean check(Bitmap bitmap) {
        return this.checker.isValidBitmap(bitmap);
    }
}
