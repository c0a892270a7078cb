/*
 * Callbacks for an image load: a result bundle on success or failure, or an error.
 */
package com.vivo.contentcatcher.remote.core.base;

import android.os.Bundle;

public interface IImageLoaderAction {
    void onSuccess(Bundle bundle);

    void onFailure(Bundle bundle);

    void onError(Throwable ex);
}
