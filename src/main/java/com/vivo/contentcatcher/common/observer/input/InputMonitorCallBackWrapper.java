package com.vivo.contentcatcher.common.observer.input;

import android.view.InputEvent;

/**
 * A listener on the gesture input monitor; sees every screen touch before the apps do.
 */
public abstract class InputMonitorCallBackWrapper {
    /**
     * @return true if the event was consumed
     */
    public abstract boolean onKeyEvent(InputEvent event);

    /**
     * Called once this listener no longer receives events.
     */
    public abstract void onUnregisterInputMonitor();
}
