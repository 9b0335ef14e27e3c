package com.application.vfeed.post.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.application.vfeed.post.upoad_viewer_editer.viewer.Utils;
import com.application.vfeed.utils.DisplayMetrics;

import java.io.InputStream;

/**
 * Turns an attachment's url (a file path, a file:// or a content:// URI) into a bitmap ready for
 * upload, at most Utils.MAX_SIDE on its longest side. Returns null when nothing can be decoded.
 */
public class DecodeURI {

    public Bitmap decode(String url) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap;
        if (url.startsWith("content://")) {
            try (InputStream in = DisplayMetrics.getContext().getContentResolver().openInputStream(Uri.parse(url))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            bitmap = Utils.getBitmapSdcard(url.replace("file://", ""));
        }
        return bitmap == null ? null : Utils.scaleDown(bitmap);
    }
}
