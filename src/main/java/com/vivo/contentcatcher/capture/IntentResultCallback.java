/*
 * Single-method hook that receives a gesture intent together with the toggle it should mark.
 */
package com.vivo.contentcatcher.capture;

import android.content.Intent;

/**
 * A starter: takes a gesture intent and posts it over the bridge, marking the toggle once sent.
 */
public interface IntentResultCallback {
    void onResult(BooleanToggle toggle, Intent intent);
}
