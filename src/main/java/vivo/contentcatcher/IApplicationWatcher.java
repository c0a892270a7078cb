package vivo.contentcatcher;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * In-process callbacks. They take live Activity and View objects, which cannot cross a Binder
 * call.
 */
public interface IApplicationWatcher {

    /**
     * the method will be called when activity lifecycle occurs
     *
     * @param activity the activity which occurred lifecycle
     */
    void onLoad(Activity activity);

    /**
     * the method will be called when touch handled
     *
     * @param view  the view which touched
     * @param event touch event object
     */
    void onTouchEvent(View view, MotionEvent event);

}
