/*
 * Holds capture parameters that unpack reads from a Bundle, plus the display size taken from the
 * Activity, and answers view-filter questions from two class-name lists. Before unpack runs, the
 * lists and the result binder are null, so no view is excluded or treated as a mention, and
 * getDelayTime returns 0. onTimeout puts the lists and the result back to that null state.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class DefaultParameterSet implements ParameterSet {
    private String type;
    private String packageName;
    private List<String> targetClassNames;
    private List<String> excludedClassNames;
    private long delayTime;
    private int windowWidth;
    private int windowHeight;
    private IParseProcessResult parseResult;
    /**
     * Fixed at construction and returned by getToken; unpack does not change it.
     */
    private int token;

    DefaultParameterSet(int token) {
        this.token = token;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isExcludedView(View view) {
        // Matching uses the exact runtime class name, so a subclass of a listed class is not
        // excluded.
        String className = view.getClass().getName();
        return this.excludedClassNames != null && this.excludedClassNames.contains(className);
    }

    @Override
    public boolean isAtMentionView(View view) {
        // Only TextViews of a listed class whose text begins with an ASCII "@" or the full-width
        // "＠" count; for example "@name" gives true, "name @x" gives false, and empty text gives
        // false.
        if (!(view instanceof TextView)) {
            return false;
        } else {
            String className = view.getClass().getName();
            if (this.targetClassNames != null && this.targetClassNames.contains(className)) {
                CharSequence text = ((TextView) view).getText();
                return !TextUtils.isEmpty(text) && (text.toString().startsWith("@") || text.toString().startsWith("＠"));
            } else {
                return false;
            }
        }
    }

    @Override
    public long getDelayTime() {
        return this.delayTime;
    }

    @Override
    public int getToken() {
        return this.token;
    }

    @Override
    public IParseProcessResult getParseResult() {
        return this.parseResult;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public int getWindowHeight() {
        return this.windowHeight;
    }

    @Override
    public void unpack(Activity act, Bundle bundle) {
        this.type = bundle.getString("type");
        this.packageName = bundle.getString("pN");
        this.targetClassNames = bundle.getStringArrayList("cN");
        this.excludedClassNames = bundle.getStringArrayList("dCN");
        // A missing value defaults to 2500 ms and smaller values are raised to it, so 1000 becomes
        // 2500 while 4000 is kept.
        this.delayTime = bundle.getLong("dTMillis", 2500L);
        if (this.delayTime < 2500L) {
            this.delayTime = 2500L;
        }

        this.parseResult = IParseProcessResult.Stub.asInterface(bundle.getBinder("IParseProcessResult"));
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas covered by system
        // decorations.
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        this.windowWidth = dm.widthPixels;
        this.windowHeight = dm.heightPixels;
        CatcherLog.noop("ParameterSet", "[unpackSet] Parameter is " + this.toString());
    }

    @Override
    public void onTimeout() {
        // Clearing these makes both view checks return false for every view and getParseResult
        // return null from then on.
        this.targetClassNames = null;
        this.excludedClassNames = null;
        this.parseResult = null;
    }

    @Override
    public String toString() {
        // The excluded class list is not part of this string, and the target list appears under
        // the mClassName label.
        return "ParameterSet{mType='" + this.type + '\'' + ", mPackageName='" + this.packageName + '\'' + ", mClassName='" + this.targetClassNames + '\'' + ", mDelayTime=" + this.delayTime + ", mWindowWidth=" + this.windowWidth + ", mWindowHeight=" + this.windowHeight + ", mParseProcessResult=" + this.parseResult + ", mToken=" + this.token + '}';
    }
}
