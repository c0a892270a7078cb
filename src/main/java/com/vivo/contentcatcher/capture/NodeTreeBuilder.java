/*
 * Walks a view hierarchy and mirrors it as a tree of Node objects, recording class, token and
 * resource entry name, plus bounds, scroll and text as enabled. Options collects the flags and
 * turns them into a builder with build. buildRoot then recurses from a root ViewGroup, visiting
 * children in drawing order. It skips hidden or near-transparent children and prunes subtrees that
 * lie outside the clip rectangle. Surface and texture views met on the way are collected in
 * surfaceViews for callers to use after the walk, and each builder keeps its own cache of resource
 * ids that failed to resolve.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import vivo.contentcatcher.Node;

/**
 * Node树构造类
 */
public class NodeTreeBuilder {

    /**
     * Builder for a NodeTreeBuilder. Every flag defaults to false except accessibilityEnabled, which
     * defaults to true.
     */
    public static class Options {

        private boolean clipEnabled;
        private boolean descriptionEnabled;
        private boolean textEnabled;
        private boolean captureEnabled;
        private boolean nodeInfoEnabled;
        private boolean rectEnabled;
        /**
         * A null rect never prunes, because isNotIntersecting returns false when either rect is
         * null.
         */
        private Rect clipRect;
        private List<Point> touchPoints;
        private ComponentName componentName;
        private boolean accessibilityEnabled = true;

        public NodeTreeBuilder build() {
            return new NodeTreeBuilder(this);
        }

        public Options setClipEnabled(boolean clipEnabled) {
            this.clipEnabled = clipEnabled;
            return this;
        }

        public Options setClipRect(Rect rect) {
            this.clipRect = rect;
            return this;
        }

        public Options setAccessibilityEnabled(boolean flag) {
            this.accessibilityEnabled = flag;
            return this;
        }

        public Options setDescriptionEnabled(boolean descriptionEnabled) {
            this.descriptionEnabled = descriptionEnabled;
            return this;
        }

        public Options setTextEnabled(boolean textEnabled) {
            this.textEnabled = textEnabled;
            return this;
        }

        public Options setCaptureEnabled(boolean captureEnabled) {
            this.captureEnabled = captureEnabled;
            return this;
        }

        public Options setNodeInfoEnabled(boolean nodeInfoEnabled) {
            this.nodeInfoEnabled = nodeInfoEnabled;
            return this;
        }

        public Options setRectEnabled(boolean rectEnabled) {
            this.rectEnabled = rectEnabled;
            return this;
        }

        public Options setComponentName(ComponentName componentName) {
            this.componentName = componentName;
            return this;
        }

        /**
         * Copies the varargs into a fresh list. A call with no points gives an empty list, while
         * never calling it leaves touchPoints null.
         */
        public Options setTouchPoints(Point ...touchPoint) {
            this.touchPoints = new ArrayList<>();
            this.touchPoints.addAll(Arrays.asList(touchPoint));
            return this;
        }
    }

    /**
     * A view whose exact class name is listed here gets no text from fillText. Subclasses with
     * other names do not match, because the check compares names, not types.
     */
    private static final List<String> KNOWN_LAYOUT_CLASSES = new ArrayList<>();

    static {
        KNOWN_LAYOUT_CLASSES.add("androidx.constraintlayout.widget.ConstraintLayout");
        KNOWN_LAYOUT_CLASSES.add("com.android.internal.policy.DecorView");
        KNOWN_LAYOUT_CLASSES.add("android.widget.LinearLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.FrameLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.RelativeLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.TableLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.AbsoluteLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.GridLayout");
        KNOWN_LAYOUT_CLASSES.add("android.widget.GridLayout");
        KNOWN_LAYOUT_CLASSES.add("android.view.ViewGroup");
        KNOWN_LAYOUT_CLASSES.add("android.view.View");
    }

    private boolean textEnabled;
    private boolean descriptionEnabled;
    private boolean rectEnabled;
    private boolean captureSurfaces;
    private boolean nodeInfoEnabled;
    private boolean clipEnabled;
    private Rect clipRect;
    private ComponentName componentName;
    private List<Point> touchPoints;
    private boolean accessibilityEnabled;
    /**
     * The Rect and the touch point list are shared with the Options object, not copied.
     */
    private NodeTreeBuilder(NodeTreeBuilder.Options option) {
        this.textEnabled = option.textEnabled;
        this.descriptionEnabled = option.descriptionEnabled;
        this.rectEnabled = option.rectEnabled;
        this.touchPoints = option.touchPoints;
        this.nodeInfoEnabled = option.nodeInfoEnabled;
        this.captureSurfaces = option.captureEnabled;
        this.componentName = option.componentName;
        this.clipEnabled = option.clipEnabled;
        this.clipRect = option.clipRect;
        this.accessibilityEnabled = option.accessibilityEnabled;
    }

    /**
     * Resource ids whose lookup threw, so each is looked up at most once until the set is cleared.
     */
    private Set<Integer> invalidResIds = new HashSet<>();

    /**
     * Filled during the walk, with the most recently visited surface at the front.
     */
    public LinkedList<NodeViewPair> surfaceViews = new LinkedList<>();

