/*
 * Grabs page text for reading aloud through JavaScript only, since doURLGrab always returns false.
 * doJSGrab builds a TaskQueue: a first step fetches the TTS script from JSGetter into the shared
 * args Bundle, and a main-thread step runs it through mJSProcessor. The value callback then either
 * dispatches a failure or sends the unquoted, unescaped text with the page url to
 * JsCallbackDispatcher.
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
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

/**
 * Grabs the page text to be read aloud through the bus's ttsJs.
 */
public class GrabImplTTSContent extends AbstractGrabWebView {
    private static final String TAG = "GrabImplTTSContent";

    public GrabImplTTSContent(Activity activity, View webView, Bundle bundle, int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doURLGrab() {
        return false;
    }

    @Override
    public boolean doJSGrab() {
        // Both steps get the same args Bundle, so the "tts-js" key written here must match the one
        // read in the main-thread step.
        TaskQueue.create().post(new ActionCallback() {
            @Override
            public void onAction(TaskQueue sender, Bundle args) {
                args.putString("tts-js", JSGetter.getTtsContentJs(mActivity.getApplicationContext(), mBundle));
            }
        }).postOnMainThread(new ActionCallback() {
            @Override
            public void onAction(final TaskQueue sender, Bundle args) {
                mJSProcessor.getTTSContentByJs(args.getString("tts-js"), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String content) {
                        StringUtils.logInfo(TAG, "[doJSGrab] content is " + content);
                        if (TextUtils.isEmpty(content) || TextUtils.equals("null", content)) {
                            FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_invalid");
                        } else {
                            // A string result arrives in quotes.
                            if (content.length() > 1 && content.startsWith("\"")) {
                                // Example: "Hi" with its quotes becomes Hi; a result made of a
                                // single quote character is left as it is, because the length
                                // check needs at least two characters.
                                content = content.substring(1, content.length() - 1);
                            }
                            Bundle payload = new Bundle();
                            payload.putString("url", mJSProcessor.getUrl());
                            // Only two escapes are undone, backslash-n first and then
                            // backslash-quote: a\nb with a literal backslash becomes a, a newline,
                            // b, while other escapes such as \t stay as written.
                            payload.putString("content", content.replace("\\n", "\n").replace("\\\"", "\""));
                            payload.putString("content_source", "text_web");
                            payload.putString("content_category", "text-js");
                            JsCallbackDispatcher.onSuccess(mParseProcessResult, payload, mToken);
                        }
                        // Disposing inside the callback keeps the queue alive until the
                        // asynchronous script result has arrived, on both the failure and the
                        // success path.
                        sender.dispose();
                    }
                });
            }
        }).start(new ErrorCallback() {
            @Override
            public void onError(Throwable e, Bundle args) {
                LogUtils.error(TAG, "[doJSGrab] Throwable is " + e);
                FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                        "code_exception", StringUtils.stackTraceToString(e));
            }
        });
        // Returns true at once; the outcome arrives later through JsCallbackDispatcher or
        // FailureDispatcher.
        return true;
    }
}
