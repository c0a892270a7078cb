/*
 * Holds a node's label and text and always returns non-null strings: a null label gives "", null
 * or empty text gives "", and other text goes through StringUtils.truncate with 30000.
 */
package com.vivo.contentcatcher.capture;

import android.text.TextUtils;

public class NodeTextHolder {
    private String label;

    private CharSequence text;

    public String getText() {
        return TextUtils.isEmpty(text) ? "" : StringUtils.truncate(text.toString(), 30000);
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
