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
 * Grabs the whole decor view tree, hidden nodes included, and replies with it under "node".
 */
public class GrabWholePageAction extends AbstractGrabDecorView {

    private static final String TAG = "GrabWholePageAction";

    /**
     * Whatever is passed as the second argument becomes the base token, and mToken is what the
     * replies below carry.
     */
    public GrabWholePageAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) {
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        View decorView = getActivityDecorView();
        // A rejected view is still answered, with an empty result.
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[doGrab] view not visible or window is secure");
            return;
        }
        // Full page with hidden nodes, but clickable is left at its default.
        NodeGrabber grabber = new NodeGrabber.Builder()
                .setIncludeHidden(true)
                .setFullPage(true)
                .build();
        Node node = grabber.grab((ViewGroup)decorView);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable("node", node);
        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
    }
}
