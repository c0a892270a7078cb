/*
 * Tags nodes whose views lie under any of the given points with how transparent their surface
 * content looks. dumpTransparentTags drains a queue of node and view pairs and classifies each
 * pair. Errors are logged per node and, except for IllegalArgumentException, reported with code
 * 500 against the token.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import vivo.contentcatcher.Node;

public class TransparentTagDumper {
    public static void dumpTransparentTags(final int token, LinkedList<NodeViewPair> viewQueue, Point... points) {
        final List<Point> pointsList = Arrays.asList(points);
        // With no points the method returns before popping, leaving the queue untouched; otherwise
        // the loop empties it.
        if (pointsList.isEmpty()) {
            return;
        }
        // Holds the class path of the node being processed so an error report names it.
        String reportInfo = "";
        while (!viewQueue.isEmpty()) {
            NodeViewPair nodeViewPair = viewQueue.pop();
            if (nodeViewPair.getNode() == null || nodeViewPair.getView() == null) {
                continue;
            }
            try {
                reportInfo = nodeViewPair.getNode().getClassPathString();
                classifyTransparency(nodeViewPair.getView(), nodeViewPair.getNode(), pointsList);
            } catch (Throwable t) {
                String errorInfo = StringUtils.concat(reportInfo, StringUtils.stackTraceToString(t));
                LogUtils.remoteError("TransparentTagDumper", "[dumpTransparentTag] Throwable is " + errorInfo);
                // IllegalArgumentException is only logged; any other Throwable is also dispatched,
                // and the loop goes on with the next pair.
                if (!(t instanceof IllegalArgumentException)) {
                    ParseResultDispatcher.dispatch(500, errorInfo, token);
                }
            }
        }
    }

    public static void classifyTransparency(View view, Node node, List<Point> points) {
        // Skips nodes outside every point and nodes that already carry a tag, so each node is
        // classified at most once.
        if (!EvveVelHelper.anyPointInRect(node.getViewRect(), points)) {
            return;
        }

        if (!TextUtils.isEmpty(node.getTransparentTag())) {
            return;
        }

        // Only TextureView and SurfaceView content is sampled into a 20x20 bitmap; any other view
        // leaves the node untagged.
        Bitmap target = null;
        if (view instanceof TextureView) {
            target = ((TextureView)view).getBitmap(20, 20);
        } else if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            target = Bitmap.createBitmap(20, 20,
                    Bitmap.Config.ARGB_8888);
            ImageUtils.copyBitmapFromSurface(surfaceView, target);
        }

        if (null != target) {
            // The transparency check runs before the solid-colour check, so a mostly transparent
            // sample is tagged "transparent" even if it is also a single colour.
            if (FakeImageUtils.isMostlyTransparent(target, false)) {
                target.recycle();
                node.setTransparentTag("transparent");
            } else if (FakeImageUtils.isSolidColorBitmap(target, true)) {
                node.setTransparentTag("pureImage");
            } else {
                node.setTransparentTag("notTransparent");
            }
        }
    }
}
