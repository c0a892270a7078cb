/*
 * Contract for a component that is given an IGrabWebView, handles Messages and can be released.
 */
package com.vivo.contentcatcher.capture;

import android.os.Message;

import com.vivo.contentcatcher.remote.core.base.IGrabWebView;

public interface GrabWebViewCallback {
    void setWebView(IGrabWebView webView);
    void handleMessage(Message msg);
    void release();
}
