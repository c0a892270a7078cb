/*
 * Maps the numeric grab type from a request to a new handler, built on a weak reference to the
 * target activity and the request token; each call builds a fresh handler. An unknown type still
 * returns a handler, so callers never get null. That handler's handle() ignores the bundle and
 * reports a node failure for illegal parameters.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Picks the copyNode handler by the request's grabProcessType.
 */
public class CopyNodeHandlerFactory {
    /**
     * Values 1 to 9 are the accepted grab types; any other number falls through to the failure
     * handler.
     */
    public static final int TYPE_POINT_SINGLE = 1;
    public static final int TYPE_POINT_DOUBLE = 2;
    public static final int TYPE_WHOLE_PAGE = 3;
    public static final int TYPE_FIND_WHOLE_PAGE_VIEW = 4;
    public static final int TYPE_WEB_VIEW = 5;
    public static final int TYPE_WEB_VIEW_MHT = 6;
    public static final int TYPE_WEB_VIEW_OFFSET = 7;
    public static final int TYPE_MALL_DETAIL = 8;
    public static final int TYPE_SPECIFY_MEMORY = 9;

    public static BundleHandler create(int type, WeakReference<Activity> activityRef, int token) {
        switch (type) {
            case TYPE_POINT_SINGLE:
                return new GrabPointContentSingleAction(activityRef, token);
            case TYPE_POINT_DOUBLE:
                return new GrabPointContentDoubleAction(activityRef, token);
            case TYPE_WHOLE_PAGE:
                return new GrabWholePageAction(activityRef, token);
            case TYPE_FIND_WHOLE_PAGE_VIEW:
                return new FindWholePageViewAction(activityRef, token);
            case TYPE_WEB_VIEW:
                return new GrabWebViewAction(activityRef, token);
            case TYPE_WEB_VIEW_MHT:
                return new GrabWebViewMhtAction(activityRef, token);
            case TYPE_WEB_VIEW_OFFSET:
                return new GrabWebViewOffsetAction(activityRef, token);
            case TYPE_MALL_DETAIL:
                return new DumpMallDetailAction(activityRef, token);
            case TYPE_SPECIFY_MEMORY:
                return new DumpSpecifyMemoryAction(activityRef, token);
            default:
                LogUtils.debug("CopyNodeHandlerFactory", "[create] unknown grabProcessType " + type);
                // The fallback reports through FailureDispatcher, not through the token's result
                // channel, and never uses the token.
                return new BundleHandler() {
                    @Override
                    public void handle(Bundle bundle) {
                        FailureDispatcher.dispatchNodeFailure("failure_not_intercept", "illegal_parameters");
                    }
                };
        }
    }
}
