/*
 * Wraps a Node so it can be sent through a Parcel with a shorter layout than Node's own.
 * writeToParcel writes the wrapped node's bounds, scroll offsets, id, token, text and extra with
 * two zero placeholders, then its class path and children through Node's helpers. The Parcel
 * constructor reads those fields into a new Node. ViewTreeNodeCreator then reads the child count
 * and attaches each child's unwrapped Node.
 */
package vivo.contentcatcher;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Node的中间类，用来处理序列化和反序列化
 */
public class ViewTreeNode implements Parcelable {
    private Node mNode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike Node.writeToParcel, the transparent tag and source type are not written here, and
        // the constructor below doesn't read them.
        dest.writeInt(mNode.rect.left);
        dest.writeInt(mNode.rect.top);
        dest.writeInt(mNode.rect.right);
        dest.writeInt(mNode.rect.bottom);
        dest.writeInt(mNode.scrollX);
        dest.writeInt(mNode.scrollY);
        dest.writeInt(0);
        dest.writeString(mNode.viewId);
        dest.writeInt(0);
        dest.writeInt(mNode.token);
        dest.writeString(mNode.text);
        dest.writeString(mNode.extra);
        mNode.writeClassPath(dest, flags);
        mNode.writeChild(dest, flags);
    }

    public static final Parcelable.Creator<ViewTreeNode> CREATOR = new ViewTreeNodeCreator();

    static class ViewTreeNodeCreator implements Creator<ViewTreeNode> {

        @Override
        public ViewTreeNode createFromParcel(Parcel in) {
            final ViewTreeNode viewTreeNode = new ViewTreeNode(in);
            final int childCount = in.readInt();
            for (int i = 0; i < childCount; ++i) {
                // Each child is read as a ViewTreeNode, and only its inner Node is kept; it is
                // added without a parent link.
                viewTreeNode.mNode.setChildViewInList(ViewTreeNode.CREATOR.createFromParcel(in).mNode);
            }
            return viewTreeNode;
        }

        @Override
        public ViewTreeNode[] newArray(int size) {
            return new ViewTreeNode[size];
        }
    }

    public ViewTreeNode(Parcel in) {
        mNode = new Node();
        mNode.rect = new Rect();
        mNode.rect.left = in.readInt();
        mNode.rect.top = in.readInt();
        mNode.rect.right = in.readInt();
        mNode.rect.bottom = in.readInt();
        mNode.scrollX = in.readInt();
        mNode.scrollY = in.readInt();
        // Skips the placeholder ints written beside viewId.
        in.readInt();
        mNode.viewId = in.readString();
        in.readInt();
        mNode.token = in.readInt();
        mNode.text = in.readString();
        mNode.extra = in.readString();
        mNode.classPath = in.createStringArrayList();
    }

    public ViewTreeNode() {
    }
}
