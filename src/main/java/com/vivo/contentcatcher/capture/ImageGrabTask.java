/*
 * Runs as BaseAction's onExecute step. One stage chain is built per run, and each view is wrapped,
 * fed through that chain from the gallery stage, and reported to the image loader before the next
 * view starts. The views, names and image loader must all be set before execution, because
 * onExecute reads them without null checks.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.view.View;

import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;
import com.vivo.contentcatcher.remote.core.imagewrapper.AAImageWrapper;
import com.vivo.contentcatcher.remote.core.imagewrapper.AbstractImageStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.PostEntityImageViewStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestEntityGalleryViewStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestEntityImageViewStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestEntityRawViewStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestEntitySurfaceViewStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestEntityTextureViewStage;

import java.util.List;

/**
 * Takes the image shown by each view through the entity stages (gallery, image view, surface,
 * texture, raw drawing; the tail pushes the bitmap to the traffic bus) and reports each view's
 * bundle: success when the bitmap was pushed, failure otherwise.
 */
public class ImageGrabTask extends BaseAction {

    /**
     * Paired by index with names, so names must be at least as long as views or names.get throws.
     */
    private List<View> views;
    private List<String> names;
    private IImageLoaderAction imageLoader;

    public ImageGrabTask(Context context) {
        super(context);
    }

    @Override
    protected void onExecute() {
        // Built last to first, as in ImageAnalysisTask; analysis starts at the gallery stage.
        final AbstractImageStage postStage = new PostEntityImageViewStage(null, this);
        final AbstractImageStage rawStage = new RequestEntityRawViewStage(postStage, this);
        final AbstractImageStage textureStage = new RequestEntityTextureViewStage(rawStage, this);
        final AbstractImageStage surfaceStage = new RequestEntitySurfaceViewStage(textureStage, this);
        final AbstractImageStage imageViewStage = new RequestEntityImageViewStage(surfaceStage, this);
        final AbstractImageStage galleryStage = new RequestEntityGalleryViewStage(imageViewStage, this);
        // The stages are shared by every view in this run, so each wrapper carries its own state:
        // a fresh ImageResultEntity and the loader.
        for (int i = 0; i < views.size(); i++) {
            AAImageWrapper wrapper = new AAImageWrapper(context);
            wrapper.setView(views.get(i));
            wrapper.setName(names.get(i));
            wrapper.initFullName();
            wrapper.setImageResultEntity(new AAImageWrapper.ImageResultEntity());
            wrapper.setImageAction(imageLoader);
            // The outcome is read from the wrapper's flag right after startAnalyse returns, so the
            // chain's work must be finished by then.
            galleryStage.startAnalyse(wrapper);
            LogUtils.debug("ImageGrabTask", "[onExecute] " + wrapper.getName() + " pushed=" + wrapper.mIsTransferBitmapSuccessfully);
            // The flag decides success or failure, and the same wrapper bundle goes out either
            // way, giving one callback per view. An empty views list sends nothing.
            if (wrapper.mIsTransferBitmapSuccessfully) {
                imageLoader.onSuccess(wrapper.getBundle());
            } else {
                imageLoader.onFailure(wrapper.getBundle());
            }
        }
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setImageLoader(IImageLoaderAction imageLoader) {
        this.imageLoader = imageLoader;
    }
}
