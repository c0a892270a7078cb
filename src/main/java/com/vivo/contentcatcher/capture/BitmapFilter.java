package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface BitmapFilter {
    /**
     * Whether the input bitmap is usable or not.
     * @param bitmap to be filtered
     * @return {@code true} if the bitmap is a valid one.
     */
    boolean isValidBitmap(Bitmap bitmap);
}
