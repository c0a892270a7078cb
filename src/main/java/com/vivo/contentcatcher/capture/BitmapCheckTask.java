/*
 * Turns one bitmap into a boolean check action.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;

public class BitmapCheckTask extends BooleanCheckAction {
    private Bitmap bitmap;

    public BitmapCheckTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected boolean doCheck() {
        // A new checker and adapter are built on every call; nothing is reused between checks.
        BitmapChecker checker = new BitmapChecker(new BitmapCheckerAdapter());
        return checker.check(bitmap);
    }
}
