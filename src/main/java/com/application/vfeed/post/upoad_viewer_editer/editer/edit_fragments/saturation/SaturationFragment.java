/*
 * Saturation tool: progress / 100 goes to setSaturation, so 0 gives grey, 100 gives 1.0 and leaves
 * the image unchanged, and 200 doubles it. The label subtracts 100 and therefore reads -100..100.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.saturation;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * Saturation from 0 (grey) to 2; the bar starts at 1 (no change).
 */
public class SaturationFragment extends BaseEditFragment {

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
        return "Насыщение: " + (progress - 100);
    }

    @Override
    protected Bitmap apply(Bitmap source, int progress) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(progress / 100f);
        return applyColorMatrix(source, colorMatrix);
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnSaturationListener) getTargetFragment()).onSaturationPhotoCompleted(filePath);
    }
}
