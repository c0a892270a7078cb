/*
 * Fallback stage for any view. When drawing is allowed it captures the view into a bitmap, trims
 * the black background and drops the bitmap if it is judged fake. It then either finishes the
 * wrapper as handled with the name, rect and raw-view type, or forwards it.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.view.View;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.FakeImageUtils;
import com.vivo.contentcatcher.capture.ImageUtils;

public class RequestEntityRawViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "RequestEntityRawViewStage";

    public RequestEntityRawViewStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
    }

    @Override
    protected int onProcess(AAImageWrapper wrapper) {
        View currentView = wrapper.getView();
        String currentName = wrapper.getName();
        AAImageWrapper.ImageResultEntity imageResultEntity = wrapper.getImageResultEntity();

        boolean isCanDrawBitmap = canDrawOnChildThread(currentView, wrapper.getFullName());
        if (isCanDrawBitmap) {
            imageResultEntity.mImageBitmap = ImageUtils.captureView(currentView);

            // Black background removal runs before the fake check, so the check sees the trimmed
            // bitmap.
            imageResultEntity.mImageBitmap = ImageUtils.removeBlackBackground(imageResultEntity.mImageBitmap, true);

            if (FakeImageUtils.isFakeBitmapAndRecycle(imageResultEntity.mImageBitmap)) {
                imageResultEntity.mImageBitmap = null;
            }
        }
        // Even when drawing is refused, a bitmap already in the entity still makes this stage
        // finish as handled.
        if (imageResultEntity.mImageBitmap != null) {
            imageResultEntity.mViewName = currentName;
            imageResultEntity.mImageRect = getImageViewRect(currentView);
            imageResultEntity.mSourceType = "image_raw_view_draw";
            wrapper.mImageType = AAImageWrapper.IMAGE_TYPE_RAWVIEW;
            return FINISH_HANDLED;
        }
        return super.onProcess(wrapper);
    }
}
