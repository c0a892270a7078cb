/*
 * Reports image grab outcomes as KIND_IMAGE, with code 0 for success and -1 for failure, through
 * ResultBundles.send, which logs instead of throwing if the binder call fails.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class ImageCallbackDispatcher {

    public static void dispatchSuccess(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("ImageCallbackDispatcher-dispatchSuccess", result, IParseProcessResult.KIND_IMAGE, 0, extras, token);
    }

    public static void dispatchFailure(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("ImageCallbackDispatcher-dispatchFailure", result, IParseProcessResult.KIND_IMAGE, -1, extras, token);
    }
}
