/*
 * Saves the current web page as an MHT archive through the JS processor and reports the saved path
 * as a text-js web success; doURLGrab always returns false.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;

public class GrabImplSaveMht extends AbstractGrabWebView {
    private static final String TAG = "GrabImplSaveMht";

    public GrabImplSaveMht(Activity activity,
                           View webView,
                           Bundle bundle,
                           int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doJSGrab() {
        // A missing mhtPath becomes an empty string before it is handed to saveWeb.
        String mhtPath = mBundle.getString("mhtPath", "");
        // Returns whatever saveWeb reports. The callback's value is passed on as savePath without
        // any check.
        return mJSProcessor.saveWeb(mhtPath, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtils.info(TAG, "[doJSGrab] mht content is " + value);
                Bundle data = new Bundle();
                data.putString("savePath", value);
                data.putString("content_source", "text_web");
                data.putString("content_category", "text-js");
                JsCallbackDispatcher.onSuccess(mParseProcessResult, data, mToken);
            }
        });
    }

    @Override
    public boolean doURLGrab() {
        return false;
    }
}
