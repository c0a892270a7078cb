/*
 * Builds JavaScript strings to be injected into web pages. Each getter loads a script body through
 * JSTransferPipe and caches it in a static field on first use, then puts variable declarations and
 * text taken from the caller's Bundle in front of it, mostly from the "jsMaps" HashMap. Caches are
 * tested with TextUtils.isEmpty, so a load that returns an empty string is retried on the next
 * call. The static fields are read and written without synchronisation.
 */
package com.vivo.contentcatcher.remote.core.javascript;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.contentcatcher.capture.JSTransferPipe;
import com.vivo.contentcatcher.capture.ScreenUtils;

import java.util.HashMap;

public class JSGetter {

    /**
     * Cached script bodies, one per loadJs key. An empty value means the script has not been
     * loaded yet.
     */
    private static String sPressPointJs = "";
    /**
     * 双向交互连点js
     */
    private static String sPressPointJsDouble = "";
    private static String sJvInputJs = "";
    private static String sWholePageJs = "";
    private static String sTitleJs = "";
    private static String sTtsContentJs = "";

    /**
     * getBaseInfoTitleJs, getPressPointTitleJs and getWholePageTitleJs all return the
     * "prefix-web-title" entry followed by the shared title script.
     */
    public static String getBaseInfoTitleJs(Context context, Bundle data) {
        if (TextUtils.isEmpty(sTitleJs)) {
            sTitleJs = JSTransferPipe.loadJs(context, "titleJs");
        }
        // The Bundle must hold a HashMap under "jsMaps", otherwise get is called on null. A
        // missing key is concatenated as the text "null".
        HashMap<String, String> jsMap = (HashMap<String, String>) data.getSerializable("jsMaps");
        return jsMap.get("prefix-web-title") + sTitleJs;

    }

    /**
     * Returns "" for a null context and loads through the application context. The density
     * declaration is rebuilt on every call and placed before the cached body.
     */
    public static String getJvInputJs(Context context) {
        if (context == null) {
            return "";
        }

        if (TextUtils.isEmpty(sJvInputJs)) {
            sJvInputJs = JSTransferPipe.loadJs(context.getApplicationContext(), "jvInputJs");
        }

        return  getSystemDensityJs(context) + sJvInputJs;
    }

    /**
     * 获取连点的js
     */
    public static String getPressPointJs(Context context, Bundle jsData) {
        if (context == null) {
            return "";
        }
        if (TextUtils.isEmpty(sPressPointJs)) {
            sPressPointJs = JSTransferPipe.loadJs(context.getApplicationContext(), "pointJs");
        }

        // The same "jsMaps" precondition as the title getters applies here. Each missing prefix
        // key adds the text "null" to the script.
        HashMap<String, String> jsMap = (HashMap<String, String>) jsData.getSerializable("jsMaps");
        String prefixPoint = jsMap.get("prefix-press-point");
        String prefixJsChunk = jsMap.get("prefix-js-chunk");

        String prefixScreenSize = jsMap.get("prefix-screen-size");
        String prefixImageInfo = jsMap.get("prefix-image-info");
        String prefixNodeInfo = jsMap.get("prefix-node-info");
        // The result runs, in order: press point, screen size, js chunk, image info and node info
        // prefixes, then density, then the point script.
        return prefixPoint + prefixScreenSize + prefixJsChunk + prefixImageInfo + prefixNodeInfo + getSystemDensityJs(context) + sPressPointJs;
    }

