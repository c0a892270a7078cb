/*
 * Picks a parameter set by the Bundle's "type", ignoring case: "dy" gives DouyinParameterSet and
 * "ks" gives IntKeyedHolder, each unpacked at once; any other or absent type returns null without
 * unpacking.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;

public class ParameterSetFactory {

    public static ParameterSet createParameterSet(Activity act, Bundle bundle, int token) {
        String type = bundle.getString("type");
        ParameterSet set = null;
        if ("dy".equalsIgnoreCase(type)) {
            set = new DouyinParameterSet(token);
        } else if ("ks".equalsIgnoreCase(type)) {
            set = new IntKeyedHolder(token);
        }

        if (set != null) {
            set.unpack(act, bundle);
        }

        return set;
    }
}
