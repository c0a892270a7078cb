/*
 * Contract for a window strategy: compute its layout from a context, then report its window type.
 */
package com.vivo.contentcatcher.remote.core.window;

import android.content.Context;

public interface IAdjust {
    void doWindowAdjust(Context context);
    
    int getWindowType();
}
