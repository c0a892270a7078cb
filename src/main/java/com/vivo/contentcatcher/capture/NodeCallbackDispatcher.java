/*
 * Sends node grab results as KIND_NODE, 0 on success and -1 on failure, through
 * ResultBundles.send, so a null or dead binder only produces a log line.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class NodeCallbackDispatcher {

    public static void onSuccess(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("NodeCallbackDispatcher-onSuccess", result, IParseProcessResult.KIND_NODE, 0, extras, token);
    }

    public static void onFailure(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("NodeCallbackDispatcher-onFailure", result, IParseProcessResult.KIND_NODE, -1, extras, token);
    }
}
