/*
 * Runs input actions on a web page for a handler that MessengerWrapper registers under the given
 * action type. The constructor fixes the action code from the request bundle and looks up the
 * handler. In a browser app, doJSGrab queues a step that loads the input script, then hands it to
 * JvActionHandler on the main thread; outside one, an empty failure is sent at once. One params
 * bundle is shared with JvActionHandler and ResetCursorCallback, which fill and dispatch it. The
 * fields are package-private so those two classes can read them.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vivo.contentcatcher.capture.ActionCallback;
import com.vivo.contentcatcher.capture.BrowserChecker;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ErrorCallback;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.JoviMessengerHandler;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.capture.MessengerWrapper;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.TaskQueue;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

public class GrabImplWebJvInput extends AbstractGrabWebView {
    /**
     * Used when the request bundle has no action key. JvActionHandler acts only on 1000 and 2000,
     * so this code leads to nothing being dispatched there.
     */
    private static final int ACTION_UNDEFINE = -99;
    private static final String TAG = "GrabImplWebJvInput";

    Context mContext;
    int mJvAction;
    JoviMessengerHandler mJvImpl;

    public GrabImplWebJvInput(Activity activity,
                              final int actionType,
                              View decorView,
                              View webView,
                              Bundle bundle,
                              int token) {
        super(activity,  decorView, webView, bundle, token);
        mContext = activity;
        mJvAction = bundle.getInt("action", ACTION_UNDEFINE);
        // Bundle.getInt gives 0 when titleNodeHashCode is absent.
        mTitleViewHashCode = mBundle.getInt("titleNodeHashCode");
        // The handler registered for actionType is cast, so a handler of any other type throws
        // ClassCastException here.
        mJvImpl = (JoviMessengerHandler) MessengerWrapper.getInstance().getHandler(actionType, this);
    }

    @Override
    public boolean doJSGrab() {
        LogUtils.debug(TAG, "[doJSGrab] start action=" + mBundle);
        final Bundle params = new Bundle();
        final boolean canJvInput = BrowserChecker.isBrowserApp(mActivity);
        if (canJvInput) {
            TaskQueue.create().post(new ActionCallback() {
                @Override
                public void onAction(TaskQueue taskQueue, Bundle data) {
                    String inputJs = JSGetter.getJvInputJs(mActivity);
                    data.putInt("action", mJvAction);
                    data.putString("jv-input-js",  inputJs);
                }
            }).postOnMainThread(new JvActionHandler(this, params)).start(new ErrorCallback() {
                @Override
                public void onError(Throwable throwable, Bundle data) {
                    LogUtils.error(TAG, "[doJSGrab] Throwable is " + throwable);
                    FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                            "code_exception", StringUtils.stackTraceToString(throwable));
                }
            });
        } else {
            // params is still empty here, so this failure carries neither jv_action nor an error
            // message.
            JsCallbackDispatcher.onFailure(mParseProcessResult, params, mToken);
        }
        // True even when the failure above was dispatched instead of queuing.
        return true;
    }

    @Override
    public boolean doURLGrab() {
        return false;
    }
}
