/*
 * Streams image bytes into a content provider by opening an output stream on a provider URI and
 * copying data into it. Each public entry takes one source kind: Base64 text, a Bitmap compressed
 * to JPEG, another content URI, or a file path. The short forms target the bitmap push URI, and
 * transferScreenShot targets the screenshot one. Every variant returns true only when bytes were
 * written and closes its streams in finally. On any Throwable it logs the error, reports error
 * code 651 with the stack trace to ParseResultDispatcher and returns false.
 */
package com.vivo.contentcatcher.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class ImageTransferPipe {

    private static final Uri pushBitmapUri = Uri.parse("content://vivo.content.catcher.traffic.bus/pushBitmap");

    private static final Uri pushScreenShotUri = Uri.parse("content://vivo.content.catcher.traffic.bus/pushScreenShot");

    public static final Uri pushTestUri = Uri.parse("content://vivo.content.catcher.traffic.bus/pushTest");

    /**
     * Decodes Base64 text and writes the raw bytes to the bitmap push URI.
     */
    public static boolean transferBase64(Context context, String data) {
        return transferBase64To(context, data, pushBitmapUri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean transferBase64To(Context context, String data, Uri uri) {
        // The start time only feeds the cost log, which runs on failure paths; a successful write
        // returns before reaching it.
        long startTime = SystemClock.uptimeMillis();
        OutputStream outputStream = null;
        try {
            // openOutputStream may return null; that case skips the write and falls through to
            // return false.
            outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                // Malformed Base64 makes decode throw IllegalArgumentException, which the catch
                // turns into the 651 report. An empty string decodes to zero bytes, and the method
                // still returns true after writing nothing.
                byte[] bitmapData = Base64.decode(data, Base64.DEFAULT);
                outputStream.write(bitmapData);
                outputStream.flush();
                return true;
            }
        } catch (Throwable t) {
            LogUtils.error("ImageTransferPipe", "[transferBase64] Throwable=" + t);
            ParseResultDispatcher.dispatchErrorMessage(651, StringUtils.stackTraceToString(t));
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
        LogUtils.debug("ImageTransferPipe", "[transferBase64], cost time is "
                + (SystemClock.uptimeMillis() - startTime));
        return false;
    }

    public static boolean transferBitmap(Context context, Bitmap bitmap) {
        return transferBitmapTo(context, bitmap, pushBitmapUri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean transferBitmapTo(Context context, Bitmap bitmap, Uri uri) {
        LogUtils.debug("ImageTransferPipe", "[transferBitmap], bitmap is " + bitmap);
        // A null bitmap returns false at once, without the error report or cost log.
        if (bitmap == null) {
            return false;
        }
        long startTime = SystemClock.uptimeMillis();
        boolean result = false;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        OutputStream outputStream = null;
        try {
            // Compresses the whole image into memory at JPEG quality 100 before touching the
            // provider; 1024 is only the starting buffer size, and the buffer grows as needed.
            bos = new ByteArrayOutputStream(1024);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                bis = new ByteArrayInputStream(bos.toByteArray());
                long copyData = 0;
                byte[] temp = new byte[4096];
                int size;
                // Copies in 4096-byte chunks; for example, a 10000-byte JPEG goes out as 4096,
                // 4096 and 1808 bytes.
                while ((size = bis.read(temp, 0, 4096)) > 0) {
                    outputStream.write(temp, 0, size);
                    copyData += size;
                }
                outputStream.flush();
                // When zero bytes are copied, such as from an empty compression result, result
                // stays false even though the stream was opened.
                if (copyData > 0) {
                    result = true;
                }
                return result;
            }
        } catch (Throwable t) {
            LogUtils.error("ImageTransferPipe", "[transferBitmap]", t);
            ParseResultDispatcher.dispatchErrorMessage(651, StringUtils.stackTraceToString(t));
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(bos);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // Unlike the other variants, this cost log sits in finally and so runs on success too.
            LogUtils.debug("ImageTransferPipe", "[transferBitmap], cost time is "
                    + (SystemClock.uptimeMillis() - startTime));
        }
        return false;
    }

    public static boolean transferContentUri(Context context, Uri contentUri) {
        return transferContentUriTo(context, contentUri, pushBitmapUri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean transferContentUriTo(Context context, Uri contentUri, Uri uri) {
        LogUtils.debug("ImageTransferPipe", "[transferContentUri], contentUri is " + contentUri);
        long startTime = SystemClock.uptimeMillis();
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        try {
            // Opens the source read-only; a null descriptor returns false directly and skips the
            // cost log.
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(contentUri, "r");
            if (parcelFileDescriptor != null) {
                long copyData = 0;
                inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                outputStream = context.getContentResolver().openOutputStream(uri);
                // A null target stream falls through to the cost log and false, with the
                // descriptor still closed in finally.
                if (outputStream != null) {
                    byte[] temp = new byte[1024];
                    int size;
                    while ((size = inputStream.read(temp, 0, 1024)) > 0) {
                        outputStream.write(temp, 0, size);
                        copyData += size;
                    }
                    outputStream.flush();
                    if (copyData > 0) {
                        result = true;
                    }
                    return result;
                }
            } else {
                return false;
            }
        } catch (Throwable t) {
            ParseResultDispatcher.dispatchErrorMessage(651, StringUtils.stackTraceToString(t));
            LogUtils.warn("ImageTransferPipe", "[transferContentUri] Throwable" + t);
        } finally {
            IoUtils.closeQuietly(parcelFileDescriptor);
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
        LogUtils.debug("ImageTransferPipe", "[transferContentUri], cost time is "
                + (SystemClock.uptimeMillis() - startTime));
        return false;
    }

    public static boolean transferFile(Context context, String filePath) {
        return transferFileTo(context, filePath, pushBitmapUri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean transferFileTo(Context context, String filePath, Uri uri) {
        LogUtils.debug("ImageTransferPipe", "[transferFile], filePath is " + filePath);
        long startTime = SystemClock.uptimeMillis();
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        try {
            // A missing or unreadable path throws FileNotFoundException here, before the provider
            // stream is opened, and ends in the 651 report and false.
            inputStream = new FileInputStream(new File(filePath));
            outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                long copyData = 0;
                byte[] temp = new byte[1024];
                int size;
                while ((size = inputStream.read(temp, 0, 1024)) > 0) {
                    outputStream.write(temp, 0, size);
                    copyData += size;
                }
                outputStream.flush();
                if (copyData > 0) {
                    result = true;
                }
                return result;
            }
        } catch (Throwable t) {
            ParseResultDispatcher.dispatchErrorMessage(651, StringUtils.stackTraceToString(t));
            LogUtils.warn("ImageTransferPipe", "[transferFile]:" + t);
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
        LogUtils.debug("ImageTransferPipe", "[transferFile], cost time is "
                + (SystemClock.uptimeMillis() - startTime));
        return false;
    }

    /**
     * Takes the same JPEG path as transferBitmap, including recycling the bitmap, but sends to the
     * screenshot URI.
     */
    public static boolean transferScreenShot(Context context, Bitmap bitmap) {
        return transferBitmapTo(context, bitmap, pushScreenShotUri);
    }
}
