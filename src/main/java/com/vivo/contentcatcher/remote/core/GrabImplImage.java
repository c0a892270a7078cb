/*
 * Grabs images from several views in the target decor view. Each hash code in the request bundle
 * is resolved to a view, and the views are sent with their names to ApiImageLoader.requestList.
 * Success and failure bundles go back to the binder callback with the token through
 * ImageCallbackDispatcher. Loader exceptions are reported through FailureDispatcher without using
 * the callback.
 */
package com.vivo.contentcatcher.remote.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vivo.contentcatcher.capture.AbstractGrabDecorView;
import com.vivo.contentcatcher.capture.ApiImageLoader;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.IParseProcessResult;
import com.vivo.contentcatcher.capture.ImageCallbackDispatcher;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.ViewUtils;
import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GrabImplImage extends AbstractGrabDecorView {
    public GrabImplImage(WeakReference<Activity> ref, int token) {
        super(ref, token);
    }

    @Override
    public void doGrab(Bundle jsonResults) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        View decorView = getTargetDecorView(jsonResults);
        grabImages(jsonResults, decorView);
    }

    /**
     * Protected, so a subclass can call it with a decor view found in another way.
     */
    protected void grabImages(Bundle jsonResults, View decorView) {
        String[] viewNames = jsonResults.getStringArray("viewNames");
        int[] viewHashCodes = jsonResults.getIntArray("viewHashCodes");
        List<View> images = new ArrayList<>();
        // Views are added in hash-code order, and each lookup result is added as returned, so
        // positions stay aligned with viewNames. A missing array throws a NullPointerException.
        for (int viewHashCode : Objects.requireNonNull(viewHashCodes)) {
            images.add(ViewUtils.findViewByHashCode(viewHashCode, decorView));
        }
        final IParseProcessResult editParseCallback = IParseProcessResult.ParseProcessResultStub.asInterface(jsonResults.getBinder("IParseProcessResult"));
        List<String> list = Arrays.asList(Objects.requireNonNull(viewNames));
        // Arrays.asList gives a fixed-size list backed by the array, and this copy is an
        // independent, resizable ArrayList.
        ArrayList<String> viewNameList = new ArrayList<>(list);
        ApiImageLoader.requestList(activityRef.get(), images,
                viewNameList, new IImageLoaderAction() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        ImageCallbackDispatcher.dispatchSuccess(editParseCallback,
                                bundle, token);
                    }

                    @Override
                    public void onFailure(Bundle bundle) {
                        ImageCallbackDispatcher.dispatchFailure(editParseCallback,
                                bundle, token);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the stack trace is reported; no bundle reaches the callback, so the
                        // caller gets no image result for this request.
                        String errMsg = StringUtils.stackTraceToString(e);
                        FailureDispatcher.dispatchImageFailure("failure_code_error",
                                "code_exception", errMsg);
                    }
                });
    }

}
