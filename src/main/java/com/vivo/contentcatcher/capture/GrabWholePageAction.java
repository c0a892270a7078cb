/*
 * Captures the focused window's whole view hierarchy, including text and descriptions, as a Node
 * tree. It sends the tree under "node" to the binder callback found in the request Bundle,
 * together with the inherited token.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

/**
 * Node Tree 抓取，抓取策略整页截取
 */
public class GrabWholePageAction extends AbstractGrabDecorView {

    public GrabWholePageAction(WeakReference<Activity> activity, int token) {
        super(activity, token);
    }

    @Override
    public void handle(Bundle data) {
        IBinder callback  = data.getBinder("IParseProcessResult");

        // A missing key reads as false; the flag goes to the drop check alongside the view.
        boolean needBlur = data.getBoolean("secureWindow");

        IParseProcessResult parseProcessResult
                = IParseProcessResult.ParseProcessResultStub.asInterface(callback);

        View view = getFocusedDecorView();

        // On rejection only the failure report and the warning happen, and the callback is not
        // invoked, so the caller gets no result for this token.
        if (shouldDropViewWithFlags(view, needBlur)) {
            //复用异常上报接口
            FailureDispatcher.dispatchNodeFailure("failure_intercept", "view_invisible_or_window_secure");
            LogUtils.warn("GrabWholePageAction", "[doGrab] view not visible or window is secure");
            return;
        }

        //整页抓取需要获取文字和节点信息
        Node node = new NodeTreeBuilder.Options()
                .setTextEnabled(true)
                .setDescriptionEnabled(true)
                .build()
                .buildRoot((ViewGroup) view);

        Bundle result = new Bundle();
        result.putParcelable("node", node);

        NodeCallbackDispatcher.onSuccess(parseProcessResult, result, token);

    }

}
