/*
 * Describes one captured view on a scrolling page: its screen position, text cut to 30000
 * characters, a weak TextView reference, and whether it is the up-owner or a text node.
 * buildPageNodes groups these views into ScrollPageNode slices by dividing each view's y position
 * by the window height. It then routes each view by role: an up-owner sets the slice's position,
 * name and view, a text node sets its owner id, and any other view appends to its extras. Within a
 * slice, later up-owner or text-node views overwrite earlier ones, while extras keep adding up.
 */
package com.vivo.contentcatcher.capture;

import android.text.TextUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScrollPageNodeView {
    private int[] position;
    private String textContent;
    private WeakReference<TextView> textViewRef;
    private boolean isUpOwner;
    private boolean isTextNode;

    public static List<ScrollPageNode> buildPageNodes(ParameterSet params,
            List<ScrollPageNodeView> nodes) {
        Map<Integer, ScrollPageNode> map = new HashMap<>();
        final int windowHeight = params.getWindowHeight();
        for (ScrollPageNodeView node : nodes) {
            final int[] screenLocation = node.getPosition();
            // The y position is divided by the window height and floored. With a height of 2000, y
            // values 0..1999 give 0, 2500 gives 1 and -10 gives -1, so views above the window land
            // on negative indices.
            final int index = (int) Math.floor(screenLocation[1] * 1.0f / windowHeight);
            ScrollPageNode scrollNode = map.get(index);
            // The first view of a slice creates the node and sets its index. The else branch
            // repeats the same role routing for a node that already exists.
            if (scrollNode == null) {
                scrollNode = new ScrollPageNode();
                // isUpOwner is checked before isTextNode, so a view flagged as both counts as the
                // up-owner.
                if (node.isUpOwner()) {
                    scrollNode.setPosition(screenLocation);
                    scrollNode.setUpOwner(node.getTextContent());
                    scrollNode.setUpTextViewRef(node.getTextViewRef());
                } else if (node.isTextNode()) {
                    scrollNode.setOwnerId(node.getTextContent());
                } else {
                    scrollNode.appendExtras(node.getTextContent());
                }
                scrollNode.setPageIndex(index);
                map.put(index, scrollNode);
            } else {
                if (node.isUpOwner()) {
                    scrollNode.setPosition(screenLocation);
                    scrollNode.setUpOwner(node.getTextContent());
                    scrollNode.setUpTextViewRef(node.getTextViewRef());
                } else if (node.isTextNode()) {
                    scrollNode.setOwnerId(node.getTextContent());
                } else {
                    scrollNode.appendExtras(node.getTextContent());
                }
            }
        }
        // HashMap values come back in no particular order, so the list is not sorted by page
        // index.
        return new ArrayList<>(map.values());
    }

    public int[] getPosition() {
        return position;
    }

    public String getTextContent() {
        return textContent;
    }

    public WeakReference<TextView> getTextViewRef() {
        return this.textViewRef;
    }

    public boolean isUpOwner() {
        return this.isUpOwner;
    }

    public boolean isTextNode() {
        return this.isTextNode;
    }

    public void setPosition(int[] position) {
        this.position = position;
    }

    public void setTextContent(CharSequence content) {
        // Null or empty content is stored as "", which appendExtras later skips.
        this.textContent = TextUtils.isEmpty(content) ? ""
                : StringUtils.truncate(content.toString(),
                        30000);
    }

    public void setTextViewRef(WeakReference<TextView> textViewRef) {
        this.textViewRef = textViewRef;
    }

    public void setUpOwner(boolean upOwner) {
        isUpOwner = upOwner;
    }

    public void setTextNode(boolean textNode) {
        isTextNode = textNode;
    }

    @Override
    public String toString() {
        return "ScrollPageNodeView{" +
                "mTextViewRef=" + textViewRef +
                ", mIsUpOwner=" + isUpOwner +
                ", mTextContent='" + textContent + '\'' +
                ", mPosition=" + Arrays.toString(position) +
                '}';
    }
}
