/*
 * Captures the focused window's view hierarchy as a Node tree and returns it under "node" through
 * the binder callback taken from the request, tagged with token.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

public class GrabWebViewAction extends AbstractGrabDecorView {
    private static final String TAG = "GrabWebViewAction";

    public GrabWebViewAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void handle(Bundle data) {
        IParseProcessResult callback = IParseProcessResult.ParseProcessResultStub.asInterface(data.getBinder("IParseProcessResult"));
        View contentParent = getFocusedDecorView();
        // Hidden views and secure windows are reported through FailureDispatcher and are never
        // walked.
        if (shouldDropView(contentParent)) {
            FailureDispatcher.dispatchNodeFailure("failure_intercept", "view_invisible_or_window_secure");
            LogUtils.warn(TAG, "[doGrab] view not visible or window is secure");
            return;
        }

        NodeTreeBuilder.Options builder = new NodeTreeBuilder.Options();
        // The cast requires the focused decor view to be a ViewGroup, and the tree is built with
        // default Options.
        Node root = builder.build().buildRoot((ViewGroup) contentParent);
        Bundle callbackData = new Bundle();
        callbackData.putParcelable("node", root);
        NodeCallbackDispatcher.onSuccess(callback, callbackData, token);
    }
}
