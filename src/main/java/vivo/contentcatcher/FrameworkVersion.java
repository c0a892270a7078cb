/*
 * Reports the framework version from ViewAnalyzerFactory.versionCode, falling back to
 * ContentCatcherManagerFactory.versionCode when the first is zero or negative.
 */
package vivo.contentcatcher;

public class FrameworkVersion {
    public static class Version {
        public static int REBUILD_TWO = 10;
    }

    public static int getFrameworkVersion() {
        int version = ViewAnalyzerFactory.versionCode;
        if (version <= 0) {
            version = ContentCatcherManagerFactory.versionCode;
        }
        return version;
    }

}
