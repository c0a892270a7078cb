/*
 * Collects the text found within one window-height slice of a scrolled page: an up-owner name and
 * its TextView, an owner id, and extra text joined with "_|_". ScrollPageNodeView.buildPageNodes
 * fills one node per slice. toRecord then copies a node into the record returned by
 * ScrollPage.getCurrent(), stamping it with the current time in milliseconds as its id.
 */
package com.vivo.contentcatcher.capture;

import android.text.TextUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ScrollPageNode {
    private final StringBuilder extrasBuilder = new StringBuilder();
    private String upOwner;
    private String ownerId;
    private WeakReference<TextView> upTextViewRef;
    private int[] position;
    /**
     * -99 marks a node whose page index has not been set yet.
     */
    private int pageIndex = -99;

    /**
     * Fills the record returned by ScrollPage.getCurrent() in place and returns that same object.
     * fromPrevious is passed straight to setScrollPageIndex.
     */
    public static ScrollPage toRecord(ScrollPageNode node, boolean fromPrevious) {
        ScrollPage record = ScrollPage.getCurrent();
        record.setScrollPageId(System.currentTimeMillis());
        record.setUpOwner(node.upOwner);
        record.setUpOwnerId(node.ownerId);
        record.setScrollPageTag(node.extrasBuilder.toString());
        record.setUpOwnerTv(node.upTextViewRef);
        record.setScrollPageIndex(node.pageIndex, fromPrevious);
        return record;
    }

    public String getExtrasInfo() {
        return extrasBuilder.toString();
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public String getUpOwner() {
        return this.upOwner;
    }

    public WeakReference<TextView> getUpTextViewRef() {
        return upTextViewRef;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void appendExtras(String extras) {
        // Text is cut to 30000 characters first, and blank or whitespace-only pieces are skipped,
        // so no empty segments appear. For example, "a", "  " and "b" give "a_|_b".
        String text = TextUtils.isEmpty(extras) ? "" : StringUtils.truncate(extras,
                30000);
        if (text == null || TextUtils.isEmpty(text.trim())) {
            return;
        }
        // The separator goes only between pieces, never before the first one.
        if (extrasBuilder.length() == 0) {
            extrasBuilder.append(text);
        } else {
            extrasBuilder.append("_|_").append(text);
        }
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPosition(int[] position) {
        this.position = position;
    }

    public void setUpOwner(String upOwner) {
        this.upOwner = upOwner;
    }

    public void setUpTextViewRef(WeakReference<TextView> upTextViewRef) {
        this.upTextViewRef = upTextViewRef;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String toString() {
        return "ScrollPageNode{" +
                "mUpOwner='" + upOwner + '\'' +
                ", mUpTextViewRef=" + (upTextViewRef == null ? null : upTextViewRef.get()) +
                ", mPosition=" + Arrays.toString(position) +
                ", mExtrasInfo='" + extrasBuilder + '\'' +
                ", mPageIndex=" + pageIndex +
                '}';
    }
}
