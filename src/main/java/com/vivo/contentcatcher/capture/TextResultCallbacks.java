/*
 * Reports text-parse results to an IParseProcessResult with a first argument of 4 and a status of
 * -1 for failure or 0 for success, passing extras and actionType through unchanged. Both methods
 * log remotely and catch any Throwable from the callback, including one from a null result, so
 * nothing propagates to the caller.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class TextResultCallbacks {

    public static void onFailureCallback(IParseProcessResult result, Bundle extras,
            int actionType) {
        try {
            LogUtils.remoteDebug("Dispatcher",
                    "[Text-onFailureCallback] bundle = " + extras);
            result.onProcessResult(4, -1, extras, actionType);
        } catch (Throwable exception) {
            LogUtils.remoteError("Dispatcher", "[Text-onFailureCallback] throwable is " +
                    StringUtils.stackTraceToString(exception));
        }
    }

    public static void onSuccessCallback(IParseProcessResult result, Bundle extras,
            int actionType) {
        try {
            LogUtils.remoteDebug("Dispatcher",
                    "[Text-onSuccessCallback] bundle=" + extras);
            result.onProcessResult(4, 0, extras, actionType);
        } catch (Throwable exception) {
            LogUtils.remoteError("Dispatcher", "[Text-onSuccessCallback] throwable is " +
                    StringUtils.stackTraceToString(exception));
        }
    }
}
