/*
 * Heuristics that judge whether a Bitmap carries real content: near-solid colour across sampled
 * pixels, mostly translucent pixels, or only black and transparent pixels along the two diagonals.
 * The solid-colour checks share colorDistance, the largest per-channel RGB difference, with a
 * threshold of 10. isSolidColorBitmap, isMostlyTransparent, isPurePixelBitmap and
 * isBlackOrTransparentImage return true for null. Ownership differs: the first two recycle only on
 * request, isBlackOrTransparentImage always recycles its input, isFakeBitmapAndRecycle recycles
 * only when the image is judged pure, and isPurePixelBitmap recycles only the copies it makes.
 */
package com.vivo.contentcatcher.capture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;

public class FakeImageUtils
{

    private static final String TAG = "FakeImageUtils";

    /**
     * 判断是否为纯色图片
     *
     * @param bitmap  目标图片
     * @param recycle 判断后是否回收图片
     * @return true为纯色图片
     */
    public static boolean isSolidColorBitmap(Bitmap bitmap, boolean recycle)
    {
        if (bitmap == null)
        {
            return true;
        }
        try
        {
            // Only every second row and column is sampled. Each sample after the first is compared
            // with the previous sample, not with one reference colour, so the threshold applies
            // between neighbouring samples.
            int lastColor = -1;
            // A bitmap with zero height or width takes no samples and is reported as solid. The
            // first sample of a row is compared with the last sample of the row before; for a 4x4
            // bitmap the samples are (0,0), (2,0), (0,2), (2,2), giving three comparisons.
            int height = bitmap.getHeight();
            int width;
            // 隔行隔列取像素点，减少计算时间
            for (int h = 0; h < height; h += 2)
            {
                width = bitmap.getWidth();
                for (int w = 0; w < width; w += 2)
                {
                    int color = bitmap.getPixel(w, h);
                    // The first sample has no predecessor, so the initial lastColor of -1 never
                    // takes part in a comparison.
                    if (h != 0 || w != 0)
                    {
                        if (colorDistance(color, lastColor) >= 10)
                        { // 判断颜色距离，如果大于或等于一个阈值（这里取10），则判断为非纯色图片
                            return false;
                        }
                    }
                    lastColor = color;
                }
            }
        }
        finally
        {
            // Runs on the early false return as well as the true one, so with recycle set the
            // caller must not use the bitmap afterwards.
            if (recycle)
            {
                recycleBitmap(bitmap);
            }
        }
        return true;
    }

    /**
     * 计算颜色距离，取RGB各分量差值的最大值
     */
    public static int colorDistance(int color1, int color2)
    {
        // 解析颜色值
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        // 计算每个分量的差值
        int rDiff = Math.abs(r1 - r2);
        int gDiff = Math.abs(g1 - g2);
        int bDiff = Math.abs(b1 - b2);

        // 找到最大的差值
        // Alpha is ignored, so 0x00102030 and 0xFF102030 have distance 0. Example: 0xFF102030
        // against 0xFF182A30 gives differences of 8, 10 and 0, so the result is 10.
        return Math.max(Math.max(rDiff, gDiff), bDiff);
    }

    /**
     * 判断是否大面积透明图片
     *
     * @param bitmap 目标图片
     * @return true为透明图片
     */
    public static boolean isMostlyTransparent(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return true;
        }

