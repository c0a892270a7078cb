/*
 * Stage that reads the displayed photo directly, but only when the host package is
 * com.vivo.gallery at or above the reflection version. By reflection it checks that the view is a
 * GLRootView on a photo page, fetches the current file path, loads a rotated bitmap from that path
 * and asks the view for the photo rectangle. A non-photo page finishes the wrapper unhandled and
 * without a screenshot. A missing path or bitmap, an older version or a different host package
 * forwards the wrapper to the next stage. Reflection failures are logged and dispatched as error
 * messages.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.vivo.contentcatcher.capture.BaseAction;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ImageUtils;
import com.vivo.contentcatcher.capture.PackageUtils;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.StringUtils;

import java.lang.reflect.InvocationTargetException;

public class RequestEntityGalleryViewStage extends BaseRequestViewEntityImageStage {
    private static final String TAG = "RequestEntityGalleryViewStage";
    /**
     * Lowest versionCode of the gallery package for which the reflective calls are tried; the
     * comparison uses <, so this exact version qualifies.
     */
    private static final int VIVO_GALLERY_SUPPORT_REFLECT_VERSION_CODE = 6100200;
    private Context mContext;
    private int mVersionCode;
    private String mPackageName;
    /**
     * Set by isPhotoPage on each call and read right after it in onProcess; it is true only when
     * the view is a GLRootView and the reflective call returned.
     */
    private boolean mIsCanReflect;
    private boolean mIsVIVOGallery;

    /**
     * The package name is fixed from the image loader's context at construction, so one instance
     * serves one host package.
     */
    public RequestEntityGalleryViewStage(AbstractImageStage mNext, BaseAction imageLoader) {
        super(mNext, imageLoader);
        mContext = mImageLoader.getContext();
        mPackageName = mContext.getPackageName();
        mIsVIVOGallery = "com.vivo.gallery".equalsIgnoreCase(mPackageName);
    }

    /**
     * get image's file path
     */
    private String getGalleryImagePath(View galleryView) {
        String filePath = null;
        try {
            filePath = (String) ReflectUtils.invokeNoArg(galleryView, "getCurrentFilePath");
            LogUtils.debug(TAG, "[getGalleryImagePath] filePath:" + filePath);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtils.error(TAG, "[getGalleryImagePath] Exception :" + e);
            ParseResultDispatcher.dispatchErrorMessage(600, StringUtils.stackTraceToString(e));
        }

        // Video entries are dropped, so a .mp4 path yields null and no bitmap is loaded from it.
        if (filePath != null && filePath.endsWith(".mp4")) {
            filePath = null;
        }
        return filePath;
    }

    /**
     * get gallery image path's rect
     */
    private Rect getGalleryImageRect(View galleryView) {
        Rect rect = null;
        try {
            rect = (Rect) ReflectUtils.invokeNoArg(galleryView, "getPhotoRealRect");
            LogUtils.debug(TAG, "[getGalleryImageRect] rect=" + rect);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtils.error(TAG, "[getGalleryImageRect] exception=" + e);
            ParseResultDispatcher.dispatchErrorMessage(602, StringUtils.stackTraceToString(e));
        }

        // Falls back to the view's screen rect when reflection fails or returns null.
        if (rect == null) {
            rect = getImageViewRect(galleryView);
        }
        return rect;
    }

    private boolean isPhotoPage(View galleryView) {
        boolean isPhotoPage = false;
        try {
            // Any class other than GLRootView returns false before reflection is tried, and
            // counts as unreadable, so an earlier view's result does not carry over.
            if (!TextUtils.equals("com.android.gallery3d.ui.GLRootView", galleryView.getClass().getName())) {
                mIsCanReflect = false;
                return false;
            }

            // The cast unboxes the result, so a null or non-Boolean return lands in the broad
            // catch below and is treated as unreadable.
            isPhotoPage = (boolean) ReflectUtils.invokeNoArg(galleryView, "isPhotoPage");
            mIsCanReflect = true;
            LogUtils.verbose(TAG, "[isPhotoPage] isPhotoPage:" + isPhotoPage);
        } catch (Exception e) {
            LogUtils.error(TAG, "[isPhotoPage] Exception :" + e);
            mIsCanReflect = false;
            ParseResultDispatcher.dispatchErrorMessage(601, StringUtils.stackTraceToString(e));
        }
        return isPhotoPage;
    }

    @Override
    protected int onProcess(AAImageWrapper wrapper) {
        if (mIsVIVOGallery) {
            PackageInfo packageInfo = PackageUtils.getPackageInfo(mContext, mPackageName);
            AAImageWrapper.ImageResultEntity imageResultEntity = wrapper.getImageResultEntity();
            Bundle bundle = wrapper.getBundle();

            // If package info is missing, mVersionCode keeps its previous value, which is zero on
            // first use and leads to a forward.
            if (packageInfo != null) {
                mVersionCode = packageInfo.versionCode;
            }

            if (mVersionCode < VIVO_GALLERY_SUPPORT_REFLECT_VERSION_CODE) {
                return FORWARD;
            }

            View currentView = wrapper.getView();
            String currentName = wrapper.getName();

            boolean isPhotoPage = isPhotoPage(currentView);
            // When reflection was not possible, the page check and the path read are both skipped;
            // only a gallery path or bitmap already in the entity can then lead to FINISH_HANDLED.
            if (mIsCanReflect) {
                if (!isPhotoPage) {
                    wrapper.mNeedTakeScreenShot = false;
                    return FINISH_NOT_HANDLED;
                }
            }

            if (mIsCanReflect) {
                imageResultEntity.mGalleryPath = getGalleryImagePath(currentView);
                bundle.putString("gallery_path", imageResultEntity.mGalleryPath);
            }

            if (!TextUtils.isEmpty(imageResultEntity.mGalleryPath)) {
                imageResultEntity.mImageBitmap = ImageUtils.loadRotatedBitmap(mContext, imageResultEntity.mGalleryPath);
            }

            if (imageResultEntity.mImageBitmap != null) {
                imageResultEntity.mViewName = currentName;
                imageResultEntity.mSourceType = "image_gallery";
                imageResultEntity.mImageRect = getGalleryImageRect(currentView);
                wrapper.mImageType = AAImageWrapper.IMAGE_TYPE_GALLERY;
                return FINISH_HANDLED;
            }
        }
        return super.onProcess(wrapper);
    }
}
