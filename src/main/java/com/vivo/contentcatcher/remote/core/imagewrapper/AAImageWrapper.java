/*
 * Carries one view through the image stage chain. Callers set the view, name, path, bundle, result
 * entity and callback; stages read these, fill the ImageResultEntity, set mImageType and record
 * progress in mFlags. getBundle creates an empty bundle on first use, so stages get a non-null one
 * unless setBundle was given null. initFullName must run after setView for getFullName to describe
 * the current view.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;

public class AAImageWrapper {

    /**
     * Type codes that a stage stores in mImageType once it has obtained the image; the path stage
     * uses the base64, content URI, file path and network values to choose how to transfer it.
     */
    public static final int IMAGE_TYPE_GALLERY = 1;
    public static final int IMAGE_TYPE_SURFACEVIEW = 2;
    public static final int IMAGE_TYPE_TEXTUREVIEW = 3;
    public static final int IMAGE_TYPE_IMAGEVIEW = 4;

    /** only use bitmap. */
    public static final int IMAGE_TYPE_RAWVIEW = 5;
    public static final int IMAGE_TYPE_FILEPATH = 6;
    public static final int IMAGE_TYPE_CONTENTURI = 7;
    public static final int IMAGE_TYPE_BASE64 = 8;
    public static final int IMAGE_TYPE_NETWORK = 9;
    /**
     * Single-bit flags driven by AbstractImageStage: the visit bit (8) is set only while the start
     * stage takes the wrapper, then handled (2) or unhandled (4) is set once a stage finishes it;
     * zero means the wrapper is still open for processing.
     */
    public static final int FLAG_NODE_VISIT = 1 << 3;
    public static final int FLAG_FINISHED_HANDLED = 1 << 1;
    public static final int FLAG_FINISHED_UNHANDLED = 1 << 2;

    public int mFlags;

    public boolean mIsTransferBitmapSuccessfully = false;
    /**
     * Defaults to true; the gallery stage clears it on a non-photo page, so the post stage records
     * the failure without asking for a screenshot.
     */
    public boolean mNeedTakeScreenShot = true;
    private static final String VIEW = View.class.getName();
    private Bundle mBundle;
    private IImageLoaderAction mImageAction;
    private ImageResultEntity mImageResultEntity;
    private String mFullName;
    private String mName;
    private String mViewPath;
    private Context mContext;

    public int mImageType;

    public AAImageWrapper(Context context) {
        this.mContext = context;
    }

    private View mView;

    public Bundle getBundle() {
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        return mBundle;
    }

    public String getName() {
        return mName;
    }

    public String getFullName() {
        return mFullName;
    }

    // 保存View的继承体系的独一无二的名称，用来排除某些特定View
    public void initFullName() {
        // Reset first so that a null view yields an empty name rather than a stale one.
        mFullName = "";

        if (mView == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Walks from the concrete class upward and stops before android.view.View, appending a
        // comma after each name; for example, a class com.a.MyImage extending ImageView gives
        // "com.a.MyImage,android.widget.ImageView,". A class not derived from View is walked up to
        // Object.
        Class cls = mView.getClass();
        while (cls != null) {
            String className = cls.getName();
            if (VIEW.equals(className)) {
                break;
            }
            sb.append(className).append(",");
            cls = cls.getSuperclass();
        }

        mFullName = sb.toString();
    }

    public View getView() {
        return mView;
    }

    public String getViewPath() {
        return mViewPath;
    }

    public Context getContext() {
        return mContext;
    }

    public void setImageAction(IImageLoaderAction imageAction) {
        mImageAction = imageAction;
    }

    public IImageLoaderAction getImageAction() {
        return mImageAction;
    }

    public void setImageResultEntity(ImageResultEntity imageResultEntity) {
        mImageResultEntity = imageResultEntity;
    }

    public ImageResultEntity getImageResultEntity() {
        return mImageResultEntity;
    }

    /**
     * set view name
     * @param name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * set view
     * @param view
     */
    public void setView(View view) {
        this.mView = view;
    }

    /**
     * * set view path
     * @param path
     */
    public void setViewPath(String path) {
        this.mViewPath = path;
    }

    public void setBundle(Bundle bundle) {
        this.mBundle = bundle;
    }

    public static class ImageResultEntity {

        public Bitmap mImageBitmap;
        public String mViewName;
        public String mSourceType;
        public String mScaleType;
        public Rect mImageRect;
        public String mGalleryPath;
    }
}
