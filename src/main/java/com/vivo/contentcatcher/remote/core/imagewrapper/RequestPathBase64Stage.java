/*
 * Recognises data-URI style paths whose part before the first comma ends in "base64". It marks the
 * wrapper as a base64 image and keeps only the encoded payload; every other path goes to the
 * parent stage.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import com.vivo.contentcatcher.capture.BaseAction;

public class RequestPathBase64Stage extends BaseRequestViewPathImageStage {
    public RequestPathBase64Stage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    private boolean isBase64Image(String content) {
        // Example: "data:image/png;base64,iVBOR" splits into a head ending in base64 and a
        // payload, so it matches. A path with no comma splits into one element and is rejected.
        String[] s = content.split(",");
        if (s.length > 1) {
            if (s[0].endsWith("base64")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {
        String viewPath = imageImp.getViewPath();

        if (isBase64Image(viewPath)) {
            imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_BASE64;
            // Only the text between the first and second comma becomes the new path.
            imageImp.setViewPath(viewPath.split(",")[1]);
            return FINISH_HANDLED;
        }
        return super.onProcess(imageImp);
    }
}
