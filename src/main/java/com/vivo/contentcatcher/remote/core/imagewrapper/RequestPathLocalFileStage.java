package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.text.TextUtils;

import com.vivo.contentcatcher.capture.BaseAction;

public class RequestPathLocalFileStage extends BaseRequestViewPathImageStage {
    private static final String FILE_ORIGIN_LOCAL_PREFIX = "file://";
    private static final String FILE_WEB_LOCAL_PREFIX = "file://file://";

    public RequestPathLocalFileStage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {
        String viewPath = imageImp.getViewPath();
        String newViewPath = viewPath;
        if (viewPath.startsWith(FILE_ORIGIN_LOCAL_PREFIX)) {
            newViewPath = viewPath.replace(FILE_ORIGIN_LOCAL_PREFIX, "");
        } else if (viewPath.startsWith(FILE_WEB_LOCAL_PREFIX)) {
            newViewPath = viewPath.replace(FILE_WEB_LOCAL_PREFIX, "");
        }

        // A changed path is the only signal that a prefix was found and stripped.
        if (!TextUtils.equals(viewPath, newViewPath)) {
            imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_FILEPATH;
            imageImp.setViewPath(newViewPath);
            return FINISH_HANDLED;
        }
        return super.onProcess(imageImp);
    }

    @Override
    protected boolean shouldDropNodeWrapper(AAImageWrapper imp) {
        // TextUtils.isEmpty is true for both null and "", so such wrappers are dropped before the
        // parent's own checks run.
        if (TextUtils.isEmpty(imp.getViewPath())) {
            return true;
        }
        return super.shouldDropNodeWrapper(imp);
    }
}
