/*
 * Handles any view path that reaches it without testing what the path is. It turns the path into
 * an absolute URL, marks the wrapper as a network image and returns FINISH_HANDLED, never calling
 * the parent stage.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import com.vivo.contentcatcher.capture.BaseAction;

public class RequestPathNetworkUrlStage extends BaseRequestViewPathImageStage {
    public RequestPathNetworkUrlStage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    private String getWholeUrl(String url) {
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            if (url.startsWith("//")) {
                url = "https:" + url;
            } else if (url.startsWith("://")) {
                url = "https" + url;
            } else if (!url.contains("://")) {
                url = "https://" + url;
            }
        }
        return url;
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {
        String viewPath = imageImp.getViewPath();
        imageImp.setViewPath(getWholeUrl(viewPath));
        imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_NETWORK;
        return FINISH_HANDLED;
    }
}
