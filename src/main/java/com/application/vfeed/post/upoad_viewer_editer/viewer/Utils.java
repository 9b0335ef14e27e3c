package com.application.vfeed.post.upoad_viewer_editer.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the upload viewer and editor.
 */
public class Utils {

    /**
     * Longest side, in pixels, of the bitmaps the viewer and editor work with.
     */
    public static final int MAX_SIDE = 1280;

    /**
     * Decodes an image file from storage, subsampled by powers of two while a side stays at least
     * MAX_SIDE (a 4000x3000 photo is read at 2000x1500). Returns null when the file cannot be
     * decoded.
     */
    public static Bitmap getBitmapSdcard(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap so its longest side is at most MAX_SIDE, keeping the aspect ratio. A bitmap
     * that already fits is returned as is.
     */
    public static Bitmap scaleDown(Bitmap bitmap) {
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= MAX_SIDE) {
            return bitmap;
        }
        float ratio = (float) MAX_SIDE / max;
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
