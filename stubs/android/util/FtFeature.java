/*
 * isFeatureSupport ignores its argument and returns false for every feature.
 */
package android.util;

/**
 * Stand-in for the device framework's feature query (not part of this app): a device without
 * vendor features supports none of them. On a device the framework's own class is used.
 */
public class FtFeature {
    public static final int FEATURE_CURVED_SCREEN_MASK = 1;

    public static boolean isFeatureSupport(int feature) {
        return false;
    }
}
