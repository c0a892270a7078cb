/*
 * Tests processImageAndWebview. Each request names an atom type and a target view by its hash
 * code, and the answer's kind, code and payload come back through the callback. Image grabs render
 * real pixels through Painted and the Thumbs shadow, and they write a file. Edit and text grabs
 * return content and a rect. Web grabs evaluate script through PageView, which answers from the
 * answers map, records the last script and delivers its callbacks later on the view's handler. The
 * last test takes a Messenger from a web grab and drives it until release.
 */
package com.vivo.contentcatcher.capture;

import static com.vivo.contentcatcher.AppHost.app;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.vivo.contentcatcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** The test plays the framework: it creates the manager for an Activity and calls processImageAndWebview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageHandlerFactoryTest.Thumbs.class)
public class ImageHandlerFactoryTest {
    /**
     * Each entry is kind, code and payload; no token is stored.
     */
    final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Keys are either a script's first statement, such as "var offsetParam=1", or an asset name
     * whose file text the script contains.
     */
    final Map<String, String> answers = new HashMap<>();
    String script;

    /** Robolectric's WebView runs no script: this one answers what the bus's script would return. */
    class PageView extends WebView {
        PageView(Context context) { super(context); }

        @Override
        public void evaluateJavascript(String js, ValueCallback<String> cb) {
            // The first-statement lookup wins. Otherwise the loop keeps the first asset name not
            // starting with "var" whose text occurs in the script; once v is set it never changes.
            // If nothing matches, the callback receives null.
            String v = answers.get(js.split(";")[0]);
            for (String k : answers.keySet()) v = v == null && !k.startsWith("var") && js.contains(asset(k)) ? answers.get(k) : v;
            String value = v;
            script = js;
            // Posting the callback makes the answer arrive after evaluateJavascript has returned,
            // never during the call.
            post(() -> cb.onReceiveValue(value));
        }

        @Override
        public void saveWebArchive(String name, boolean auto, ValueCallback<String> cb) {
            // Reports the requested archive name at once, which becomes the savePath the web test
            // expects.
            post(() -> cb.onReceiveValue(name));
        }

        @Override public float getScale() { return 1f; }
    }

