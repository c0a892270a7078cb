/*
 * Contract for one image or web view request handler; handle may throw any Throwable.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

/**
 * A product of ImageHandlerFactory: handles one processImageAndWebview request.
 */
public interface ImageHandler {
    void handle(Bundle bundle) throws Throwable;
}
