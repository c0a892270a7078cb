/*
 * Chooses the starter for a numeric type: 1, 2 and 3 each get their own starter with the bridge
 * manager. Any other type returns null, so callers must check.
 */
package com.vivo.contentcatcher.capture;

public class StarterFactory {

    public static IntentResultCallback create(int type, ProxyBridgeManager bridgeManager) {
        if (type == 1) {
            return new FavoriteDoubleFingerStarter(bridgeManager);
        } else if (type == 2) {
            return new StarterEvveVelSingleFinger(bridgeManager);
        } else if (type == 3) {
            return new EvveVelDoubleFingerStarter(bridgeManager);
        }

        return null;
    }
}
