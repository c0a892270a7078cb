/*
 * Small string helpers for truncating, stack trace capture, blank checks, joining, logging and
 * lenient number parsing.
 */
package com.vivo.contentcatcher.capture;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
    // 截取
    public static String truncate(String content, int length) {
        if (!TextUtils.isEmpty(content) && content.length() >= length) {
            return content.substring(0, length - 1);
        }
        return content;
    }

    public static  String stackTraceToString(Throwable e){
        // A null throwable gives an empty string instead of an exception.
        if(e == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter,true);
        e.printStackTrace(writer);
        return stringWriter.getBuffer().toString();
    }

    public static boolean isBlank(CharSequence charSequence) {
        // Null, empty and whitespace-only text all count as blank.
        if (TextUtils.isEmpty(charSequence)) {
            return true;
        }
        return TextUtils.isEmpty(charSequence.toString().trim());
    }

    public static String concat(String... strings){
        StringBuilder builder = new StringBuilder();
        for (String str : strings) {
            // A null argument is appended as the text "null".
            builder.append(str);
        }
        return builder.toString();
    }

    public static void logInfo(String name, String msg) {
        LogUtils.debug(name,   "" + msg );
    }

    // 字符串安全转成float，四舍五入为int
    public static int parseFloatToInt(String string) {
        if(string == null){
            return 0;
        }
        try {
            // Math.round on the float rounds half up, so "2.5" gives 3 and "-2.5" gives -2. Both
            // null and text that is not a number give 0.
            return Math.round(Float.parseFloat(string));
        } catch (NumberFormatException e) {
            LogUtils.error("StringUtils", "[parseIntSafe] exception " + e);
        }
        return 0;
    }

    public static int parseIntOrDefault(String value, int def) {
        int result = def;
        try {
            // Surrounding whitespace is trimmed before parsing, so " 42 " gives 42, and malformed
            // text yields def.
            result = Integer.parseInt(value.trim());
        }catch (NumberFormatException e){
            // 解析失败时返回默认值
        }
        return result;
    }
}
