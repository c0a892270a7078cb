/*
 * Shared helper for the result side. The builder methods put fixed string keys into a new Bundle,
 * the fill methods add them to an existing one, and send hands a bundle to the binder with a kind
 * and a code.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

/**
 * Builds the result bundles shared by the grabs and sends them over the result binder.
 */
public class ResultBundles {
    /**
     * A step slower than this many milliseconds is reported as a consuming-time catch event.
     */
    public static final long CALLBACK_DELAY = 500;

    public static Bundle failureBundle(String failureType, String failureMessage) {
        Bundle bundle = new Bundle();
        fillFailure(bundle, failureType, failureMessage);
        return bundle;
    }

    public static Bundle failureBundleWithException(String failureType, String failureMessage, String exceptionMessage) {
        Bundle bundle = new Bundle();
        fillFailureWithException(bundle, failureType, failureMessage, exceptionMessage);
        return bundle;
    }

    public static void fillFailure(Bundle bundle, String failureType, String failureMessage) {
        bundle.putString("failure_type", failureType);
        bundle.putString("failure_message", failureMessage);
    }

    /**
     * Writes the two failure keys first, so the bundle ends up with failure_type, failure_message
     * and failure_exception.
     */
    public static void fillFailureWithException(Bundle bundle, String failureType, String failureMessage, String exceptionMessage) {
        fillFailure(bundle, failureType, failureMessage);
        bundle.putString("failure_exception", exceptionMessage);
    }

    /**
     * consuming_time is stored as a long. For example, a 620 ms step, which is over the
     * CALLBACK_DELAY of 500, gives consuming_time 620.
     */
    public static Bundle consumingTimeBundle(String funcType, long consumingTime, String funcName) {
        Bundle bundle = new Bundle();
        bundle.putString("func_type", funcType);
        bundle.putLong("consuming_time", consumingTime);
        bundle.putString("func_name", funcName);
        return bundle;
    }

    /**
     * Sends one result; a null or dead binder is only logged, as in TextResultCallbacks.
     */
    static void send(String label, IParseProcessResult result, int kind, int code, Bundle extras, int token) {
        // Catching Throwable means neither a null result, which throws NullPointerException at the
        // call, nor a RemoteException from a dead binder ever reaches the dispatcher's caller.
        try {
            LogUtils.remoteDebug("Dispatcher", "[" + label + "] code = " + code + ", bundle = " + extras);
            result.onProcessResult(kind, code, extras, token);
        } catch (Throwable exception) {
            LogUtils.remoteError("Dispatcher", "[" + label + "] throwable is "
                    + StringUtils.stackTraceToString(exception));
        }
    }
}
