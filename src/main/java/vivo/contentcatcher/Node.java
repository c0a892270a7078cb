/*
 * Describes one captured view as a tree node: its bounds, scroll offsets, id, token, text, extra
 * strings, class chain and children, and flattens the whole tree into a Parcel. writeToParcel
 * writes a node's own fields, then its class path, then a child count followed by each child
 * written the same way, so the tree goes out depth-first. The Parcel constructor reads only a
 * node's own fields and class path; NodeCreator then reads the count and rebuilds the children
 * recursively, so unparceling must go through CREATOR. The class and parent links live only in
 * memory.
 */
package vivo.contentcatcher;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Node implements Parcelable {
    private static final String TAG = "Node";
    /**
     * Name of android.view.View; both class-path walks stop there and leave it out.
     */
    private static final String VIEW = View.class.getName();
    public Rect rect;
    public int scrollX;
    public int scrollY;
    public String viewId;
    public int token;
    public String text;
    public String extra;
    /**
     * Superclass names from the view's own class upward, filled lazily by convertClassToPath and
     * sent in the parcel.
     */
    public List<String> classPath = new ArrayList<>();
    private List<Node> mChild;
    private String mTransparentTag;
    /**
     * Not parceled; it only feeds classPath before writing, so a node read back from a parcel has
     * no class here.
     */
    private transient Class mClass;
    /**
     * Not parceled, and children added while unparceling are not given a parent, so this is null
     * on rebuilt trees.
     */
    private transient Node mParent;
    private String mSourceType;

    public String getSourceType() {
        return mSourceType;
    }

    /**
     * 设置父节点
     *
     * @param node 父节点
     */
    public void setParent(Node node) {
        mParent = node;
    }

    /**
     * 获取父节点
     *
     * @return 父节点
     */
    public Node getParent() {
        return mParent;
    }

    public String getTransparentTag() {
        return mTransparentTag;
    }

    //初始化
    public Node() {
        mChild = new ArrayList<>();
        rect = new Rect();
    }

    /**
     * 获取view的类路径
     *
     * @return view的类路径
     */
    public List<String> getClassPath() {
        // createStringArrayList returns null when the parcel held a null list, so callers get a
        // fresh empty list in that case.
        if (classPath == null) {
            return new ArrayList<>();
        }

        return classPath;
    }

    /**
     * 获取view类路径字符串
     *
     * @return view类路径字符串
     */
    public String getClassPathString() {
        // Each name gets a trailing comma, e.g. ["a.B", "a.C"] gives "a.B,a.C," and an empty list
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (String c : classPath) {
            sb.append(c).append(",");
        }

        return sb.toString();
    }

    /**
     * Builds the same chain as convertClassToPath, but into a new list, leaving the classPath
     * field untouched; a class outside View's hierarchy is walked up to and including
     * java.lang.Object.
     */
    public List<String> convertClassPath() {
        List<String> classPath = new ArrayList<>();
        Class cls = mClass;
        while (cls != null) {
            String className = cls.getName();
            if (VIEW.equals(className)) {
                cls = null;
            } else {
                classPath.add(className);
                cls = cls.getSuperclass();
            }
        }
        return classPath;
    }

    /**
     * 获取View区域
     *
     * @return View区域信息
     */
    public Rect getViewRect() {
        // Returns a copy, so callers can change it without moving this node; a missing rect yields
        // an empty Rect.
        Rect viewRect = new Rect();
        if (rect == null) {
            return viewRect;
        }
        viewRect.left = rect.left;
        viewRect.top = rect.top;
        viewRect.right = rect.right;
        viewRect.bottom = rect.bottom;
        return viewRect;
    }

    /**
     * 把子节点写到Parcel中
     *
     * @param dest
     * @param flags
     */
    public void writeChild(Parcel dest, int flags) {
        // The count comes first because NodeCreator reads it before the children; each child then
        // writes its own subtree in turn.
        dest.writeInt(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).writeToParcel(dest, flags);
        }
    }

    /**
     * 写入类路径
     *
     * @param dest
     * @param flags
     */
    public void writeClassPath(Parcel dest, int flags) {
        // Fills classPath from mClass first if it is still empty, so the written list reflects the
        // class set through setClass.
        convertClassToPath();
        dest.writeStringList(classPath);
    }

    /**
     * 获取某位置的子节点
     *
     * @param index
     * @return
     */
    public Node getChildAt(int index) {
        // An index past the end gives a new empty Node rather than an exception.
        if (mChild == null || index >= mChild.size()) {
            return new Node();
        }

        return mChild.get(index);
    }

    /**
     * 获取子节点个数
     *
     * @return
     */
    public int getChildCount() {
        return mChild != null ? mChild.size() : 0;
    }

    /**
     * 设置子节点View
     *
     * @param child
     */
    public void setChildViewInList(Node child) {
        if (mChild == null) {
            mChild = new ArrayList<>();
        }
        // Only appends; the child's parent link is not set here.
        mChild.add(child);
    }

    public void setRect(Rect rect) {
        // Copies the corners, so later changes to the caller's Rect don't affect this node.
        this.rect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setTransparentTag(String transparentTag) {
        mTransparentTag = transparentTag;
    }

    public void setSourceType(String type) {
        mSourceType = type;
    }

    public void setClass(Class cls) {
        mClass = cls;
    }

    public void convertClassToPath() {
        // A non-empty list is kept as is, so calling setClass after the path was built doesn't
        // change it.
        if (!classPath.isEmpty()) {
            // class path已经被转换过了，不需要再次转换
            return;
        }

        Class cls = mClass;
        while (cls != null) {
            String className = cls.getName();
            // Stops at View without adding it, e.g. a class directly extending View yields just
            // its own name.
            if (VIEW.equals(className)) {
                cls = null;
            } else {
                classPath.add(className);
                cls = cls.getSuperclass();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match Node(Parcel) field by field; the two zero ints are
        // placeholders that the reader skips.
        dest.writeInt(rect.left);
        dest.writeInt(rect.top);
        dest.writeInt(rect.right);
        dest.writeInt(rect.bottom);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeInt(0);
        dest.writeString(viewId);
        dest.writeInt(0);
        dest.writeInt(token);
        dest.writeString(text);
        dest.writeString(extra);
        // ViewTreeNode writes the same layout without these two strings, so the two classes need
        // their own readers.
        dest.writeString(mTransparentTag);
        dest.writeString(mSourceType);
        // Class path and children come last: the constructor stops after the class path, and the
        // creator reads the child count next.
        writeClassPath(dest, flags);
        writeChild(dest, flags);
    }

    static class NodeCreator implements Creator<Node> {

        @Override
        public Node createFromParcel(Parcel in) {
            // The constructor consumes the fields and class path; the child count and subtrees
            // that follow are read here, recursing through CREATOR for each child.
            final Node node = new Node(in);
            final int childCount = in.readInt();
            for (int i = 0; i < childCount; ++i) {
                node.setChildViewInList(Node.CREATOR.createFromParcel(in));
            }
            return node;
        }

        @Override
        public Node[] newArray(int size) {
            return new Node[size];
        }
    }

    public static final Creator<Node> CREATOR = new NodeCreator();

    public Node(Parcel in) {
        rect = new Rect();
        rect.left = in.readInt();
        rect.top = in.readInt();
        rect.right = in.readInt();
        rect.bottom = in.readInt();
        scrollX = in.readInt();
        scrollY = in.readInt();
        // Skips the placeholder ints written beside viewId.
        in.readInt();
        viewId = in.readString();
        in.readInt();
        token = in.readInt();
        text = in.readString();
        extra = in.readString();
        mTransparentTag = in.readString();
        mSourceType = in.readString();
        classPath = in.createStringArrayList();
    }
}
