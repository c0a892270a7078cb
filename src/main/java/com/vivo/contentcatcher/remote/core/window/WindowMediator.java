/*
 * Lets strategies see the current free form strategy. isInFreeFormArea is true only while one is
 * set and it found free form mode; setting null turns this off.
 */
package com.vivo.contentcatcher.remote.core.window;

public class WindowMediator {
    private WindowFreeForm mWindowFreeForm;

    public WindowMediator() {
    }

    public boolean isInFreeFormArea() {
        return mWindowFreeForm != null && mWindowFreeForm.isNeedAdjust();
    }

    public void setFreeForm(WindowFreeForm windowFreeForm) {
        this.mWindowFreeForm = windowFreeForm;
    }
}
