/*
 * Template for tasks that hold a context: run() calls the subclass's onExecute() synchronously, so
 * the caller decides the thread.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;

/**
 * Base of the image tasks: run() executes the task's work on the caller's thread.
 */
public abstract class BaseAction {

    protected Context context;

    public BaseAction(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void run() {
        onExecute();
    }

    protected abstract void onExecute();
}
