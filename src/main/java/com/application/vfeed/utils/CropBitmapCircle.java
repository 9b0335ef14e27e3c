/*
 * Fetches a bitmap from a URL on an io thread, crops it to a centred square inside a circle and
 * passes the result to the CroppedBitmap callback on the main thread. Load errors are only
 * printed, and the callback is then not called.
 */
package com.application.vfeed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an avatar and cuts it into a circle, e.g. for a notification's large icon.
 */
public class CropBitmapCircle {

    public void getCroppedBitmap(String url, CroppedBitmap callback) {
        Single.fromCallable(() -> {
            InputStream in = new URL(url).openStream();
            // decodeStream returns null for undecodable data, which makes the crop throw and ends
            // in the error handler.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return getCroppedBitmap(bitmap);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onCropped, Throwable::printStackTrace);
    }

    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the photo only where the circle was drawn, leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square on the longer side, e.g. 300x200 gives size 200, left 50, top 0.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public interface CroppedBitmap {
        void onCropped(Bitmap bitmap);
    }
}
