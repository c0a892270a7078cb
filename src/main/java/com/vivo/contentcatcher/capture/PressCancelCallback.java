/*
 * Callback through which a tracked press is asked to cancel itself if needed.
 */
package com.vivo.contentcatcher.capture;

public interface PressCancelCallback {
    void shouldCancelPress();
}
