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
public class GrabWebViewOffsetAction extends AbstractGrabDecorView {

    private static final String TAG = "GrabWebViewOffsetAction";

    public GrabWebViewOffsetAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) {
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        View decorView = getActivityDecorView();
        // A rejected view still gets an empty result under the caller's token, so every request
        // completes.
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[doGrab] view not visible or window is secure");
            return;
        }
        NodeGrabber grabber = new NodeGrabber.Builder().build();
        // The cast assumes a ViewGroup decor view. If it throws, doGrab exits without replying.
        Node node = grabber.grab((ViewGroup)decorView);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable("node", node);
        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
    }

}
