/*
 * Grabs only a page title from a web view through JavaScript and reports it as a text result.
 * URL-based grabbing is declined outright. In the JS path, a first queued step builds the title
 * script and passes it through the shared args Bundle. A main-thread step then evaluates the
 * script through mJSProcessor and dispatches either a success payload or a failure. Any throwable
 * raised by a step reaches the error callback as a code-exception failure.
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
import com.vivo.contentcatcher.capture.UrlUtils;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

public class GrabImplBaseInfo extends AbstractGrabWebView {
    private static final String TAG = "GrabImplBaseInfo";

    public GrabImplBaseInfo(Activity activity, View webView, Bundle bundle, int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doURLGrab() {
        // Always returns false, so no URL-based grab happens here; results come only from
        // doJSGrab.
        return false;
    }

    @Override
    public boolean doJSGrab() {
        TaskQueue.create().post(new ActionCallback() {
            @Override
            public void onAction(TaskQueue sender, Bundle args) {
                // The script is handed to the main-thread step under the "js-title" key of args,
                // the Bundle shared by all steps of this queue.
                String titleJs = JSGetter.getBaseInfoTitleJs(mActivity.getApplicationContext(), mBundle);
                args.putString("js-title", titleJs);
            }
        }).postOnMainThread(new ActionCallback() {
            @Override
            public void onAction(final TaskQueue sender, final Bundle args) {
                String titleJs = args.getString("js-title");
                mJSProcessor.getTitleByJs(titleJs, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String title) {
                        LogUtils.info(TAG, "[doJSGrab] onReceiveValue title is " + title);
                        // The literal string "null" is reported as an invalid grab instead of
                        // being used as a title.
                        if (TextUtils.equals("null", title)) {
                            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                                    "js_grab_invalid");
                        } else {
                            Bundle payload = new Bundle();
                            payload.putString("url", mJSProcessor.getUrl());  //以接口返回url为准
                            // Newlines and tabs are removed so the title is sent as one line.
                            payload.putString("title", UrlUtils.stripNewlinesAndTabs(title));
                            payload.putString("content_source",
                                    "text_web");
                            payload.putString("content_category",
                                    "text-js");
                            JsCallbackDispatcher.onSuccess(mParseProcessResult, payload, mToken);
                        }
                        // Disposal waits for the asynchronous title callback and runs on both the
                        // failure and the success branch.
                        sender.dispose();
                    }
                });
            }
        }).start(new ErrorCallback() {
            @Override
            public void onError(final Throwable e, final Bundle args) {
                LogUtils.error(TAG, "[doJSGrab] Throwable is " + e);
                FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                        "code_exception",StringUtils.stackTraceToString(e));
            }
        });
        // Returns true once the queue is started; the outcome is reported later through the
        // dispatchers.
        return true;
    }
}
