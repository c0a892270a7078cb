/*
 * Three independent static helpers that keep no state.
 */
package com.vivo.contentcatcher.capture;

import java.net.URLDecoder;

/**
 * Cleans text and URLs returned by page scripts. Script results are JSON-escaped, so both real
 * line breaks and tabs and their escaped forms (backslash + n, r, t) are handled. Null stays null.
 */
public class UrlUtils {

    public static String stripNewlinesAndTabs(String s) {
        if (s == null) {
            return null;
        }
        // The pattern matches a backslash followed by n, r or t, or a real newline, carriage
        // return or tab. For example, a, backslash, n, b and a, real newline, b both become ab.
        return s.replaceAll("\\\\[nrt]|[\\n\\r\\t]", "");
    }

    /**
     * Turns each line break or tab into one space; trim also removes leading and trailing spaces.
     */
    public static String replaceNewlinesAndTabsWithSpaces(String s, boolean trim) {
        if (s == null) {
            return null;
        }
        // Each match becomes one space, so a real CRLF pair becomes two spaces, and an escaped
        // \r\n also becomes two.
        String result = s.replaceAll("\\\\[nrt]|[\\n\\r\\t]", " ");
        return trim ? result.trim() : result;
    }

    /**
     * URL-decodes as UTF-8; text that cannot be decoded is returned unchanged.
     */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // A plus sign decodes to a space. A malformed percent sequence throws
            // IllegalArgumentException, which is caught below.
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            LogUtils.error("UrlUtils", "[decodeUrl] " + e);
            return url;
        }
    }
}
