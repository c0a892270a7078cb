/*
 * Callback contract for cutting short the press in progress; reason gives the cause.
 */
package com.vivo.contentcatcher.capture;

/**
 * Told when a device event (such as a fold change) must end the press in progress.
 */
public interface GestureInterruptListener {
    void onInterrupt(int reason);
}
