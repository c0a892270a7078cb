/*
 * Tests copyNode by building a real Activity under Robolectric and sending request Bundles that
 * name a grab type and carry a binder callback. The page holds a text, a two-row list and a web
 * view. Each answer arrives asynchronously through onProcessResult, which records kind, code,
 * payload and token in a list. copy clears that list, calls copyNode and polls until the first
 * answer appears. node checks that the answer succeeded and unpacks its tree, and find searches
 * that tree depth-first. updateToken replaces both the token and the Activity that later requests
 * read from.
 */
package com.vivo.contentcatcher.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import vivo.contentcatcher.Node;

/** The test plays the framework: it creates the manager for a running Activity and calls copyNode. */
@RunWith(RobolectricTestRunner.class)
public class ContentCatcherManagerImplTest {
    /**
     * The result callback writes this list and the polling test thread reads it, possibly on
     * different threads, so a copy-on-write list keeps each read consistent.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Holds the TextView of the page built last; each call to page overwrites it.
     */
    private TextView text;

    /**
     * setup() drives the activity to resumed before its content is replaced. The layout is
     * vertical and every child matches the parent width (-1): a 60-px text, then a 150-px list
     * with two rows, then a 150-px web view.
     */
    private Activity page(String label, Intent intent) {
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(activity);
        text.setText(label);
        root.addView(text, new LinearLayout.LayoutParams(-1, 60));
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("row1", "row2")));
        root.addView(list, new LinearLayout.LayoutParams(-1, 150));
        root.addView(new WebView(activity), new LinearLayout.LayoutParams(-1, 150));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout and list population, so rects and child
        // counts are real before the manager reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The request declares a 320x470 screen. The last test shrinks its height so that part of the
     * page falls outside it.
     */
    private Bundle request(int type) {
        Bundle b = new Bundle();
        b.putBinder("IParseProcessResult", new IParseProcessResult.ParseProcessResultStub() {
            public void onProcessResult(int kind, int code, Bundle bundle, int token) {
                results.add(new Object[] {kind, code, bundle, token});
            }

            // No death notification is needed by these tests, so the listener is dropped.
            public void setCallback(DeathListener listener) {
            }
        });
        b.putInt("grabProcessType", type);
        b.putInt("screenWidth", 320);
        b.putInt("screenHeight", 470);
        return b;
    }

    /**
     * Clearing first makes results.get(0) this request's answer and not a leftover one. If no
     * answer comes in time, waitFor returns false and assertTrue fails the test. Any answers after
     * the first are ignored.
     */
    private Object[] copy(ContentCatcherManagerImpl manager, Bundle b) throws Exception {
        results.clear();
        manager.copyNode(b);
        assertTrue(AppHost.waitFor(() -> !results.isEmpty()));
        return results.get(0);
    }

    /**
     * Pre-order search: a node that matches is returned before its children are visited, and a
     * null node returns null. The first match in child order wins; with children [A, B] where A's
     * subtree matches, B is never visited.
     */
    private static Node find(Node node, Predicate<Node> p) {
        if (node == null || p.test(node)) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            Node n = find(node.getChildAt(i), p);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Any failure code fails the assertion here, instead of surfacing later as a missing "node"
     * parcelable.
     */
    private static Node node(Object[] r) {
        assertEquals(IParseProcessResult.KIND_NODE, r[0]);
        assertEquals(0, r[1]);
        return ((Bundle) r[2]).getParcelable("node");
    }

    /**
     * Matches a substring of the class path, so any class whose path contains cls counts.
     */
    private static Node named(Node root, String cls) {
        return find(root, n -> n.getClassPathString().contains(cls));
    }

    @Test
    public void pointGrabsReturnTheTreeUnderTheFingers() throws Exception {
        // Token 7 given here comes back as the fourth callback argument, which is checked below.
        ContentCatcherManagerImpl manager = new ContentCatcherManagerImpl(7, page("hello grab", null));
        Rect r = new Rect();
        // The text's global visible rect gives the point at its centre. The node found there must
        // report exactly the same rect.
        text.getGlobalVisibleRect(r);
        Bundle one = request(1);
        one.putInt("pointX", r.centerX());
        one.putInt("pointY", r.centerY());
        Node hit = find(node(copy(manager, one)), n -> "hello grab".equals(n.text));
        assertNotNull(hit);
        assertEquals(r, hit.rect);

        // Type 2 takes two corners. The second lies 20 px below the text's bottom edge, so the box
        // from (5, 5) covers the whole text wherever it was laid out.
        Bundle two = request(2);
        two.putInt("pointX1", 5);
        two.putInt("pointY1", 5);
        two.putInt("pointX2", 300);
        two.putInt("pointY2", r.bottom + 20);
        Object[] res = copy(manager, two);
        assertNotNull(find(node(res), n -> "hello grab".equals(n.text)));
        assertEquals(7, res[3]);
    }

    @Test
    public void wholePageWebViewAndUnknownTypes() throws Exception {
        ContentCatcherManagerImpl manager = new ContentCatcherManagerImpl(7, page("whole", null));
        // Type 3 returns a tree that contains the text, type 4 one that contains the ListView, and
        // types 5 to 7 one that contains the WebView.
        assertNotNull(find(node(copy(manager, request(3))), n -> "whole".equals(n.text)));
        assertNotNull(named(node(copy(manager, request(4))), "ListView"));
        for (int type : new int[] {5, 6, 7}) {
            assertNotNull(named(node(copy(manager, request(type))), "WebView"));
        }
        // An unknown type answers code -1 with the "illegal_parameters" message and no node.
        Object[] res = copy(manager, request(99));
        assertEquals(-1, res[1]);
        assertEquals("illegal_parameters", ((Bundle) res[2]).getString("failure_message"));
    }

    @Test
    public void dumpsReadTheActivityAndUpdateTokenSwapsIt() throws Exception {
        ContentCatcherManagerImpl manager = new ContentCatcherManagerImpl(7, page("first", null));
        // Swaps token 7 for 8 and the activity for a new page whose intent carries itemId = 42.
        // Every later request reads the second page.
        manager.updateToken(8, page("second", new Intent().putExtra("itemId", "42")));
        Bundle mall = request(8);
        // The answer echoes the url and the param name and adds the value 42 taken from the new
        // activity's intent. The expected string also fixes the key order of the serialized JSON.
        mall.putString("params", "[{\"from\":1,\"param\":\"itemId\",\"url\":\"u\"}]");
        Object[] res = copy(manager, mall);
        assertEquals(8, res[3]);
        assertEquals("[{\"paramValue\":\"42\",\"url\":\"u\",\"paramKey\":\"itemId\"}]",
                ((Bundle) res[2]).getString("value"));
        Bundle memory = request(9);
        // Type 9 starts from the root named by the Intent class name and follows the memoryIndex
        // path "[itemId]", and it answers 42.
        memory.putString("reflect_root", Intent.class.getName());
        memory.putStringArrayList("memoryIndex", new ArrayList<>(Arrays.asList("[itemId]")));
        assertEquals("42", ((Bundle) copy(manager, memory)[2]).getString("value"));
        // A whole-page grab after the swap finds "second", so the manager reads the swapped
        // activity.
        assertNotNull(find(node(copy(manager, request(3))), n -> "second".equals(n.text)));
    }

    @Test
    public void secureWindowsAreRefused() throws Exception {
        Activity activity = page("secret", null);
        ContentCatcherManagerImpl manager = new ContentCatcherManagerImpl(7, activity);
        Bundle flagged = request(3);
        // The request's own secureWindow flag is enough to refuse the grab, even though the window
        // has no FLAG_SECURE yet.
        flagged.putBoolean("secureWindow", true);
        assertEquals("view_invisible_or_window_secure", ((Bundle) copy(manager, flagged)[2]).getString("failure_message"));
        // Once the window really carries FLAG_SECURE, a plain point grab without the flag is
        // refused too, with code -1 and the same message.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Object[] res = copy(manager, request(1));
        assertEquals(-1, res[1]);
        assertEquals("view_invisible_or_window_secure", ((Bundle) res[2]).getString("failure_message"));
    }

    @Test
    public void onlyViewsMeetingTheScreenAreOpenedWhenThePointIsOnScreen() throws Exception {
        ContentCatcherManagerImpl manager = new ContentCatcherManagerImpl(7, page("clip", null));
        Bundle in = request(1);
        // A 70-px screen is shorter than the page. The list starts below the 60-px text, so it
        // lies mostly or wholly outside the declared screen.
        in.putInt("screenHeight", 70);
        in.putInt("pointX", 10);
        in.putInt("pointY", 10);
        // With the point at (10, 10) inside the screen, the list is returned without its rows.
        assertEquals(0, named(node(copy(manager, in)), "ListView").getChildCount());
        // y = 400 falls outside the 70-px screen. The list's rows are then included, so the
        // clipping applies only while the point is on screen.
        in.putInt("pointY", 400);
        assertTrue(named(node(copy(manager, in)), "ListView").getChildCount() > 0);
    }
}
