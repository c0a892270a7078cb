/*
 * Reports the result of the cursor-reset script run by JvActionHandler, using that handler's
 * shared args bundle and its GrabImplWebJvInput's result target and token.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.webkit.ValueCallback;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;

class ResetCursorCallback implements ValueCallback<String> {

    final JvActionHandler handler;

    ResetCursorCallback(JvActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceiveValue(String value) {
        LogUtils.debug(TAG, "[onReceiveValue] ACTION_RESET_CURSOR value=" + value);
        // Any answer containing an underscore counts as success. A null answer, or any answer
        // without an underscore, fails with jv_error_msg added to the shared args.
        if (value != null && value.contains("_")) {
            JsCallbackDispatcher.onSuccess(handler.jvInput.mParseProcessResult, handler.args, handler.jvInput.mToken);
        } else {
            handler.args.putString("jv_error_msg", "reset cursor fail");
            JsCallbackDispatcher.onFailure(handler.jvInput.mParseProcessResult, handler.args, handler.jvInput.mToken);
        }
    }

    private static final String TAG = "GrabImplWebJvInput";
}
