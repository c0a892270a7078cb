/*
 * Maps an integer action type to the grab implementation that carries it out, passing the
 * activity, web view, request Bundle and type through unchanged.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vivo.contentcatcher.remote.core.base.IGrabWebView;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplBaseInfo;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplPointDoubleContent;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplPointSingleContent;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplSaveMht;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplTTSContent;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplWebJvInput;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplWebOffset;
import com.vivo.contentcatcher.remote.feature.commongrabimpl.GrabImplWholePage;

public class GrabActionFactory {

    public static IGrabWebView createGrabWebView(
            int actionType,
            Activity activity,
            View decorView,
            View webView,
            Bundle data,
            int type) {

        // Codes 0 through 6 and 8 are handled, while 7 and any other value fall through to null,
        // so callers must check the result. Only type 8 also receives the decor view and its own
        // action code.
        if (actionType == 4) {
            return new GrabImplSaveMht(activity, webView, data, type);
        } else if (actionType == 0) {
            return new GrabImplBaseInfo(activity, webView, data, type);
        } else if (actionType == 3) {
            return new GrabImplWholePage(activity, webView, data, type);
        } else if (actionType == 5) {
            return new GrabImplTTSContent(activity, webView, data, type);
        } else if (actionType == 6) {
            return new GrabImplWebOffset(activity, webView, data, type);
        } else if (actionType == 8) {
            return new GrabImplWebJvInput(activity, actionType, decorView, webView, data, type);
        } else if (actionType == 1) {
            return new GrabImplPointSingleContent(activity, webView, data, type);
        } else if (actionType == 2) {
            return new GrabImplPointDoubleContent(activity, webView, data, type);
        }

        return null;
    }
}