    /**
     * Unlike createNode, this static variant sets only class, token, rect and scroll, leaving text
     * and view id unset. A null view yields a blank Node, not null.
     */
    public static Node buildNode(View view) {
        Node output = new Node();
        if (view == null) {
            return output;
        }
        output.setClass(view.getClass());
        output.token = view.hashCode();
        ViewRectHelper.setNodeRect(view, output);
        ViewRectHelper.setNodeScroll(view, output);
        return output;
    }

    private Node createNode(View view, int index) {
        Node output = new Node();
        output.setClass(view.getClass());
        output.convertClassToPath();
        output.token = view.hashCode();
        output.viewId = resolveViewId(view);
        // Bounds and scroll are recorded when either rectEnabled or nodeInfoEnabled is set.
        if (rectEnabled || nodeInfoEnabled) {
            ViewRectHelper.setNodeRect(view, output);
            ViewRectHelper.setNodeScroll(view, output);
        }
        if (captureSurfaces && (view instanceof TextureView || view instanceof SurfaceView)) {
            // Inserting at index 0 makes the list run in reverse visiting order.
            surfaceViews.add(0, new NodeViewPair(output, view));
        }
        fillText(view, output);
        return output;
    }

    private String resolveViewId(View view) {
        Resources res = view.getContext().getResources();
        int viewId = view.getId();
        // Negative ids such as View.NO_ID (-1) are skipped without a lookup.
        if (!invalidResIds.contains(viewId) && viewId >= 0) {
            try {
                return res.getResourceEntryName(viewId);
            } catch (Resources.NotFoundException e) {
                // Once the set passes 100 entries it is cleared, so the 101st failing id empties
                // it and earlier ids will be looked up again.
                invalidResIds.add(viewId);
                if (invalidResIds.size() > 100) {
                    invalidResIds.clear();
                }
            }
        }
        return null;
    }

    private Node buildTree(ViewGroup rootView, int index) {
        // 遍历子树
        Node rootNode = createNode(rootView, index);
        //过滤节点
        if(EvveVelHelper.allPointsInRect(clipRect, touchPoints) && isNotIntersecting(clipRect, rootNode.rect)){
            return rootNode;
        }

        ArrayList<View> childViews = ViewGroupHelper.getChildViewsWithDrawingOrder(rootView, shouldClip(rootNode));

        for (View cv : childViews) {
            if (cv == null) {
                continue;
            }
            if (cv.getVisibility() != View.VISIBLE) {
                continue;
            }
            // 跳过几乎完全透明的子View
            if (!(cv.getAlpha() > 0.1)) {
                continue;
            }

            int childIndex = childViews.indexOf(cv);
            Node childNode;
            if (cv instanceof ViewGroup) {
                childNode = buildTree((ViewGroup) cv, childIndex);
            } else {
                childNode = createNode(cv, childIndex);
            }
            childNode.setParent(rootNode);
            rootNode.setChildViewInList(childNode);
            //如果父节点不包含子节点,增加透明标志
            Rect parentRect = rootNode.rect;
            Rect childRect = childNode.rect;
            // A child that reaches outside its parent's bounds marks the parent, not the child,
            // with the transparent tag, and one such child is enough.
            if (!parentRect.contains(childRect)) {
                rootNode.setTransparentTag("transparent");
            }
        }
        return rootNode;
    }

    private boolean isNotIntersecting(Rect rect, Rect rect2){
        boolean flag = false;
        if(rect != null && rect2 != null){
           // Rects whose edges only touch count as not intersecting, and so does any rect2 with
           // zero width or height.
           if (rect2.left >= rect.right ||
                   rect2.top >= rect.bottom ||
                   rect2.right <= rect.left ||
                   rect2.bottom <= rect.top ||
                   rect2.left == rect2.right ||
                   rect2.top == rect2.bottom){
               flag = true;
           }
        }
        return flag;
    }

    private void fillText(View view, Node node) {
        if (KNOWN_LAYOUT_CLASSES.contains(view.getClass().getName())) {
            return;
        }

        NodeTextHolder text = new NodeTextHolder();
        // Only one dump runs, and the first enabled option wins in this order: text with
        // description, text alone, content description, full node info. If none is enabled, the
        // node gets the empty holder's text and label.
        if (textEnabled && descriptionEnabled) {
            TextDumper.dumpTextWithDefaults(view, text);
        } else if (textEnabled) {
            TextDumper.dumpText(view, text, componentName, accessibilityEnabled);
        } else if (descriptionEnabled) {
            TextDumper.dumpContentDescription(view, text);
        } else if (nodeInfoEnabled) {
            TextDumper.dumpTextFull(view, text);
        }
        node.text = text.getText();
        node.setSourceType(text.getLabel());
    }

    private boolean shouldClip(Node node) {
        // True only when clipping is enabled and EvveVelHelper.anyPointInRect reports a touch
        // point in this node's rect.
        return clipEnabled && EvveVelHelper.anyPointInRect(node.rect, touchPoints);
    }

    /**
     * The top-level node gets index 0, and each call adds any surfaces it meets to the same
     * surfaceViews list.
     */
    public Node buildRoot(ViewGroup view) {
        return buildTree(view, 0);
    }
}
