/*
 * Maps a request's numeric grabAtomType to a handler bound to the activity reference and the
 * request token. Types 1 to 4 each get their own handler. Any other value gets a handler that
 * answers with a node failure instead of null, so callers can always call handle on the result.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;

import com.vivo.contentcatcher.remote.core.GrabImplEditText;
import com.vivo.contentcatcher.remote.core.GrabImplImage;
import com.vivo.contentcatcher.remote.core.GrabImplTextView;

import java.lang.ref.WeakReference;

/**
 * Picks the image / web view handler by the request's grabAtomType.
 */
public class ImageHandlerFactory {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_EDIT_TEXT = 2;
    public static final int TYPE_WEB_VIEW = 3;
    public static final int TYPE_TEXT_VIEW = 4;

    /**
     * The activity arrives as a WeakReference, so no handler keeps it alive, and the reference may
     * be cleared by the time handle runs.
     */
    public static ImageHandler create(int type, WeakReference<Activity> activityRef, int token) {
        switch (type) {
            case TYPE_IMAGE:
                return new GrabImplImage(activityRef, token);
            case TYPE_EDIT_TEXT:
                return new GrabImplEditText(activityRef, token);
            case TYPE_WEB_VIEW:
                return new WebViewGrabTask(activityRef, token);
            case TYPE_TEXT_VIEW:
                return new GrabImplTextView(activityRef, token);
            default:
                // An unknown type is answered with a node failure, as for a bad grabProcessType.
                LogUtils.debug("ImageHandlerFactory", "[create] unknown grabAtomType " + type);
                return new ImageHandler() {
                    @Override
                    public void handle(Bundle bundle) {
                        FailureDispatcher.dispatchNodeFailure("failure_not_intercept", "illegal_parameters");
                    }
                };
        }
    }
}
