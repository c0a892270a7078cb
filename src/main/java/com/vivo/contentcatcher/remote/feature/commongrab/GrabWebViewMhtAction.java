package com.vivo.contentcatcher.remote.feature.commongrab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.contentcatcher.common.log.AppLog;
import com.vivo.contentcatcher.remote.ipc.result.RemoteResultSender;
import com.vivo.contentcatcher.remote.ipc.aidl.ParseProcessResult;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabDecorView;
import com.vivo.contentcatcher.remote.core.grab.NodeGrabber;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

/**
 * Grabs the decor view tree with builder defaults and replies with the node under "node".
 */
public class GrabWebViewMhtAction extends AbstractGrabDecorView {

    private static final String TAG = "GrabWebViewMhtAction";

    public GrabWebViewMhtAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) {
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        View decorView = getActivityDecorView();
        // A rejected view is answered with an empty result under the same token rather than left
        // without a reply.
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[doGrab] view not visible or window is secure");
            return;
        }
        NodeGrabber grabber = new NodeGrabber.Builder().build();
        // The cast assumes a ViewGroup decor view. A failure here throws without any reply being
        // sent.
        Node node = grabber.grab((ViewGroup)decorView);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable("node", node);
        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
    }
}
