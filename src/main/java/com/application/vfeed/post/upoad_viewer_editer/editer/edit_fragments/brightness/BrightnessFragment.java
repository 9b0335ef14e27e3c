/*
 * Brightness tool: progress 0..200 becomes an offset of progress - 100, added to red, green and
 * blue while alpha stays unchanged. The colour filter clamps results to 0..255. For example,
 * progress 150 gives +50, turning the pixel (100, 200, 240) into (150, 250, 255).
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.brightness;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * Adds -100..100 to every colour channel; the bar starts in the middle (no change).
 */
public class BrightnessFragment extends BaseEditFragment {

    @Override
    protected int getMax() {
        return 200;
    }

    @Override
    protected int getStart() {
        return 100;
    }

    @Override
    protected String getLabel(int progress) {
        return "Яркость: " + (progress - 100);
    }

    @Override
    protected Bitmap apply(Bitmap source, int progress) {
        float offset = progress - 100;
        return applyColorMatrix(source, new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnBrightnessListener) getTargetFragment()).onBrightnessPhotoCompleted(filePath);
    }
}
