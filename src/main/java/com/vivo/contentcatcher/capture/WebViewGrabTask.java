/*
 * Grabs a web view. From the message bundle it gets the decor view through getTargetDecorView and
 * finds the web view inside it by the "webViewHashCode" value. GrabActionFactory then builds a
 * grabber for the "grabWebViewType" type (default 1), which runs doGrabWebView. Reflection
 * exceptions from these steps propagate to the caller.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Web view grab task, handle input parameters of grabbing web view and build grab instance.
 */
public class WebViewGrabTask extends AbstractGrabDecorView {

    public WebViewGrabTask(WeakReference<Activity> activityWR, int token) {
        super(activityWR, token);
    }

    @Override
    public void handle(Bundle messageBundle) throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException {
        // Reads 0 when the key is absent.
        int webViewHashCode = messageBundle.getInt("webViewHashCode");
        View decorView = getTargetDecorView(messageBundle);
        View webView = ViewUtils.findViewByHashCode(webViewHashCode, decorView);
        int webViewType = messageBundle.getInt("grabWebViewType", 1);
        // activityRef.get() may be null once the activity has been collected, and it is passed on
        // as-is.
        GrabActionFactory.createGrabWebView(webViewType, activityRef.get(), decorView, webView,
                messageBundle, token).doGrabWebView();
    }
}
