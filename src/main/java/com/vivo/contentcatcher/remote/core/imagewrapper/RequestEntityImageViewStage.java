/*
 * Stage for ImageView wrappers. When drawing is allowed it draws the view itself, trims the black
 * background and keeps the result unless it is judged fake; otherwise it takes the bitmap from the
 * ImageView's drawable. On success it records the name, scale type and screen rect and finishes
 * the wrapper as handled. Other views and empty results are forwarded to the next stage.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.FakeImageUtils;
import com.vivo.contentcatcher.capture.ImageUtils;
import com.vivo.contentcatcher.capture.ReflectUtils;

public class RequestEntityImageViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "RequestEntityImageViewStage";

    public RequestEntityImageViewStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
    }

    private String getImageViewScaleType(ImageView imageView) {
        ImageView.ScaleType scaleType = null;
        try {
            // Read by reflection with a broad catch, so any failure leaves the scale type null and
            // the post stage omits it.
            scaleType = (ImageView.ScaleType) ReflectUtils.invokeNoArg(imageView, "getScaleType");
            LogUtils.verbose(TAG, "[getImageViewScaleType] scaleType=" + scaleType);
        } catch (Exception e) {
            LogUtils.error(TAG, "[getImageViewScaleType] Exception=" + e);
        }
        return scaleType == null ? null : scaleType.toString();
    }

    @Override
    protected int onProcess(AAImageWrapper wrapper) {
        View currentView = wrapper.getView();
        String currentName = wrapper.getName();
        if (currentView instanceof ImageView) {

            AAImageWrapper.ImageResultEntity imageResultEntity = wrapper.getImageResultEntity();

            Bitmap bitmap = null;
            // The check uses the wrapper's full class-chain name, so initFullName must have been
            // called first, or the null name throws.
            boolean isCanDrawBitmap = canDrawOnChildThread(currentView, wrapper.getFullName());
            if (isCanDrawBitmap) {
                bitmap = ImageUtils.captureView(currentView);
            }

            // The drawn bitmap takes priority; when it is null or fake, the drawable's bitmap is
            // tried, and a fake one there leaves the entity's bitmap unset.
            if (bitmap != null && !FakeImageUtils.isFakeBitmapAndRecycle(bitmap)) {
                bitmap = ImageUtils.removeBlackBackground(bitmap, true);
                imageResultEntity.mImageBitmap = bitmap;
                imageResultEntity.mSourceType = "image_image_view";
            } else {
                bitmap = ImageUtils.getImageViewBitmap((ImageView) currentView);
                if (!FakeImageUtils.isFakeBitmapAndRecycle(bitmap)) {
                    imageResultEntity.mImageBitmap = bitmap;
                    imageResultEntity.mSourceType = "image_image_drawable";
                }
            }

            if (imageResultEntity.mImageBitmap != null) {
                imageResultEntity.mViewName = currentName;
                imageResultEntity.mScaleType = getImageViewScaleType((ImageView) currentView);
                imageResultEntity.mImageRect = getImageViewRect(currentView);
                wrapper.mImageType = AAImageWrapper.IMAGE_TYPE_IMAGEVIEW;
                return FINISH_HANDLED;

            }
        }
        return super.onProcess(wrapper);
    }
}
