/*
 * Builds screen-space rectangles for Views and copies them, or the top-left of a view's global
 * visible rect, onto Nodes.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Rect;
import android.view.View;

import vivo.contentcatcher.Node;

public class ViewRectHelper {

    /**
     * The rect starts at the on-screen location and spans the view's size; a view at (100, 200)
     * that is 300 by 50 gives (100, 200, 400, 250).
     */
    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        return new Rect(left, top, right, bottom);
    }

    public static Rect safeGetScreenRect(View view) {
        // A null view gives null; setNodeRect has no such check.
        return view == null ? null : getScreenRect(view);
    }

    public static void setNodeRect(View view, Node node) {
        node.setRect(getScreenRect(view));
    }

    public static void setNodeScroll(View view, Node node) {
        Rect rect = new Rect();
        // Only the left and top of the visible rect are kept, stored in the node's scrollX and
        // scrollY.
        view.getGlobalVisibleRect(rect);
        node.scrollX = rect.left;
        node.scrollY = rect.top;
    }

}
