/*
 * Handles a two-point grab request. It finds the target decor view and runs a series of refusal
 * checks, each of which reports a failure with its own reason key and stops. It then builds a Node
 * tree of the window's text, descriptions and bounds around the two touch points. The result goes
 * back through the IParseProcessResult binder carried in the request. Slow tree building is
 * reported as a separate timing event. Delivery runs through a TaskQueue whose steps check the
 * input-method area, dump transparent tags and finally send the result from the main thread; an
 * exception in any step becomes a code_error failure.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.contentcatcher.remote.core.window.WindowAdjustManager;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.Node;

public class GrabPointContentDoubleAction extends AbstractGrabDecorView {
    public GrabPointContentDoubleAction(WeakReference<Activity> activityRef, int token) {
        super(activityRef, token);
    }


    @Override
    public void handle(Bundle params) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Done first, before any check can return early.
        DeathRegister.registerDeathListener(params);
        grabViewTree(params);
    }

    private void grabViewTree(final Bundle args) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // asInterface wraps the requester's binder so results can be sent back across processes.
        IParseProcessResult parseProcessResult = IParseProcessResult.ParseProcessResultStub.asInterface(args.getBinder("IParseProcessResult"));
        final View decorView = getTargetDecorView(args);
        LogUtils.debug("GrabPointContentDoubleAction", "[grabViewTree] find decorView " + decorView);
        if (shouldDropView(decorView)) {
            FailureDispatcher.dispatchNodeFailure("failure_intercept","view_invisible_or_window_secure");
            LogUtils.warn("GrabPointContentDoubleAction","[grabViewTree] view not visible or window is secure");
            return;
        }
        if (!isAllowed()) {
            FailureDispatcher.dispatchNodeFailure("failure_intercept", "tencent_special_filter");
            LogUtils.warn("GrabPointContentDoubleAction", "[grabViewTree] filter intent black list!");
            return;
        }
        final Activity activity = activityRef.get();
        // Runs before the two mode checks below and before the final step reads the split point,
        // rect and window type.
        WindowAdjustManager.getInstance().doWindowAdjust(activity, args);

        if (WindowAdjustManager.getInstance().isWindowParallelWorldLimited()) {
            // Set on args before the failure is sent, because that failure call carries args along
            // with it.
            args.putBoolean("usePureScreenShot", false);
            FailureDispatcher.dispatchNodeFailureWithBundle(args, "failure_not_intercept", "failure_window_parallel_world");
            LogUtils.debug("GrabPointContentDoubleAction", "[grabViewTree], do not support WindowParallelWorld, stop grabViewTree");
            return;
        }

        if (WindowAdjustManager.getInstance().isFreeFormMode()) {
            args.putBoolean("vivoFreeFormMode", true);
            FailureDispatcher.dispatchNodeFailureWithBundle(args, "failure_intercept", "window_free_form_mode");
            LogUtils.debug("GrabPointContentDoubleAction", "[grabViewTree], the mode is vivoFreeFormMode, stop grabViewTree");
            return;
        }

        // Bundle.getInt returns 0 for a missing key, so an absent point becomes (0, 0).
        final int pointX1 = args.getInt("pointX1");
        final int pointY1 = args.getInt("pointY1");
        final int pointX2 = args.getInt("pointX2");
        final int pointY2 = args.getInt("pointY2");
        final Point point1 = new Point(pointX1, pointY1);
        final Point point2 = new Point(pointX2, pointY2);

        int screenWidth = args.getInt("screenWidth");
        int screenHeight = args.getInt("screenHeight");
        // The clip spans the full screen size from the request; for example, 1080 by 2400 gives
        // Rect(0, 0, 1080, 2400).
        final Rect clipRect = new Rect(0,0,screenWidth,screenHeight);

        // Accessibility data is off, while text, bounds, capture and clipping are on; whether
        // descriptions are included depends on isAllowDescription.
        final NodeTreeBuilder nodeTreeBuilder= new NodeTreeBuilder.Options().setTextEnabled(true).
                setDescriptionEnabled(isAllowDescription()).setRectEnabled(true).
                setTouchPoints(point1, point2).setCaptureEnabled(true).setComponentName(activity.getComponentName()).
                setClipEnabled(true).setAccessibilityEnabled(false).setClipRect(clipRect).build();

        long preTime;
        preTime = SystemClock.uptimeMillis();
        // Built synchronously on the current thread, and only this call is timed.
        final Node node = nodeTreeBuilder.buildRoot((ViewGroup)(decorView));
        long consumingTime = SystemClock.uptimeMillis() - preTime;
        // A timing event is sent only when the build took longer than CALLBACK_DELAY; the result
        // is sent either way.
        if (consumingTime > ResultBundles.CALLBACK_DELAY) {
            CatchEventDispatcher.dispatchCatchEvent(parseProcessResult, ResultBundles.consumingTimeBundle("2", consumingTime, "func_double_create_node"), token);
        }

        // An IME-range hit reports its failure and disposes the queue, and the last step disposes
        // it after sending the result.
        TaskQueue.create().post(new ActionCallback() {
            @Override
            public void onAction(TaskQueue queue, Bundle bundle) {
                if (CombinationHelper.isInImeRectFromBundle(activity, args)) {
                    LogUtils.warn("GrabPointContentDoubleAction","[grabViewTree] is in IME range, stop grab！");
                    FailureDispatcher.dispatchNodeFailureWithBundle(args,"failure_intercept","ime_range");
                    queue.dispose();
                }
            }
        }).post(new ActionCallback() {
            @Override
            public void onAction(TaskQueue queue, Bundle bundle) {
                // Uses the SurfaceViews that the builder collected during buildRoot, so this step
                // must come after the tree is built.
                TransparentTagDumper.dumpTransparentTags(token, nodeTreeBuilder.surfaceViews, point1,point2);
            }
        }).postOnMainThread(new ActionCallback() {
            @Override
            public void onAction(TaskQueue queue, Bundle bundle) {
                Bundle nodeBundle = new Bundle();
                Point point = WindowAdjustManager.getInstance().getSplitPoint();
                Rect splitRect = WindowAdjustManager.getInstance().getSplitRect();
                int windowType = WindowAdjustManager.getInstance().getWindowType();

                nodeBundle.putParcelable("splitPoint", point);
                nodeBundle.putParcelable("windowRect", splitRect);
                nodeBundle.putInt("windowType", windowType);
                nodeBundle.putParcelable("node", node);
                View oldView = activity.getWindow().getDecorView();
                // If the activity's window now has a different decor view from the one grabbed,
                // usePureScreenShot is false.
                boolean isOldView = (decorView == oldView);
                nodeBundle.putBoolean("usePureScreenShot", isOldView);
                NodeCallbackDispatcher.onSuccess(parseProcessResult, nodeBundle, token);
                queue.dispose();
            }
        }).start(new ErrorCallback() {
            @Override
            public void onError(Throwable throwable, Bundle bundle) {
                LogUtils.error("GrabPointContentDoubleAction", "[grabViewTree] Throwable is " +
                        throwable.getMessage());
                FailureDispatcher.dispatchNodeFailureWithException("failure_code_error","code_exception",StringUtils.stackTraceToString(throwable));
            }
        });
    }
}
