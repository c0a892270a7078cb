/*
 * Callback for one step of a TaskQueue; each step receives the queue that runs it and a Bundle.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public interface ActionCallback {
    void onAction(TaskQueue queue, Bundle param);
}
