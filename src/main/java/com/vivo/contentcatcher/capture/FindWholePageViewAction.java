/*
 * Handles a whole-page capture request: it takes the focused decor view and, unless it is hidden
 * or its window is secure, builds a node tree with rects and text from it. The tree is returned as
 * "node" through the request's own IParseProcessResult. A dropped view is reported as an intercept
 * failure through FailureDispatcher, which uses its separately attached callback.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

public class FindWholePageViewAction extends AbstractGrabDecorView {

    public FindWholePageViewAction(WeakReference<Activity> activity, int id) {
        super(activity, id);
    }

    @Override
    public void handle(Bundle request) {
        final View decorView = getFocusedDecorView();
        final IParseProcessResult processResult = IParseProcessResult.ParseProcessResultStub
                .asInterface(request.getBinder("IParseProcessResult"));
        if (shouldDropView(decorView)) {
            FailureDispatcher.dispatchNodeFailure("failure_intercept", "view_invisible_or_window_secure");
            LogUtils.warn("FindWholePageViewAction", "[doGrab] view not visible or window is secure");
            return;
        }
        // The cast requires the decor view to be a ViewGroup. Rects and text are
        // both enabled for the tree.
        final Node root = new NodeTreeBuilder.Options().setRectEnabled(true).setTextEnabled(true).build().
                buildRoot((ViewGroup) decorView);
        Bundle sharedResult = new Bundle();
        sharedResult.putParcelable("node", root);
        // The token field comes from AbstractGrabDecorView and was set from the id passed to the
        // constructor.
        NodeCallbackDispatcher.onSuccess(processResult, sharedResult, token);
    }
}
