/*
 * Reads a vertical offset from the web page and reports it as an integer offsetY. A first step
 * fetches the offset script into the shared bundle. A main-thread step then runs it through the
 * title-script runner, and the callback turns the answer into a success or a failure before
 * disposing the queue. The ErrorCallback reports a throwable it receives as a code_exception
 * failure.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.vivo.contentcatcher.capture.ActionCallback;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ErrorCallback;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.TaskQueue;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

public class GrabImplWebOffset extends AbstractGrabWebView {
    private static final String TAG = "GrabImplWebOffset";

    public GrabImplWebOffset(Activity activity,
                             View webView,
                             Bundle bundle,
                             int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doJSGrab() {
        TaskQueue.create()
                .post(new ActionCallback() {
                    @Override
                    public void onAction(TaskQueue taskQueue, Bundle data) {
                        // Built by JSGetter's web-offset title builder and stored under offset-js
                        // for the next step.
                        String titleJs = JSGetter.getWebOffsetTitleJs(mActivity.getApplicationContext(), mBundle);
                        data.putString("offset-js", titleJs);
                    }
                })
                .postOnMainThread(new ActionCallback() {
                    @Override
                    public void onAction(final TaskQueue taskQueue, final Bundle data) {
                        String js = data.getString("offset-js");
                        // getTitleByJs serves only as a script runner here; its string answer is
                        // the offset.
                        mJSProcessor.getTitleByJs(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String offsetY) {
                                LogUtils.debug(TAG, "[onReceiveValue] onReceiveValue offsetY is " + offsetY);
                                // Empty answers and null_exception markers fail as web input,
                                // while a bare null (the script returned null) fails as invalid.
                                // Any other text, such as 120.5, is treated as a number.
                                if (TextUtils.isEmpty(offsetY) || offsetY.startsWith("\"null_exception_")) {
                                    FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_web_input");
                                } else if (TextUtils.equals("null", offsetY)) {
                                    FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_invalid");
                                } else {
                                    Bundle data = new Bundle();
                                    // parseFloatToInt turns the script's number text into the int
                                    // stored under offsetY.
                                    data.putInt("offsetY", StringUtils.parseFloatToInt(offsetY));
                                    data.putString("content_source", "text_web"); //内容来源：web网页端
                                    data.putString("content_category", "text-js");
                                    JsCallbackDispatcher.onSuccess(mParseProcessResult, data, mToken);
                                }
                                // Disposed after every outcome, failure or success.
                                taskQueue.dispose();
                            }
                        });
                    }
                })
                .start(new ErrorCallback() {
                    @Override
                    public void onError(Throwable throwable, Bundle data) {
                        LogUtils.error(TAG, "[doJSGrab] Throwable is " + throwable);
                        FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                                "code_exception", StringUtils.stackTraceToString(throwable));
                    }
                });
        // Always true; the outcome is reported only by the callbacks.
        return true;
    }

    @Override
    public boolean doURLGrab() {
        return false;
    }
}
