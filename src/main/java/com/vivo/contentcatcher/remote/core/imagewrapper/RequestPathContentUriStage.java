package com.vivo.contentcatcher.remote.core.imagewrapper;

import com.vivo.contentcatcher.capture.BaseAction;

public class RequestPathContentUriStage extends BaseRequestViewPathImageStage {
    public RequestPathContentUriStage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {
        String viewPath = imageImp.getViewPath();

        // Only the case-sensitive scheme prefix is checked; the path is kept whole for content
        // URIs.
        if (viewPath.startsWith("content://")) {
            imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_CONTENTURI;
            return FINISH_HANDLED;
        }
        return super.onProcess(imageImp);
    }
}
