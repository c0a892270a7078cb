/*
 * Receives a thrown error together with a Bundle of extra details about it.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

public interface ErrorCallback {

    void onError(Throwable e, Bundle extra);

}
