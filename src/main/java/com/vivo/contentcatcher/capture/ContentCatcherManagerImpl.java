/*
 * Receives requests as Bundles and routes each one to a handler chosen by an integer type read
 * from the Bundle: copyNode reads grabProcessType for CopyNodeHandlerFactory, and
 * processImageAndWebview reads grabAtomType for ImageHandlerFactory. Both methods first hand the
 * Bundle and the current token to FailureDispatcher, then turn any Throwable into a logged failure
 * report. The token and a weak reference to the activity are shared state that updateToken
 * replaces. Handlers are created on every request, so a replacement takes effect on the next call.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import vivo.contentcatcher.IContentCatcherManager;

public class ContentCatcherManagerImpl implements IContentCatcherManager
{
    public static final String TAG = "ContentCatcherManager";


    /**
     * Held weakly so this manager does not keep the activity alive; handlers receive the reference
     * itself, so the activity may already be gone when they read it.
     */
    private WeakReference<Activity> activityRef;

    private ApplicationReceiver applicationReceiver;

    private int token;

    public ContentCatcherManagerImpl(int token, Activity activity)
    {
        this.token = token;
        this.applicationReceiver = new ApplicationReceiver(activity);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void copyNode(Bundle bundle)
    {
        LogUtils.info(TAG, "[copyNode], bundle is " + bundle);
        try
        {
            FailureDispatcher.attach(bundle, this.token);
            // Bundle.getInt returns 0 when the key is absent, so a missing type still reaches the
            // factory, as 0.
            int grabProcessType = bundle.getInt("grabProcessType");
            BundleHandler bundleHandler = CopyNodeHandlerFactory.create(grabProcessType, activityRef, token);
            bundleHandler.handle(bundle);
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[copyNode] Throwable is " +StringUtils.stackTraceToString(throwable));
            // The catch path passes neither the bundle nor the token, which is why attach runs
            // first inside the try.
            FailureDispatcher.dispatchNodeFailureWithException("failure_code_error", "code_exception", StringUtils.stackTraceToString(throwable));
        }
    }

    @Override
    public void processImageAndWebview(Bundle bundle)
    {
        LogUtils.debug(TAG, "[processImageAndWebView] processImageAndWebView, bundle is " + bundle);
        try
        {
            FailureDispatcher.attach(bundle, this.token);
            int grabCapType = bundle.getInt("grabAtomType");
            ImageHandler imageHandler = ImageHandlerFactory.create(grabCapType, activityRef, token);
            imageHandler.handle(bundle);
        }
        catch (Throwable throwable)
        {
            LogUtils.error(TAG, "[processImageAndWebView] Throwable is " +StringUtils.stackTraceToString(throwable));
            FailureDispatcher.dispatchNodeFailureWithException("failure_code_error", "code_exception", StringUtils.stackTraceToString(throwable));
        }
    }

    @Override
    public void updateToken(int token, Activity activity)
    {
        LogUtils.debug(TAG, "[updateToken] activity name: " + (activity == null ? "null" : activity.getClass().getName()));
        this.token = token;
        this.applicationReceiver.setActivity(activity);
        this.activityRef = new WeakReference<Activity>(activity);
    }
}
