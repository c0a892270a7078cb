/*
 * Captures the focused window's view hierarchy as a Node tree and returns it through the binder
 * callback passed in the request Bundle. When the drop check rejects the view, it reports a
 * failure and returns without calling back.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

public class GrabWebViewOffsetAction extends AbstractGrabDecorView {

    public GrabWebViewOffsetAction(WeakReference<Activity> activity, int token) {
        super(activity, token);
    }

    @Override
    public void handle(Bundle data) {
        IBinder callback  = data.getBinder("IParseProcessResult");

        IParseProcessResult parseProcessResult
                = IParseProcessResult.ParseProcessResultStub.asInterface(callback);

        View view = getFocusedDecorView();

        if (shouldDropView(view)) {
            //复用异常上报接口
            FailureDispatcher.dispatchNodeFailure("failure_intercept", "view_invisible_or_window_secure");
            LogUtils.warn("GrabWebViewOffsetAction", "[doGrab] view not visible or window is secure");
            return;
        }

        // Uses default builder options, unlike the whole-page grab, which also enables text and
        // description; the cast throws ClassCastException if the decor view is not a ViewGroup.
        Node node = new NodeTreeBuilder.Options().build().buildRoot((ViewGroup) view);

        Bundle result = new Bundle();
        result.putParcelable("node", node);

        NodeCallbackDispatcher.onSuccess(parseProcessResult, result, token);
    }

}
