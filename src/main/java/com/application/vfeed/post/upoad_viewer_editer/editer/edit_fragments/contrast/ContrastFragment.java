/*
 * Contrast tool: scale = progress / 100 and offset = 128 * (1 - scale), so each channel c becomes
 * c * scale + offset and 128 stays fixed. At progress 150, scale is 1.5 and offset is -64, so 200
 * becomes 236 and 50 becomes 11. At progress 0 every channel becomes 128.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.contrast;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * Scales the colours around the middle grey by 0..2; the bar starts at 1 (no change).
 */
public class ContrastFragment extends BaseEditFragment {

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
        return "Контраст: " + (progress - 100);
    }

    @Override
    protected Bitmap apply(Bitmap source, int progress) {
        float scale = progress / 100f;
        float offset = 128 * (1 - scale);
        return applyColorMatrix(source, new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnContrastListener) getTargetFragment()).onContrastPhotoCompleted(filePath);
    }
}
