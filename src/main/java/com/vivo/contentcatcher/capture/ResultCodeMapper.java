/*
 * Maps an intent action to a bridge event code; the argument is not read, and every value yields
 * 9.
 */
package com.vivo.contentcatcher.capture;

/**
 * Favorite bridge event for a two-finger intent sent to com.vivo.favorite.
 */
public class ResultCodeMapper {
    /**
     * Start (1), point (2), motion (4) and cancel (6) all go out as the catcher event 9, as
     * DoubleFingerTrigger sends them once authorized; 13, the authorization request, is chosen by
     * DoubleFingerTrigger from the setting, not from the action.
     */
    public static int mapCode(int intentAction) {
        return 9;
    }
}
