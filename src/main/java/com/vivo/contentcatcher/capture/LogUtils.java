/*
 * Thin wrappers over VLog that prefix every tag with "ContentCatcher-". The remote variants add
 * "REMOTE-" and write only when a system property equals "yes". That property is read once when
 * the class loads, so changing it takes effect only in a new process.
 */
package com.vivo.contentcatcher.capture;

public class LogUtils {
    private static final boolean remoteLogEnabled;
    private static final boolean debugEnabled;

    static {
        remoteLogEnabled = "yes".equals(
                SystemPropertiesUtils.getSystemProperty("vivo.contentcatcher.debug.ctrl", "no"));
        // The two flags always hold the same value, and the remote methods check only
        // debugEnabled.
        debugEnabled = remoteLogEnabled;
    }

    /**
     * Accepts a message and discards it.
     */
    public static void noop(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
        VLog.debug("ContentCatcher-" + tag, msg);
    }

    public static void error(String tag, String msg) {
        VLog.error("ContentCatcher-" + tag, msg);
    }

    public static void info(String tag, String msg) {
        VLog.info("ContentCatcher-" + tag, msg);
    }

    public static void remoteError(String tag, String msg) {
        if (debugEnabled) {
            VLog.error("ContentCatcher-REMOTE-" + tag, msg);
        }
    }

    public static void remoteDebug(String tag, String msg) {
        if (debugEnabled) {
            VLog.debug("ContentCatcher-REMOTE-" + tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        VLog.warn("ContentCatcher-" + tag, msg);
    }

    public static void remoteWarn(String tag, String msg) {
        if (debugEnabled) {
            VLog.warn("ContentCatcher-REMOTE-" + tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        VLog.verbose("ContentCatcher-" + tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        VLog.errorWithThrowable("ContentCatcher-" + tag, msg, tr);
    }
}