    /** Legacy graphics draw and scale no pixels: these do, as the platform would. */
    @Implements(ThumbnailUtils.class)
    public static class Thumbs {
        @Implementation
        protected static Bitmap extractThumbnail(Bitmap src, int w, int h) {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < w * h; i++) out.setPixel(i % w, i / w, src.getPixel(i % w * src.getWidth() / w, i / w * src.getHeight() / h));
            return out;
        }
    }

    /**
     * Writes straight into the canvas's target bitmap, taken from the shadow's targetBitmap field,
     * ignoring the drawable's bounds and colour.
     */
    static class Painted extends ColorDrawable {
        final boolean whiteOverBlack;

        Painted(boolean whiteOverBlack) { this.whiteOverBlack = whiteOverBlack; }

        @Override
        public void draw(Canvas c) {
            Bitmap b = ReflectionHelpers.getField(Shadow.extract(c), "targetBitmap");
            // The varied mode gives each pixel red 90 + i*37%160, green 90 + i*53%160 and blue
            // 200, each in 90 to 249. The other mode paints the first half of row-major indices
            // white and the rest black.
            for (int i = 0; i < b.getWidth() * b.getHeight(); i++) b.setPixel(i % b.getWidth(), i / b.getWidth(), !whiteOverBlack
                    ? Color.rgb(90 + i * 37 % 160, 90 + i * 53 % 160, 200) : i < b.getWidth() * b.getHeight() / 2 ? Color.WHITE : Color.BLACK);
        }
    }

    /** The web input runs only inside the browser app. */
    public static class BrowserActivity extends Activity {
        /**
         * The web-input grab (web type 8) is tested with this activity, which reports the
         * browser's package name.
         */
        @Override public String getPackageName() { return "com.vivo.browser"; }
    }

    /**
     * Reads assets/js/<name>.js in the platform charset; a missing asset fails the test with an
     * AssertionError.
     */
    static String asset(String name) {
        try {
            return new String(app().getAssets().open("js/" + name + ".js").readAllBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Bundle request(int atomType, View view) {
        Bundle b = new Bundle();
        b.putBinder("IParseProcessResult", new IParseProcessResult.ParseProcessResultStub() {
            public void onProcessResult(int kind, int code, Bundle bundle, int token) {
                results.add(new Object[] {kind, code, bundle});
            }

            public void setCallback(DeathListener listener) { }
        });
        b.putInt("grabAtomType", atomType);
        // Both hash code keys carry the target view's hashCode. A hash matching no view fails the
        // grab with code -1, as the image test shows.
        b.putIntArray("viewHashCodes", new int[] {view.hashCode()});
        b.putInt("webViewHashCode", view.hashCode());
        return b;
    }

    /**
     * A new manager with token 7 serves every call, so no state carries over between runs.
     */
    Bundle run(Activity activity, Bundle b, int kind, int code) throws Exception {
        results.clear();
        new ContentCatcherManagerImpl(7, activity).processImageAndWebview(b);
        assertTrue(AppHost.waitFor(() -> !results.isEmpty()));
        assertEquals(kind, results.get(0)[0]);
        assertEquals(code, results.get(0)[1]);
        return (Bundle) results.get(0)[2];
    }

    /** The host app holds INTERNET; the page ends with a web view. */
    PageView page(Activity activity, View... views) throws Exception {
        // The mutable package info is edited in place, so the permission shows as requested and
        // granted.
        PackageInfo info = Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        LinearLayout root = new LinearLayout(activity);
        // LinearLayout defaults to horizontal, so each given view sits 80x60 side by side, with
        // the web view last at its default size.
        for (View v : views) root.addView(v, new LinearLayout.LayoutParams(80, 60));
        PageView web = new PageView(activity);
        root.addView(web);
        activity.setContentView(root);
        AppHost.waitDexReady();
        return web;
    }

    static Rect rect(View v) {
        Rect r = new Rect();
        // Returns null for a view with no visible area.
        return v.getGlobalVisibleRect(r) ? r : null;
    }

    @Test
    public void imageAndEditTextGrabs() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new Painted(false));
        EditText edit = new EditText(activity);
        edit.setText("draft");
        page(activity, image, edit);
        Bundle b = request(1, image);
        b.putStringArray("viewNames", new String[] {"cover"});
        // A successful image grab reports its rect as Rect.toString, its source as
        // "image_image_view", and leaves a non-empty pushTest file in the files directory.
        Bundle out = run(activity, b, IParseProcessResult.KIND_IMAGE, 0);
        assertEquals(rect(image).toString(), out.getString("imageRect"));
        assertEquals("image_image_view", out.getString("content_source"));
        assertTrue(new File(app().getFilesDir(), "pushTest").length() > 0);
        // two solid halves, opaque white over black, are an image and not one colour
        image.setImageDrawable(new Painted(true));
        run(activity, b, IParseProcessResult.KIND_IMAGE, 0);
        // a surface with no size yet goes on through the stages and ends asking for a screenshot
        SurfaceView surface = new SurfaceView(activity);
        ((ViewGroup) image.getParent()).addView(surface, new LinearLayout.LayoutParams(0, 0));
        Bundle unsized = request(1, surface);
        unsized.putStringArray("viewNames", new String[] {"video"});
        // The zero-size surface still answers KIND_IMAGE, with code -1 and takeScreenShot true.
        assertTrue(run(activity, unsized, IParseProcessResult.KIND_IMAGE, -1).getBoolean("takeScreenShot"));
        b.putIntArray("viewHashCodes", new int[] {12345});
        // Hash code 12345 matches no view on the page, so the grab answers -1.
        run(activity, b, IParseProcessResult.KIND_IMAGE, -1);

        // Atom type 2 on the EditText returns its text and rect as KIND_EDITOR.
        out = run(activity, request(2, edit), IParseProcessResult.KIND_EDITOR, 0);
        assertEquals("draft", out.getString("content"));
        assertEquals(rect(edit), RectJsonHelper.parseRect(out.getString("content_rect")));
    }

    @Test
    public void textViewGrabAnswersItsTextSourceAndRect() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView text = new TextView(activity);
        text.setText("caption");
        TextView empty = new TextView(activity);
        page(activity, text, empty);
        Bundle out = run(activity, request(ImageHandlerFactory.TYPE_TEXT_VIEW, text), IParseProcessResult.KIND_TEXT, 0);
        assertEquals("caption", out.getString("content"));
        assertEquals("text_view", out.getString("content_source"));
        assertEquals(rect(text), RectJsonHelper.parseRect(out.getString("content_rect")));
        // A TextView with no text answers code -1 with an empty payload.
        assertTrue(run(activity, request(ImageHandlerFactory.TYPE_TEXT_VIEW, empty), IParseProcessResult.KIND_TEXT, -1).isEmpty());
    }

    @Test
    public void eachWebViewTypeRunsTheBusScriptAndParsesItsValue() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PageView web = page(activity);
        // Answers are JSON literals as evaluateJavascript returns them, so strings arrive quoted
        // and escaped.
        answers.put("titleJs", "\"Title\"");
        answers.put("var offsetParam=1", "48.2");
        answers.put("pointJs", "\"{\\\"left\\\":1,\\\"top\\\":2,\\\"right\\\":3,\\\"bottom\\\":4}_hello_false\"");
        answers.put("pointJsDouble", answers.get("pointJs"));
        answers.put("wholeJs", "\"whole page\"");
        answers.put("ttsJs", "\"read\\nme\"");
        HashMap<String, String> jsMaps = new HashMap<>();
        // Most prefix entries are empty, so they add nothing to the scripts. press-point supplies
        // pointX and pointY, and offsetParam prepends "var offsetParam=1;".
        for (String k : "web-title js-chunk screen-size image-info node-info tts-process".split(" ")) jsMaps.put("prefix-" + k, "");
        jsMaps.put("prefix-press-point", "var pointX=10;var pointY=10;");
        jsMaps.put("offsetParam", "var offsetParam=1;");
        // Indexed by grabWebViewType 0 to 6. The title keeps its quotes, while point answers yield
        // "hello" and the tts answer has its newline decoded. offsetY 48.2 prints as 48, an
        // integral value, since a double would print 48.0.
        String[] keys = {"title", "content", "content", "content", "savePath", "content", "offsetY"};
        String[] values = {"\"Title\"", "hello", "hello", "whole page", "/x.mht", "read\nme", "48"};
        for (int type = 0; type < keys.length; type++) {
            Bundle b = request(3, web);
            b.putInt("grabWebViewType", type);
            b.putSerializable("jsMaps", jsMaps);
            b.putString("mhtPath", "/x.mht");
            Bundle out = run(activity, b, IParseProcessResult.KIND_JS, 0);
            assertEquals(values[type], String.valueOf(out.get(keys[type])));
        }
        // script holds the last type's script: the offset prefix followed by the title asset.
        assertEquals("var offsetParam=1;" + asset("titleJs"), script);
    }

    @Test
    public void joviMessengerRepliesWithTheActionContentAndReleaseReportsCounts() throws Exception {
        Activity activity = Robolectric.setupActivity(BrowserActivity.class);
        PageView web = page(activity);
        answers.put("jvInputJs", "\"2_true\"");
        Bundle b = request(3, web);
        b.putInt("grabWebViewType", 8);
        b.putInt("action", 1000);
        // The request's action 1000 is echoed back as jv_action.
        Bundle out = run(activity, b, IParseProcessResult.KIND_JS, 0);
        assertEquals(1000, out.getInt("jv_action"));
        Messenger jovi = new Messenger(out.getBinder("messengerBinder"));
        List<Bundle> replies = new CopyOnWriteArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.getData())));
        // replies is never cleared, so for action 7 the wait also needs a callback result; action
        // 7 produces the release report.
        for (int action : new int[] {2, 7}) {
            results.clear();
            Message msg = Message.obtain();
            msg.replyTo = replyTo;
            msg.getData().putInt("action", action);
            msg.getData().putIntArray("setCursorPosition", new int[] {5, 6});
            jovi.send(msg);
            assertTrue(AppHost.waitFor(() -> !replies.isEmpty() && !(action == 7 && results.isEmpty())));
        }
        assertEquals(2, replies.get(0).getInt("jv_action"));
        assertEquals("true", replies.get(0).getString("setCursorPosition"));
        // Cursor position {5, 6} becomes the two var statements in the script, which ends with the
        // jvInputJs asset.
        assertTrue(script.contains("var jv_location_x=5;var jv_location_y=6;") && script.endsWith(asset("jvInputJs")));
        // The release report carries parallel lists of method names and call counts;
        // "setCursorPosition_|_2" was called once.
        assertEquals(IParseProcessResult.KIND_CATCH_EVENT, results.get(0)[0]);
        Bundle counts = (Bundle) results.get(0)[2];
        List<String> names = counts.getStringArrayList("jovi_method_name");
        assertEquals(1, (int) counts.getIntegerArrayList("jovi_method_times").get(names.indexOf("setCursorPosition_|_2")));
        // After release the wrapper no longer holds a handler for type 8.
        assertFalse(MessengerWrapper.getInstance().hasHandler(8));
    }
}
