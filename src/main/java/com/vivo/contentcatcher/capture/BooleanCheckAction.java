/*
 * Template-method base: the public query delegates straight to the subclass's single check.
 */
package com.vivo.contentcatcher.capture;

/**
 * A check with a yes/no answer; isPureImage() returns the subclass's doCheck().
 */
public abstract class BooleanCheckAction {

    public boolean isPureImage() {
        return doCheck();
    }

    protected abstract boolean doCheck();
}
