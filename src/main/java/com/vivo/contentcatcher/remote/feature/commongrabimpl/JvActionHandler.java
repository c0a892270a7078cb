/*
 * Main-thread step of GrabImplWebJvInput's queue that acts on its action code. Code 1000 returns
 * the messenger binder, and 2000 runs a cursor-reset script ahead of the input script and leaves
 * the outcome to ResetCursorCallback. args is the caller's params bundle, shared with that
 * callback so both report the same jv_action.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.ActionCallback;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.capture.MessengerWrapper;
import com.vivo.contentcatcher.capture.TaskQueue;

class JvActionHandler implements ActionCallback { //此回调作用：按jv动作返回messenger或重置光标
    final GrabImplWebJvInput jvInput;
    final Bundle args;

    JvActionHandler(GrabImplWebJvInput jvInput, Bundle args) {
        this.jvInput = jvInput;
        this.args = args;
    }

    @Override
    public void onAction(TaskQueue taskQueue, Bundle data) {
        String inputJs = data.getString("jv-input-js");
        LogUtils.debug(TAG, "[doJSGrab] inputJs isEmpty=" + TextUtils.isEmpty(inputJs));
        // Set before branching, so every dispatched result names the action, including the reset
        // result that arrives later.
        args.putInt("jv_action", jvInput.mJvAction);
        if (jvInput.mJvAction == 1000) {
            // The binder is null when the input script came back empty, but success is dispatched
            // either way.
            args.putBinder("messengerBinder", TextUtils.isEmpty(inputJs) ? null : MessengerWrapper.getInstance().getBinder());
            JsCallbackDispatcher.onSuccess(jvInput.mParseProcessResult, args, jvInput.mToken);
        } else if (jvInput.mJvAction == 2000) {
            Point originPoint = new Point();
            String actionJs = jvInput.mJvImpl.buildJvInputJs(1,
                    originPoint, originPoint, originPoint, "", 0, 0, "",
                    1, 0);
            // The reset script, built with zeroed points and empty strings, runs first, followed
            // by the input script in the same evaluation.
            actionJs += inputJs;
            ResetCursorCallback valueCallback = new ResetCursorCallback(this);
            jvInput.mJSProcessor.evaluateJavaScript(jvInput.mContext, actionJs, valueCallback);
        }
        // Disposed at once, also for 2000, whose result arrives later through ResetCursorCallback.
        // Any other action code ends here with nothing dispatched.
        taskQueue.dispose();
    }

    /**
     * Same tag text as GrabImplWebJvInput, so these log lines appear under that tag.
     */
    private static final String TAG = "GrabImplWebJvInput";
}
