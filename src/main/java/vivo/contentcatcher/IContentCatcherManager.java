package vivo.contentcatcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain interface, not Binder. updateToken takes a live Activity, so calls stay in-process.
 */
public interface IContentCatcherManager {

    /**
     * @param info           the window information.
     */
    public void processImageAndWebview(Bundle info);

    /**
     * @param info           the window information.
     */
    public void copyNode(Bundle info);

    /**
     * @param pid            the process id which the activity is running in.
     * @param activity       the activity.
     */
    public void updateToken(int pid, Activity activity);

}
