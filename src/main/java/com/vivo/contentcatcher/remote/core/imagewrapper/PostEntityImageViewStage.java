/*
 * Tail stage for images drawn from views. When an earlier stage finished the wrapper as handled,
 * it pushes that bitmap through ImageTransferPipe. It then fills the wrapper's own bundle with
 * either the image details or the failure and screenshot fields. No callback is invoked, so the
 * results remain in the wrapper's bundle.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ImageTransferPipe;

public class PostEntityImageViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "PostEntityImageViewStage";

    public PostEntityImageViewStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
    }

    @Override
    protected void finishNodeWrapper(AAImageWrapper nodeWrapper) {
        LogUtils.debug(TAG, "[finishNodeWrapper] nodeWrapper:" + nodeWrapper.mFlags);

        Bundle bundle = nodeWrapper.getBundle();
        AAImageWrapper.ImageResultEntity imageResultEntity = nodeWrapper.getImageResultEntity();

        // push image uri to parser
        if ((nodeWrapper.mFlags & AAImageWrapper.FLAG_FINISHED_HANDLED) != 0) {
            nodeWrapper.mIsTransferBitmapSuccessfully = ImageTransferPipe.transferBitmapTo(nodeWrapper.getContext(),
                    imageResultEntity.mImageBitmap, ImageTransferPipe.pushTestUri);
        }

        if (nodeWrapper.mIsTransferBitmapSuccessfully) {
            bundle.putString("widget_class_name", imageResultEntity.mViewName);
            bundle.putString("content_source", imageResultEntity.mSourceType);
            bundle.putString("content_category", "image-view");

            // Rect and scale type are optional; the raw and gallery stages never set a scale type.
            if (imageResultEntity.mImageRect != null) {
                bundle.putString("imageRect", imageResultEntity.mImageRect.toString());
            }

            if (!TextUtils.isEmpty(imageResultEntity.mScaleType)) {
                bundle.putString("imageScaleType", imageResultEntity.mScaleType);
            }
        } else {
            // When the gallery stage has cleared mNeedTakeScreenShot, the failure is recorded
            // without a screenshot source or category.
            bundle.putBoolean("takeScreenShot", nodeWrapper.mNeedTakeScreenShot);
            bundle.putString("failure_type", "failure_not_intercept");
            bundle.putString("failure_message", "image_analysis");
            if (nodeWrapper.mNeedTakeScreenShot) {
                bundle.putString("content_source", "screenshot_image_pure");
                bundle.putString("content_category", "shot-screen");
            }
        }
    }

}
