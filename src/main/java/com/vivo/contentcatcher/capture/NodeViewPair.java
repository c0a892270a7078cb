/*
 * Holds a built Node together with the View it was made from, so later steps can go from a tree
 * node back to its view.
 */
package com.vivo.contentcatcher.capture;

import android.view.View;

import vivo.contentcatcher.Node;

public class NodeViewPair {
    private Node node;
    private View view;

    public NodeViewPair(Node node, View view) {
        this.node = node;
        this.view = view;
    }

    public Node getNode() {
        return node;
    }

    public View getView() {
        return view;
    }
}
