/*
 * Single-method contract that processes a Bundle; handle may throw I/O, reflection, class-lookup
 * or JSON exceptions.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

public interface BundleHandler {

    void handle(Bundle bundle) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, JSONException;
}
