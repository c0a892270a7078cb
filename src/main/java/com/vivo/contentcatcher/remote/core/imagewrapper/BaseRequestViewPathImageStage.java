/*
 * Tail stage for images known only by a path string. finishNodeWrapper chooses a transfer by
 * mImageType and treats the view path as base64 data, a content URI or a file path, or passes it
 * on as a network URL. It then calls the wrapper's callback: onSuccess tagged as an image path, or
 * onFailure asking for a screenshot.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.net.Uri;
import android.os.Bundle;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ImageTransferPipe;
import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;

public class BaseRequestViewPathImageStage extends AbstractImageStage {
    private static final String TAG = "RequestViewListImageStage";

    public BaseRequestViewPathImageStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
    }

    @Override
    protected void finishNodeWrapper(AAImageWrapper nodeWrapper) {
        LogUtils.debug(TAG, "[finishNodeWrapper] nodeWrapper:" + nodeWrapper.mFlags);
        boolean isTransferImageSuccessfully = false;
        Bundle bundle = new Bundle();

        // Any other image type leaves the transfer flag false, so it always ends in the screenshot
        // failure.
        if (nodeWrapper.mImageType == AAImageWrapper.IMAGE_TYPE_BASE64) {
            isTransferImageSuccessfully = ImageTransferPipe.transferBase64(nodeWrapper.getContext(),
                    nodeWrapper.getViewPath());
            bundle.putString("content_source", "web_image_base64");

        } else if (nodeWrapper.mImageType == AAImageWrapper.IMAGE_TYPE_CONTENTURI) {
            isTransferImageSuccessfully = ImageTransferPipe.transferContentUri(nodeWrapper.getContext(),
                    Uri.parse(nodeWrapper.getViewPath()));
            bundle.putString("content_source", "web_image_content_uri");

        } else if (nodeWrapper.mImageType == AAImageWrapper.IMAGE_TYPE_FILEPATH) {
            isTransferImageSuccessfully = ImageTransferPipe.transferFile(nodeWrapper.getContext(),
                    nodeWrapper.getViewPath());
            bundle.putString("content_source", "web_image_path_local");

        } else if (nodeWrapper.mImageType == AAImageWrapper.IMAGE_TYPE_NETWORK) {
            // Network images are not fetched here; the URL is placed in the bundle and counts as a
            // success.
            isTransferImageSuccessfully = true;
            bundle.putString("imageUrl", nodeWrapper.getViewPath());
            bundle.putString("content_source", "web_image_net_url");
        }

        // The callback is dereferenced without a null check, so it must be set before the chain
        // runs.
        IImageLoaderAction imageLoader = nodeWrapper.getImageAction();

        if (isTransferImageSuccessfully) {
            bundle.putString("content_category", "image-path");
            imageLoader.onSuccess(bundle);
        } else {
            bundle.putBoolean("takeScreenShot", true);
            // Overwrites the source tag set above, so a failed base64 transfer, for example, is
            // still reported as screenshot_imagePath.
            bundle.putString("content_source", "screenshot_imagePath");
            bundle.putString("content_category", "shot-screen");
            imageLoader.onFailure(bundle);
        }
    }

}
