package com.vivo.contentcatcher.remote.feature.commongrab;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.contentcatcher.common.log.AppLog;
import com.vivo.contentcatcher.common.chain.ChainCallback;
import com.vivo.contentcatcher.common.chain.ErrorCallback;
import com.vivo.contentcatcher.common.chain.TaskChain;
import com.vivo.contentcatcher.common.util.ThrowableFormatter;
import com.vivo.contentcatcher.remote.ipc.result.FailureReporter;
import com.vivo.contentcatcher.remote.ipc.result.RemoteResultSender;
import com.vivo.contentcatcher.remote.ipc.aidl.ParseProcessResult;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabDecorView;
import com.vivo.contentcatcher.remote.core.grab.NodeGrabber;
import com.vivo.contentcatcher.remote.core.window.WindowAdjustManager;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

/**
 * Grabs text at the point given by "pointx"/"pointy", in the decor view chosen by
 * getTargetDecorView. The reply carries the window split point, split rect and window type along
 * with the node.
 */
public class GrabPointContentAction extends AbstractGrabDecorView {

    private static final String TAG = "GrabPointContentAction";

    public GrabPointContentAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }

    @Override
    public void doGrab(Bundle bundle) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        grabViewTree(bundle);
    }

    /**
     * grab view tree according to x & y
     */
    private void grabViewTree(Bundle bundle) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        ParseProcessResult parseProcessResult = ParseProcessResult.Stub
                .asInterface(bundle.getBinder("IParseProcessResult"));
        // This can differ from the activity's own decor view, which decides "usePureScreenShot"
        // later.
        View decorView = getTargetDecorView(bundle);
        AppLog.info(TAG, "[grabViewTree] find decorView " + decorView);
        if (shouldDropView(decorView)) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[grabViewTree] view not visible or window is secure");
            return;
        }
        // Checked only after the drop check. Both rejections reply with an empty result.
        if (!isAllowed()) {
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, new Bundle(), mToken);
            AppLog.warn(TAG, "[grabViewTree] filter intent black list!");
            return;
        }
        final Activity activity = mActivityRef.get();
        // 参数配置，在调用采集接口之前
        WindowAdjustManager.getInstance().doWindowAdjust(activity, bundle);
        // 如果是自由窗口，直接返回，先统一处理不采集
        if (WindowAdjustManager.getInstance().isFreeFormMode()) {
            // The request bundle itself is sent back with the flag added, so the caller gets its
            // own parameters plus "vivoFreeFormMode".
            bundle.putBoolean("vivoFreeFormMode", true);
            RemoteResultSender.SENDER.sendEmptyResult(parseProcessResult, bundle, mToken);
            AppLog.info(TAG, "[grabViewTree], the mode is vivoFreeFormMode, stop grabViewTree");
            return;
        }
        // Missing keys read as 0, so a request without a point targets (0, 0).
        int coordX = bundle.getInt("pointX");
        int coordY = bundle.getInt("pointY");
        final NodeGrabber grabber = new NodeGrabber.Builder()
                .setIncludeHidden(true)
                .setClickable(true)
                .setPoint(new Point(coordX, coordY))
                .setTextOnly(true)
                .build();
        // The grab runs synchronously here. The chain below only cancels the grabber and sends the
        // reply.
        final Node node = grabber.grab((ViewGroup) decorView);
        TaskChain
                .getInstance()
                .start(new ChainCallback() {
                    @Override
                    public void run(TaskChain chain, Bundle bundle) {
                        // Cancelling for this token comes before the reply. The node was already
                        // grabbed above, so the reply still carries it.
                        grabber.cancel(mToken);
                    }
                })
                .then(new ChainCallback() {
                    @Override
                    public void run(TaskChain chain, Bundle bundle) {
                        Bundle resultBundle = new Bundle();
                        Point splitPoint = WindowAdjustManager.getInstance().getSplitPoint();
                        Rect windowRect = WindowAdjustManager.getInstance().getSplitRect();
                        int windowType = WindowAdjustManager.getInstance().getWindowType();
                        resultBundle.putParcelable("splitPoint", splitPoint);
                        resultBundle.putParcelable("windowRect", windowRect);
                        resultBundle.putInt("windowType", windowType);
                        resultBundle.putParcelable("node", node);
                        // Compared by identity: "usePureScreenShot" is true only when the grabbed
                        // view is the activity's own window decor view.
                        View window = activity.getWindow().getDecorView();
                        resultBundle.putBoolean("usePureScreenShot", decorView == window);
                        RemoteResultSender.SENDER.sendResult(parseProcessResult, resultBundle, mToken);
                        chain.proceed();
                    }
                }).onError(new ErrorCallback() {
            @Override
            public void onError(Throwable throwable, Bundle bundle) {
                // Failures go out through FailureReporter with code 500 and the token, not through
                // the result channel.
                AppLog.error(TAG, "[grabViewTree] Throwable is " + throwable.getMessage());
                FailureReporter.report(500, ThrowableFormatter.format(throwable), mToken);
            }
        });
    }

}
