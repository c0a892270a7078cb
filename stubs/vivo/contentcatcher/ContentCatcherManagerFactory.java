/*
 * versionCode stays 0 unless a run assigns it.
 */
package vivo.contentcatcher;

/**
 * Stand-in for the device framework's ContentCatcherManagerFactory (not part of this app): only
 * the static version code that the app reads. On a device the framework's own class is used.
 */
public class ContentCatcherManagerFactory {
    public static int versionCode = 0;
}
