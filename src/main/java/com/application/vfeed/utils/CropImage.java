package com.application.vfeed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image and crops it for the drawer header. The bounds are percentages of the image,
 * as in VK's crop_photo.crop (x, y, x2, y2). A right or bottom bound of 0 means: full width, and a
 * 16:9 strip starting at y.
 */
public class CropImage {

    private static final float HEADER_RATIO = 9f / 16f;

    public CropImage(String url, float x, float y, float x2, float y2, _getBitmap callback) {
        if (url == null) {
            return;
        }
        Single.fromCallable(() -> {
            InputStream in = new URL(url).openStream();
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();
            return crop(source, x, y, x2, y2);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::getBitmap, Throwable::printStackTrace);
    }

    private Bitmap crop(Bitmap source, float x, float y, float x2, float y2) {
        int width = source.getWidth();
        int height = source.getHeight();
        int left = (int) (width * x / 100);
        int right = x2 > 0 ? (int) (width * x2 / 100) : width;
        int cropWidth = Math.max(1, Math.min(right, width) - left);
        int cropHeight = y2 > 0 ? (int) (height * (y2 - y) / 100) : (int) (cropWidth * HEADER_RATIO);
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        int top = Math.max(0, Math.min((int) (height * y / 100), height - cropHeight));
        return Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
    }

    public interface _getBitmap {
        void getBitmap(Bitmap bitmap);
    }
}
