/*
 * Single entry point for error results, sent through ResultBundles under the error kind with the
 * caller's extras and token.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class ErrorCallbacks {

    /**
     * Sends an error (bundle keys "code", "message") with status -1.
     */
    public static void notifyError(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("ErrorCallbacks-notifyError", result, IParseProcessResult.KIND_ERROR, -1, extras, token);
    }
}
