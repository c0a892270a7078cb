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
 * Grabs the decor view tree using only the NodeGrabber builder defaults, with no window adjustment
 * beforehand.
 */
public class GrabAllViewsAction extends AbstractGrabDecorView {

    private static final String TAG = "GrabAllViewsAction";

    public GrabAllViewsAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) {
        View decorView = getActivityDecorView();
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        // A rejected view is still answered with an empty result under the caller's token, so the
        // request never goes unanswered.
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.info(TAG, "[grabViewTree] view not visible or window is secure");
            return;
        }

        // No clickable, hidden, point or full-page option is set here.
        NodeGrabber grabber = new NodeGrabber.Builder()
                .build();
        Node node = grabber.grab((ViewGroup)decorView);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable("node", node);
        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
    }
}
