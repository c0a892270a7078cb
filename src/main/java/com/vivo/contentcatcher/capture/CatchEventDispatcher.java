/*
 * Sends a catch-event result through ResultBundles with status 0, tagged with the caller's extras
 * and token.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class CatchEventDispatcher {

    public static void dispatchCatchEvent(IParseProcessResult result, Bundle extras, int token) {
        ResultBundles.send("CatchEventDispatcher-dispatchCatchEvent", result, IParseProcessResult.KIND_CATCH_EVENT, 0, extras, token);
    }
}
