/*
 * Rotate tool: progress 0..3 is a number of quarter turns, shown as degrees. The matrix form of
 * createBitmap sizes the result to the rotated bounds, so at 90 or 270 degrees a 1280x960 image
 * becomes 960x1280. Filtering is enabled for smoother pixels, and progress 0 returns the source as
 * is.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.rotate;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * Rotates clockwise by 0, 90, 180 or 270 degrees.
 */
public class RotateFragment extends BaseEditFragment {

    @Override
    protected int getMax() {
        return 3;
    }

    @Override
    protected int getStart() {
        return 0;
    }

    @Override
    protected String getLabel(int progress) {
        return progress * 90 + "°";
    }

    @Override
    protected Bitmap apply(Bitmap source, int progress) {
        if (progress == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(progress * 90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnRotateListener) getTargetFragment()).onRotatePhotoCompleted(filePath);
    }
}
