/*
 * Reports a failure code to the caller and caps retries for a repeating error, using static state
 * that all callers share. The count rises only when the same code arrives again with retry
 * requested; a new code or a false retry resets it to zero. resetErrorState returns both fields to
 * their initial values.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;
import android.text.TextUtils;

public class DyDispatchFailure {
    private static final String TAG = "DyDispatchFailure";

    private static int sLastErrorCode = 0;
    public static int retryCount = 0;

    public static void dispatchFailure(
            IParseProcessResult callback,
            int code,
            boolean retry,
            int token,
            String exceptionString) {
        LogUtils.remoteDebug(TAG, "[dispatch] sLastErrorCode =  " + sLastErrorCode
                + ", errorCode = " + code);
        if (sLastErrorCode != code || !retry) {
            retryCount = 0;
        } else {
            retryCount++;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        // For one code sent with retry true three times, the count runs 0, 1, 2, so "retry" is
        // true, true, then false, and the third call also gets the failure fields and resets the
        // count.
        bundle.putBoolean("retry", !(!retry || retryCount >= 2));
        if (!TextUtils.isEmpty(exceptionString)) {
            bundle.putString("dy_error_message", exceptionString);
        }
        LogUtils.remoteDebug(TAG, "[run] mErrorCode =  " + code + ", mDyErrorMessage:"
                + exceptionString);
        if (retryCount >= 2 || !retry) {
            ResultBundles.fillFailure(bundle, "failure_code_error", "code_exception" + code);
            retryCount = 0;
        }
        NodeCallbackDispatcher.onFailure(callback, bundle, token);
        sLastErrorCode = code;
    }

    public static void resetErrorState() {
        sLastErrorCode = 0;
        retryCount = 0;
    }
}
