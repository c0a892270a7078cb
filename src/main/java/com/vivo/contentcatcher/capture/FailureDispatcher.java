/*
 * Turns failure reports from the capture code into result bundles and sends them back through the
 * remote IParseProcessResult callback. attach must run first: it resolves the binder from the
 * request bundle and stores it, along with the request id, in static fields that every dispatch
 * method reads. Each dispatch method logs its inputs and drops the failure if nothing is attached
 * yet. Otherwise it builds a failure bundle through ResultBundles and passes it to the callback
 * helper for its kind of capture: editor, image, JS, node or text.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public class FailureDispatcher {
    /**
     * Set by attach and shared by every dispatch method; it stays null until an attach succeeds,
     * and until then all failures are logged and dropped.
     */
    private static IParseProcessResult parseProcessResult;
    private static int attachId;

    /**
     * Reads the binder stored under "IParseProcessResult" in the request bundle. A missing or
     * unresolvable binder returns early and keeps the previously attached result and id.
     */
    public static void attach(Bundle bundle, int id) {
        IParseProcessResult result = IParseProcessResult.ParseProcessResultStub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        if (null == result) {
            LogUtils.remoteDebug("DispatchFailure", "[attach] parseProcessResult is null!");
            return;
        }
        parseProcessResult = result;
        attachId = id;
        // The bundle and id are also passed to ParseResultDispatcher, but only after a successful
        // resolve.
        ParseResultDispatcher.attach(bundle, id);
    }

    /**
     * @param failureType failure type
     * @param failureMessage failure message
     */
    public static void dispatchEditFailure(String failureType, String failureMessage) {
        LogUtils.remoteDebug("DispatchFailure", "[dispatchEditFailure] failureType = " + failureType + ", failureMessage = " + failureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchEditFailure] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundle(failureType, failureMessage);
        EditorCallbacks.notifyFailure(parseProcessResult, sharedResult, attachId);
    }

    public static void dispatchImageFailure(String failureType, String failureMessage, String exceptionFailureMessage){
        LogUtils.remoteDebug("DispatchFailure",
                "[dispatchImageFailure] failureType = " + failureType + ", failureMessage = " + failureMessage +
                        ", exceptionFailureMessage = " + exceptionFailureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchImageFailure] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundleWithException(failureType, failureMessage, exceptionFailureMessage);
        ImageCallbackDispatcher.dispatchFailure(parseProcessResult, sharedResult, attachId);
    }

    /**
     * @param failureType failure type
     * @param failureMessage failure message
     */
    public static void dispatchJSFailure(String failureType, String failureMessage) {
        // Same as the exception variant, with an empty exception message.
        dispatchJSFailureWithException(failureType, failureMessage, "");
    }

    public static void dispatchJSFailureWithException(String failureType, String failureMessage, String exceptionFailureMessage) {
        LogUtils.remoteDebug("DispatchFailure",
                "[dispatchJSFailure] failureType = " + failureType + ", failureMessage = " + failureMessage +
                        ", exceptionFailureMessage = " + exceptionFailureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchJSFailure] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundleWithException(failureType, failureMessage, exceptionFailureMessage);
        JsCallbackDispatcher.onFailure(parseProcessResult, sharedResult, attachId);
    }

    /**
     * @param failureType failure type
     * @param failureMessage failure message
     */
    public static void dispatchJSFailureWithScreenShot(String failureType, String failureMessage, String exceptionFailureMessage) {
        LogUtils.remoteDebug("DispatchFailure", "[dispatchJSFailureWithScreenShot] failureType = " + failureType
                + ", failureMessage = " + failureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchJSFailureWithScreenShot] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundleWithException(failureType, failureMessage, exceptionFailureMessage);
        // This differs from dispatchJSFailureWithException only in this flag, which is set on the
        // freshly built bundle before it is sent.
        sharedResult.putBoolean("takeScreenShot", true);
        JsCallbackDispatcher.onFailure(parseProcessResult, sharedResult, attachId);
    }

    public static void dispatchNodeFailureWithBundle(Bundle bundle, String failureType, String failureMessage) {
        LogUtils.remoteDebug("DispatchFailure", "[dispatchNodeFailure] failureType = " + failureType + ", failureMessage = " + failureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchNodeFailure] sParseProcessResult is null!");
            return;
        }
        // Fills the caller's own bundle in place instead of building a new one, so the caller's
        // extras travel with the failure fields, and the exception message is empty.
        ResultBundles.fillFailureWithException(bundle, failureType, failureMessage, "");
        NodeCallbackDispatcher.onFailure(parseProcessResult, bundle, attachId);
    }
    /**
     * @param failureType failure type
     * @param failureMessage failure message
     */
    public static void dispatchNodeFailure(String failureType, String failureMessage) {
        dispatchNodeFailureWithException(failureType, failureMessage, "");
    }

    public static void dispatchNodeFailureWithException(String failureType, String failureMessage, String exceptionFailureMessage) {
        LogUtils.remoteDebug("DispatchFailure",
                "[dispatchNodeFailure] failureType = " + failureType + ", failureMessage = " + failureMessage +
                        ", exceptionFailureMessage = " + exceptionFailureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchNodeFailure] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundleWithException(failureType, failureMessage, exceptionFailureMessage);
        NodeCallbackDispatcher.onFailure(parseProcessResult, sharedResult, attachId);
    }

    public static void dispatchNodeFailureMessage(String type, String message) {
        // The arguments shift one place: dispatchNodeFailureMessage("a", "b") sends failureType
        // "", failureMessage "a" and exceptionFailureMessage "b".
        dispatchNodeFailureWithException("", type, message);
    }

    /**
     * @param failureType failure type
     * @param failureMessage failure message
     */
    public static void dispatchTextFailure(String failureType, String failureMessage) {
        LogUtils.remoteDebug("DispatchFailure", "[dispatchTextFailure] failureType = " + failureType + ", failureMessage = " + failureMessage);
        if (null == parseProcessResult) {
            LogUtils.remoteDebug("DispatchFailure", "[dispatchTextFailure] sParseProcessResult is null!");
            return;
        }
        Bundle sharedResult = ResultBundles.failureBundle(failureType, failureMessage);
        // Text failures carry no exception message and go to TextResultCallbacks.
        TextResultCallbacks.onFailureCallback(parseProcessResult, sharedResult, attachId);
    }

    /**
     * Returns null until an attach has succeeded.
     */
    public static IParseProcessResult getParseProcessResult() {
        return parseProcessResult;
    }
}
