/*
 * Sends editor results through ResultBundles under the editor kind: success with status 0 and
 * failure with status -1, both tagged with the caller's extras and token.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class EditorCallbacks {

    public static void notifySuccess(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("EditorCallbacks-notifySuccess", result, IParseProcessResult.KIND_EDITOR, 0, extras, token);
    }

    public static void notifyFailure(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("EditorCallbacks-notifyFailure", result, IParseProcessResult.KIND_EDITOR, -1, extras, token);
    }
}
