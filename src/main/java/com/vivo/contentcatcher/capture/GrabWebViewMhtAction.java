/*
 * Answers a capture request by turning the focused decor view into a Node tree. The tree is
 * returned through the IParseProcessResult binder found in the request bundle, tagged with this
 * action's token. If the view should be dropped, a failure event is dispatched instead and the
 * callback is never called.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

public class GrabWebViewMhtAction extends AbstractGrabDecorView {

    public GrabWebViewMhtAction(WeakReference<Activity> activity, int token) {
        super(activity, token);
    }

    @Override
    public void handle(Bundle data) {
        IParseProcessResult callback = IParseProcessResult.ParseProcessResultStub
                .asInterface(data.getBinder("IParseProcessResult"));
        View focusedView = getFocusedDecorView();
        if (shouldDropView(focusedView)) {
            FailureDispatcher.dispatchNodeFailure("failure_intercept",
                    "view_invisible_or_window_secure");
            LogUtils.warn("GrabWebViewMhtAction", "[doGrab] view not visible or window is secure");
            return;
        }
        // The decor view is assumed to be a ViewGroup, and the cast throws otherwise.
        ViewGroup rootView = (ViewGroup) focusedView;
        // The tree is built with default Options, so no customised node filtering applies here.
        Node root = new NodeTreeBuilder.Options().build().buildRoot(rootView);
        Bundle bundle = new Bundle();
        bundle.putParcelable("node", root);
        NodeCallbackDispatcher.onSuccess(callback, bundle, token);
    }
}
