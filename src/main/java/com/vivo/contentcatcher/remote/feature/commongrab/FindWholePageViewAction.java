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
import com.vivo.contentcatcher.remote.core.window.WindowAdjustManager;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

/**
 * Grabs the activity's decor view tree with clickable and hidden nodes included, after applying
 * the window adjustment requested in the bundle.
 */
public class FindWholePageViewAction extends AbstractGrabDecorView {

    private static final String TAG = "FindWholePageViewAction";

    public FindWholePageViewAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) {
        View decorView = getActivityDecorView();
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        // A rejected view still gets an empty result under the same token, so every request is
        // answered.
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[doGrab] view not visible or window is secure");
            return;
        }
        Activity activity = mActivityRef.get();
        // Window adjustment is applied before the grab, the same order the point grab uses.
        WindowAdjustManager.getInstance().doWindowAdjust(activity, bundle);
        NodeGrabber grabber = new NodeGrabber.Builder()
                .setClickable(true)
                .setIncludeHidden(true)
                .build();
        // The cast assumes the decor view is a ViewGroup; otherwise a ClassCastException leaves
        // doGrab.
        Node node = grabber.grab((ViewGroup)decorView);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable("node", node);
        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
    }

}
