/*
 * Captures the pixels of a SurfaceView into a bitmap when the wrapper's view is one. The bitmap is
 * trimmed by ImageUtils.removeBlackBackground and rejected if FakeImageUtils flags it. A usable
 * bitmap fills the wrapper's result entity with the view name, on-screen rect, source tag and
 * surface image type, and processing ends with FINISH_HANDLED. Any other view, or a capture that
 * yields no bitmap, is passed to the parent stage's onProcess.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.FakeImageUtils;
import com.vivo.contentcatcher.capture.ImageUtils;

public class RequestEntitySurfaceViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "RequestEntitySurfaceViewStage";

    public RequestEntitySurfaceViewStage(AbstractImageStage stage, BaseAction baseAction) {
        super(stage, baseAction);
    }

    /**
     * Creates an ARGB_8888 bitmap of the view's size and has ImageUtils copy the surface pixels
     * into it. The cast holds because onProcess calls this only after its instanceof SurfaceView
     * check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Bitmap getSurfaceViewBitmap(View view) {
        SurfaceView surfaceView = (SurfaceView) view;
        // The bitmap takes the view's current width and height. A view with no size yet, as before
        // layout, gives no bitmap, and the wrapper goes to the parent stage.
        if (surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(surfaceView.getWidth(),surfaceView.getHeight(),Bitmap.Config.ARGB_8888);
        ImageUtils.copyBitmapFromSurface(surfaceView,result);
        return result;
    }

    @Override
    protected int onProcess(AAImageWrapper imageImp) {

        View view = imageImp.getView();
        String viewName = imageImp.getName();

        if (view instanceof SurfaceView) {
            AAImageWrapper.ImageResultEntity imageEntity = imageImp.getImageResultEntity();
            imageEntity.mImageBitmap = getSurfaceViewBitmap(view);
            // The trimmed bitmap replaces the raw capture, so the fake check below runs on the
            // trimmed result rather than the original.
            imageEntity.mImageBitmap = ImageUtils.removeBlackBackground(imageEntity.mImageBitmap,false);

            // A flagged bitmap is dropped by nulling the field, which skips the success branch and
            // sends the wrapper on to the parent stage.
            if (FakeImageUtils.isFakeBitmapAndRecycle(imageEntity.mImageBitmap)) {
                imageEntity.mImageBitmap = null;
            }
            if (imageEntity.mImageBitmap != null) {
                imageEntity.mViewName = viewName;
                imageEntity.mImageRect = getImageViewRect(view);

                imageEntity.mSourceType = "image_surface";
                imageImp.mImageType = AAImageWrapper.IMAGE_TYPE_SURFACEVIEW;
                return FINISH_HANDLED;
            }
        }
        return super.onProcess(imageImp);
    }
}
