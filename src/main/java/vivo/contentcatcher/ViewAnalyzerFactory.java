/*
 * Holds two mutable public static ints: a version and an identifier.
 */
package vivo.contentcatcher;

public class ViewAnalyzerFactory {
    public static int versionCode = 0; //ViewAnalyzer的版本
    public static int CONTENT_CATCHER_ID = 996;
}
