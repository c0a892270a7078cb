/*
 * Fetches a script by name from the content provider and returns its text, or an empty string when
 * the provider gives no stream or any step throws.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JSTransferPipe {

    @TargetApi(Build.VERSION_CODES.N)
    public static String loadJs(Context context, String name) {
        long startTime = SystemClock.uptimeMillis();
        InputStream inputStream = null;
        ByteArrayOutputStream os = null;
        try {
            // The name is appended as-is after the provider authority to form the URI path.
            Uri uri = Uri.parse("content://vivo.content.catcher.traffic.bus/" + name);
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                os = new ByteArrayOutputStream();
                byte[] temp = new byte[1024];
                int size;
                while ((size = inputStream.read(temp, 0, 1024)) > 0) {
                    os.write(temp, 0, size);
                }
                os.flush();
                // All bytes are gathered before decoding as UTF-8, so a multi-byte character split
                // across 1024-byte reads stays intact.
                return new String(os.toByteArray(), StandardCharsets.UTF_8);
            } else {
                LogUtils.warn("JSTransferPipe", "getJsByClassification, inputStream is null!");
            }

        } catch (Throwable t) {
            LogUtils.error("JSTransferPipe", "[getJsByClassification] Throwable is " + t);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(os);
        }
        LogUtils.verbose("JSTransferPipe",
                "[getJsByClassification], cost time is " + (SystemClock.uptimeMillis() - startTime));
        // An empty script and a failed load both return an empty string, so callers cannot tell
        // them apart; the cost log is skipped on success.
        return "";
    }

}
