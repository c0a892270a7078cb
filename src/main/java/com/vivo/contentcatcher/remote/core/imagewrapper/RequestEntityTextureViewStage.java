/*
 * Takes the current frame of a TextureView via getBitmap and keeps a mutable RGB_565 copy,
 * dropping it if FakeImageUtils flags it. On success it records the view name, rect, source tag
 * and texture image type and returns FINISH_HANDLED. Any other view, or a missing frame, goes to
 * the parent stage's onProcess.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.FakeImageUtils;

public class RequestEntityTextureViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "RequestEntityTextureViewStage";

    public RequestEntityTextureViewStage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {
        View view = imageImp.getView();
        String viewName = imageImp.getName();

        if (view instanceof TextureView) {
            AAImageWrapper.ImageResultEntity imageEntity = imageImp.getImageResultEntity();

            // getBitmap gives null when the texture is not yet available. In that case the
            // entity's bitmap field keeps whatever value it already had.
            Bitmap originBitmap = ((TextureView)view).getBitmap();
            if (originBitmap != null) {
                // The RGB_565 copy uses 2 bytes per pixel instead of 4 and drops alpha. The true
                // argument makes the copy mutable.
                imageEntity.mImageBitmap = originBitmap.copy(Bitmap.Config.RGB_565, true);
            }

            if (FakeImageUtils.isFakeBitmapAndRecycle(imageEntity.mImageBitmap)) {
                imageEntity.mImageBitmap = null;
            }
            if (imageEntity.mImageBitmap != null) {
                imageEntity.mViewName = viewName;
                imageEntity.mImageRect = getImageViewRect(view);

                imageEntity.mSourceType = "image_texture";
                imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_TEXTUREVIEW;
                return FINISH_HANDLED;
            }
        }
        return super.onProcess(imageImp);
    }
}
