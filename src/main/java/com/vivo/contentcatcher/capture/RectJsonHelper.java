/*
 * Converts a Rect to and from a JSON object with left, top, right and bottom keys.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class RectJsonHelper {

    public static Rect parseRect(String jsonRect) {
        // Null input gives an empty Rect, so callers never get null.
        if (jsonRect == null) {
            return new Rect();
        } else {
            Rect rect = new Rect();

            try {
                // Escaped quotes are unescaped first, so the text {\"left\":10,\"top\":20} parses
                // as {"left":10,"top":20} and gives Rect(10, 20, 0, 0), with missing keys reading
                // as 0.
                JSONObject rectJson = new JSONObject(jsonRect.replace("\\\"", "\""));
                rect.set(rectJson.optInt("left"),
                        rectJson.optInt("top"),
                        rectJson.optInt("right"),
                        rectJson.optInt("bottom"));
            } catch (JSONException e) {
                // Malformed input leaves the rect at all zeros.
                LogUtils.debug("ProcessRectHelper", "[formatRect] JSONException " + e + ",jsonRect=" + jsonRect + ",type=" + jsonRect.getClass());
            }

            return rect;
        }
    }

    /**
     * rect must be non-null, since only JSONException is caught; in that case the method returns
     * null.
     */
    public static String toJson(Rect rect) {
        JSONObject rectJson = new JSONObject();

        try {
            rectJson.put("left", rect.left);
            rectJson.put("top", rect.top);
            rectJson.put("right", rect.right);
            rectJson.put("bottom", rect.bottom);
            return rectJson.toString();
        } catch (JSONException e) {
            LogUtils.error("ProcessRectHelper", "[getContentRect] enter JSONException");
            return null;
        }
    }
}
