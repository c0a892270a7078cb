/*
 * Adapts the FakeImageUtils pure-pixel test to the BitmapFilter interface and passes its result
 * through unchanged.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;

public class BitmapCheckerAdapter implements BitmapFilter {

    @Override
    public boolean isValidBitmap(Bitmap bitmap) {
        return FakeImageUtils.isPurePixelBitmap(bitmap);
    }
}
