/*
 * Runs image analysis as a BaseAction. It builds four request-path stages, each constructed with
 * the stage built just before it, and starts analysis at the local-file stage with a wrapper
 * carrying the image action and view path. The chain's last-built links are content URI, then
 * base64, then network URL, which receives null. Both setters must be called before execution,
 * because onExecute reads the fields only when it runs.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;
import com.vivo.contentcatcher.remote.core.imagewrapper.AAImageWrapper;
import com.vivo.contentcatcher.remote.core.imagewrapper.AbstractImageStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestPathBase64Stage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestPathContentUriStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestPathLocalFileStage;
import com.vivo.contentcatcher.remote.core.imagewrapper.RequestPathNetworkUrlStage;

public class ImageAnalysisTask extends BaseAction {
    
    private IImageLoaderAction imageAction;
    private String viewPath;
    
    public ImageAnalysisTask(Context context) {
        super(context);
    }
    
    @Override
    protected void onExecute() {
        // The null argument marks this as the end of the chain.
        final AbstractImageStage netUrlStage = new RequestPathNetworkUrlStage(null,
                this);
        final AbstractImageStage base64Stage = new RequestPathBase64Stage(
                netUrlStage, this);
        final AbstractImageStage contentUriStage = new RequestPathContentUriStage(
                base64Stage, this);
        final AbstractImageStage localFileStage = new RequestPathLocalFileStage(
                contentUriStage, this);
        final AAImageWrapper wrapper = new AAImageWrapper(context);
        wrapper.setImageAction(imageAction);
        wrapper.setViewPath(viewPath);
        // Analysis enters at the last stage built, so the local-file stage sees the wrapper first.
        localFileStage.startAnalyse(wrapper);
    }
    
    public void setImageAction(IImageLoaderAction imageAction) {
        this.imageAction = imageAction;
    }
    
    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }
}
