/*
 * Each decode first reads only the image bounds, picks a power-of-two sample size from them, then
 * decodes again at that reduced size. This avoids loading a large image at full size.
 */
package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes bitmaps sampled down to fit a requested size.
 */
public class BitmapsHelper {

    public static Bitmap decodeBitmapFromFile(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // For a 4000x3000 image with 1000x700 requested, sizes 2 and 4 keep both sides large
        // enough, but 8 gives 500x375, so 4 is used and the decode is 1000x750.
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static Bitmap decodeBitmapFromResources(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** The largest power of two that keeps both sides at least as big as asked. */
    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        // Stays 1 when the image is already smaller than requested on either side.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