    /**
     * 获取连点js，专做双向交互图
     */
    public static String getPressPointJsDouble(Context context,Bundle jsData){
        if (context == null) {
            return "";
        }
        if (TextUtils.isEmpty(sPressPointJsDouble)) {
            // Uses its own cache and the "pointJsDouble" key, kept apart from the script that
            // getPressPointJs loads.
            sPressPointJsDouble = JSTransferPipe.loadJs(context.getApplicationContext(), "pointJsDouble");
        }
        HashMap<String, String> jsMap = (HashMap<String, String>) jsData.getSerializable("jsMaps");
        String prefixPoint = jsMap.get("prefix-press-point");
        String prefixJsChunk = jsMap.get("prefix-js-chunk");

        String prefixScreenSize = jsMap.get("prefix-screen-size");
        String prefixImageInfo = jsMap.get("prefix-image-info");
        String prefixNodeInfo = jsMap.get("prefix-node-info");

        String imageUrlStr = jsData.getString("imageUrl");
        // A missing imageUrl, or the text "null", becomes empty, so the script gets var
        // imageUrl=''. Otherwise it is escaped to stay one string literal.
        if (imageUrlStr == null || "null".equals(imageUrlStr)) {
            imageUrlStr = "";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a'b becomes a\'b.
        imageUrlStr = imageUrlStr.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String imageUrlStrJS = "var imageUrl=\'" + imageUrlStr + "\';";

        // Same prefix order as getPressPointJs, with the imageUrl declaration placed before all of
        // it.
        return imageUrlStrJS + prefixPoint + prefixScreenSize + prefixJsChunk + prefixImageInfo + prefixNodeInfo + getSystemDensityJs(context) + sPressPointJsDouble;
    }

    public static String getPressPointTitleJs(Context context, Bundle data) {
        if (TextUtils.isEmpty(sTitleJs)) {
            sTitleJs = JSTransferPipe.loadJs(context, "titleJs");
        }

        HashMap<String, String> jsMap = (HashMap<String, String>) data.getSerializable("jsMaps");
        return jsMap.get("prefix-web-title") + sTitleJs;
    }

    /**
     * The density is read on each call rather than cached like the script bodies.
     */
    public static String getSystemDensityJs(Context context) {
        return "var density=" + ScreenUtils.getSystemDensity(context) + ";";
    }

    public static String getTtsContentJs(Context context,Bundle ttsData){
        if(TextUtils.isEmpty(sTtsContentJs)){
            sTtsContentJs = JSTransferPipe.loadJs(context, "ttsJs");
        }
        // A missing or empty "content" entry becomes "[]", so extras is always assigned. Non-empty
        // content is inserted as it is, as a JavaScript expression.
        String ttsContentPrefix = ttsData.getString("content","");

        HashMap<String,String> jsmap = (HashMap<String, String>) ttsData.getSerializable("jsMaps");
        String prefixTtsProcess = jsmap.get("prefix-tts-process");
        if (ttsContentPrefix.isEmpty()) {
            ttsContentPrefix = "[]";
        }
        // Example: content [1,2] gives "var extras=[1,2];", followed by the "prefix-tts-process"
        // entry and the TTS script.
        ttsContentPrefix = "var extras=" + ttsContentPrefix + ";";
        StringBuilder result = new StringBuilder();
        result.append(ttsContentPrefix);
        result.append(prefixTtsProcess);
        result.append(sTtsContentJs);
        return result.toString();
    }

    public static String getWebOffsetTitleJs(Context context, Bundle data) {
        if (TextUtils.isEmpty(sTitleJs)) {
            sTitleJs = JSTransferPipe.loadJs(context, "titleJs");
        }

        HashMap<String, String> jsMap = (HashMap<String, String>) data.getSerializable("jsMaps");
        // Puts the "offsetParam" entry, rather than "prefix-web-title", in front of the title
        // script.
        return jsMap.get("offsetParam") + sTitleJs;
    }

    public static String getWholeJs(Context context) {
        if (TextUtils.isEmpty(sWholePageJs)) {
            sWholePageJs = JSTransferPipe.loadJs(context, "wholeJs");
        }

        // The capacity is the script length plus 200. The returned string is a copy of the cached
        // whole-page script.
        StringBuilder stringBuilder = new StringBuilder(sWholePageJs.length() + 200);
        stringBuilder.append(sWholePageJs);
        return stringBuilder.toString();
    }

    public static String getWholePageTitleJs(Context context, Bundle data) {
        if (TextUtils.isEmpty(sTitleJs)) {
            sTitleJs = JSTransferPipe.loadJs(context, "titleJs");
        }

        HashMap<String, String> jsMap = (HashMap<String, String>) data.getSerializable("jsMaps");
        return jsMap.get("prefix-web-title") + sTitleJs;
    }

    /**
     * A null Bundle or a missing key gives empty strings. With content "abc" and content_suffix
     * "xyz", the head is var extras='abc_|_';var extras_suffix='_|_xyz';, followed by the script
     * from the one-argument overload.
     */
    public static String getWholeJs(Context context,Bundle data) {
        String contentBefore = data == null ? "" : data.getString("content","");
        String contentAfter = data == null ? "" : data.getString("content_suffix","");
        StringBuilder result = new StringBuilder();


        result.append("var extras=\'");
        result.append(contentBefore);
        result.append("_|_");
        result.append("\'");
        result.append(";");

        result.append("var extras_suffix=\'");
        result.append("_|_");
        result.append(contentAfter);
        result.append("\'");
        result.append(";");

        result.append(getWholeJs(context));
        return result.toString();
    }
}
