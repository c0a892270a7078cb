/*
 * Base class for WebView grabbers. The constructor takes the parse-result callback from the
 * bundle's binder and wraps the web view in a JSProcessor. doGrabWebView first checks that the
 * host package has internet permission. It then tries the subclass's URL interception and falls
 * back to its JavaScript interception when the URL grab fails or a double-finger gesture is
 * reported.
 */
package com.vivo.contentcatcher.remote.core.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.IParseProcessResult;
import com.vivo.contentcatcher.capture.PermissionUtils;
import com.vivo.contentcatcher.remote.core.javascript.JSProcessor;

public abstract class AbstractGrabWebView implements IGrabWebView {
    private static final String TAG = "IGrabWebView";

    public int mTitleViewHashCode;

    // 获取拦截到的ImageURL
    protected String mImageUrl;

    public final Activity mActivity;

    public JSProcessor mJSProcessor;

    public View mWebView;

    public View mDecorView;

    public Bundle mBundle;

    public int mToken;

    public IParseProcessResult mParseProcessResult;

    /**
     * Overload with no decor view.
     */
    public AbstractGrabWebView(Activity activity, View webView, Bundle bundle, int token) {
        this(activity, null, webView, bundle, token);
    }

    /**
     * The bundle must be non-null, because its binder under the key "IParseProcessResult" is read
     * here; the web view is handed to JSProcessor before any grab runs.
     */
    public AbstractGrabWebView(Activity activity, View decorView, View webView, Bundle bundle, int token) {
        mActivity = activity;
        mDecorView = decorView;
        mWebView = webView;
        mBundle = bundle;
        mToken = token;
        mJSProcessor = new JSProcessor(mWebView);
        mParseProcessResult = IParseProcessResult.ParseProcessResultStub.asInterface(mBundle.getBinder("IParseProcessResult"));
    }

    @Override
    public boolean doGrabWebView() {
        String packageName = mActivity.getComponentName().getPackageName();
        boolean hasNetworkPermission = PermissionUtils.hasInternetPermission(mActivity, packageName);
        if (!hasNetworkPermission) {
            LogUtils.warn(TAG, "[doGrabWebView] hasNetworkPermission is false!");
            return false;
        }

        // doURLGrab always runs first, and isDoubleFinger is asked only when it succeeds, so a
        // successful URL grab in double-finger mode still falls through to doJSGrab.
        if (doURLGrab() && !isDoubleFinger()) {
            return true;
        }
        return doJSGrab();
    }

    /**
     * 根据URL进行拦截
     */
    public abstract boolean doURLGrab();

    /**
     * 根据JS进行拦截
     */
    public abstract boolean doJSGrab();

    /**
     * Defaults to false, so a subclass that does not override it accepts any successful URL grab.
     */
    protected boolean isDoubleFinger() {
        return false;
    }
}
