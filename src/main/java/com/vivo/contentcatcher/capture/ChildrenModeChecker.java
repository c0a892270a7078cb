/*
 * Reads the children-mode flag from secure settings. An unset value defaults to 0 and counts as
 * off; only exactly 1 counts as on.
 */
package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether the device runs in children mode, where no catch is offered.
 */
public class ChildrenModeChecker {
    // Settings.Secure, 1 = children mode on
    private static final String KEY_CHILDREN_MODE = "children_mode_enabled";

    public static boolean isChildrenModeEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_CHILDREN_MODE, 0) == 1;
    }
}
