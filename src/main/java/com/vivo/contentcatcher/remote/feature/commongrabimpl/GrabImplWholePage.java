/*
 * Grabs a web page's whole text and title through JavaScript only, since doURLGrab always returns
 * false. doJSGrab chains three TaskQueue steps sharing one args Bundle: the first fetches both
 * scripts from JSGetter, the second runs the title script on the main thread, and the third runs
 * the whole-page script. The content callback dispatches a failure for an empty result, or sends
 * url, cleaned title and cleaned content to JsCallbackDispatcher, then disposes the queue.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.vivo.contentcatcher.capture.ActionCallback;
import com.vivo.contentcatcher.capture.ErrorCallback;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.TaskQueue;
import com.vivo.contentcatcher.capture.UrlUtils;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

/**
 * Grabs the whole page text through the bus's wholeJs, with the title through titleJs.
 */
public class GrabImplWholePage extends AbstractGrabWebView {
    private static final String TAG = "GrabImplWholePage";

    public GrabImplWholePage(Activity activity, View webView, Bundle bundle, int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doURLGrab() {
        return false;
    }

    @Override
    public boolean doJSGrab() {
        // The steps share one args Bundle: this one stores both scripts under "title-js" and
        // "whole-js", and the later steps read them and pass the title along as "title-content".
        TaskQueue.create().post(new ActionCallback() {
            @Override
            public void onAction(TaskQueue sender, Bundle args) {
                args.putString("title-js", JSGetter.getWholePageTitleJs(mActivity.getApplicationContext(), mBundle));
                args.putString("whole-js", JSGetter.getWholeJs(mActivity.getApplicationContext(), mBundle));
            }
        }).postOnMainThread(new ActionCallback() {
            @Override
            public void onAction(TaskQueue sender, final Bundle args) {
                mJSProcessor.getTitleByJs(args.getString("title-js"), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String title) {
                        // The title arrives asynchronously. The content callback below reads
                        // "title-content" from the same Bundle, so the title is there only if this
                        // callback has already run; otherwise Bundle.getString gives null.
                        args.putString("title-content", title);
                    }
                });
            }
        }).postOnMainThread(new ActionCallback() {
            @Override
            public void onAction(final TaskQueue sender, final Bundle args) {
                mJSProcessor.getWholePageByJs(args.getString("whole-js"), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String content) {
                        StringUtils.logInfo(TAG, "[doJSGrab] content is " + content);
                        // A string result arrives in quotes; "null" means the script gave nothing.
                        if (TextUtils.isEmpty(content) || TextUtils.equals("null", content)) {
                            FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_invalid");
                        } else {
                            // Example: a quoted "Page" becomes Page; a single quote character is
                            // kept, because the check needs a length above one.
                            if (content.length() > 1 && content.startsWith("\"")) {
                                content = content.substring(1, content.length() - 1);
                            }
                            Bundle payload = new Bundle();
                            payload.putString("url", mJSProcessor.getUrl());
                            payload.putString("title", UrlUtils.stripNewlinesAndTabs(args.getString("title-content")));
                            // Only backslash-quote is unescaped here, whereas the TTS grab also
                            // turns backslash-n into a newline; the text then goes through
                            // UrlUtils.replaceNewlinesAndTabsWithSpaces.
                            payload.putString("content", UrlUtils.replaceNewlinesAndTabsWithSpaces(content.replace("\\\"", "\""), false));
                            payload.putString("content_source", "text_web");
                            payload.putString("content_category", "text-js");
                            JsCallbackDispatcher.onSuccess(mParseProcessResult, payload, mToken);
                        }
                        // Disposed on both branches inside the callback, so the queue ends only
                        // after the asynchronous result has arrived.
                        sender.dispose();
                    }
                });
            }
        }).start(new ErrorCallback() {
            @Override
            public void onError(Throwable e, Bundle args) {
                // Errors the queue reports from its steps are logged and sent as a code_exception
                // failure carrying the stack trace as text.
                LogUtils.error(TAG, "[doJSGrab] Throwable is " + e);
                FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                        "code_exception", StringUtils.stackTraceToString(e));
            }
        });
        // Returns true at once; the outcome comes later through JsCallbackDispatcher or
        // FailureDispatcher.
        return true;
    }
}