        try {
            int totalPixels = bitmap.getHeight() * bitmap.getWidth(); // 获取图片的总像素数

            // Integer counting lets the 75 percent test avoid division: for 100 pixels, 76
            // transparent gives 304 > 300 (true) and 75 gives 300 > 300 (false); an empty bitmap
            // gives 0 > 0, false.
            int transparentPixels = 0; // 用于记录透明像素的数量

            // 遍历图片的每个像素
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Unlike the colour checks, every pixel is read, so the cost grows with the full
                // pixel count.
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixelColor = bitmap.getPixel(x, y);
                    int alpha = Color.alpha(pixelColor); // 获取透明通道值
                    // A pixel counts as transparent when alpha/255 is below 0.7, which means alpha
                    // 178 or less: 178 gives about 0.698, 179 about 0.702.
                    if ((alpha * 1.0 / 255) < 0.7) { // 当透明通道值小于0.7则判定为透明像素
                        transparentPixels++;
                    }
                }
            }

            // 判断透明像素占比是否大于75%
            return transparentPixels * 4 > totalPixels * 3;
        } finally {
            if (recycle) {
                recycleBitmap(bitmap);
            }
        }

    }

    /**
     * 判断是否是纯色假图片，是则回收图片
     */
    public static boolean isFakeBitmapAndRecycle(Bitmap bitmap)
    {
        // BitmapCheckTask decides pureness; when it answers false the bitmap is left untouched and
        // stays with the caller.
        if (new BitmapCheckTask(bitmap).isPureImage())
        {
            LogUtils.debug(TAG, "[isFakeBitmapAndRecycle] isPureImage true");
            FakeImageUtils.recycleBitmap(bitmap);
            return true;
        }

        return false;
    }

    public static void recycleBitmap(Bitmap bitmap)
    {
        // The guards make a null or already recycled bitmap a no-op, so passing the same bitmap
        // here twice recycles it once.
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /**
     * 判断是否纯色图片。 图片缩小一半后各边缩进5%，判断内部的像素点颜色是否近似固定值，如果符合，则判定纯色图片
     *
     * @param src 待判断的图片
     * @return true为纯色图片
     */
    public static boolean isPurePixelBitmap(Bitmap src)
    {
        if (src == null)
        {
            return true;
        }
        Bitmap scaleBmp = ThumbnailUtils.extractThumbnail(src, src.getWidth() / 2, src.getHeight() / 2);

        int height = scaleBmp.getHeight();
        int width = scaleBmp.getWidth();
        LogUtils.debug(TAG, "[isPurePixelBitmap] scaleBmp w=" + width + ",h=" + height);
        // Halving then trimming a 5% margin on each side: a 200x100 source becomes a 100x50
        // thumbnail, and the crop starts at (5, 2) with size 90x45 after int truncation.
        Bitmap cropBmp = Bitmap.createBitmap(scaleBmp, (int) (width * 0.05F), (int) (height * 0.05F), (int) (width * 0.9F), (int) (height * 0.9F));
        LogUtils.debug(TAG, "[isPurePixelBitmap] cropBmp w=" + cropBmp.getWidth() + ",h=" + cropBmp.getHeight());
        try
        {
            // Same neighbour-sampling rule as isSolidColorBitmap, applied to the cropped copy.
            int lastColor = -1;

            int cropHeight = cropBmp.getHeight();
            for (int h = 0; h < cropHeight; h += 2)
            {
                int cropWidth = cropBmp.getWidth();
                for (int w = 0; w < cropWidth; w += 2)
                {
                    int color = cropBmp.getPixel(w, h);
                    if (h != 0 || w != 0)
                    {
                        if (colorDistance(color, lastColor) >= 10)
                        { // 判断颜色距离，如果大于或等于一个阈值（这里取10），则判断为非纯色图片
                            return false;
                        }
                    }
                    lastColor = color;
                }
            }
        }
        finally
        {
            // Only the two derived bitmaps are recycled; src stays with the caller.
            recycleBitmap(cropBmp);
            recycleBitmap(scaleBmp);
        }
        return true;
    }

    /**
     * 图片是否是黑色或者是透明的
     *
     * @param bitmap 目标图片
     * @return true为黑色或透明图片
     */
    public static boolean isBlackOrTransparentImage(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return true;
        }

        try
        {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            LogUtils.debug(TAG, "[isBlackOrTransparentImage] width:" + width + ",height:" + height);
            // Walks x from 1 to width-2 and samples both diagonals at that column: y follows
            // top-left to bottom-right, y2 follows top-right to bottom-left. For a 100x50 bitmap,
            // x=10 samples (10,5) and (10,45). A bitmap two pixels wide or less has no columns to
            // test and counts as black or transparent.
            for (int x = 1; x < width - 1; x++)
            {
                int y = x * height / width;
                int j = width - x;
                int y2 = j * height / width;
                // 两条对角线上的像素点
                int color1 = bitmap.getPixel(x, y);
                int color2 = bitmap.getPixel(x, y2);
                // Only exact values match: fully transparent black (0) or opaque black, on both
                // diagonals. A transparent pixel with other RGB bits counts as content.
                if ((color1 == Color.TRANSPARENT || color1 == Color.BLACK) && (color2 == Color.TRANSPARENT || color2 == Color.BLACK))
                {
                    continue;
                }
                else
                {
                    return false;
                }

            }

            return true;
        }
        catch (Throwable t)
        {
            // An exception while sampling is logged and control falls through to return true, so
            // an error counts as a black or transparent image.
            LogUtils.error(TAG, "[isBlackOrTransparentImage] error:" + t);
        }
        finally
        {
            // Recycles on every path, so callers hand the bitmap over for good.
            recycleBitmap(bitmap);
        }

        return true;
    }

}
