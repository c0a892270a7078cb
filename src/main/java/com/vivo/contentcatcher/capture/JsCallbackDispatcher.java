/*
 * Sends page script results as KIND_JS with code 0 or -1; binder failures are logged by
 * ResultBundles.send and never thrown to the caller.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class JsCallbackDispatcher {

    public static void onSuccess(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("JsCallbackDispatcher-onSuccess", result, IParseProcessResult.KIND_JS, 0, extras, token);
    }

    public static void onFailure(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("JsCallbackDispatcher-onFailure", result, IParseProcessResult.KIND_JS, -1, extras, token);
    }
}
