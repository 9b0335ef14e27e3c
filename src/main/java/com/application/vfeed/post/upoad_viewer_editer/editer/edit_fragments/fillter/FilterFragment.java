/*
 * Filter tool: progress 0..3 selects a colour matrix applied to the whole bitmap. Black and white
 * removes saturation. Sepia first removes saturation, then scales red by 1, green by 0.95 and blue
 * by 0.82, so grey 200 becomes (200, 190, 164). Negative maps each channel c to 255 - c, so 200
 * becomes 55, and keeps alpha.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.fillter;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * The bar steps through the filters: original, black and white, sepia, negative.
 */
public class FilterFragment extends BaseEditFragment {

    private static final String[] NAMES = {"Оригинал", "Ч/Б", "Сепия", "Негатив"};

    @Override
    protected int getMax() {
        return NAMES.length - 1;
    }

    @Override
    protected int getStart() {
        return 0;
    }

    @Override
    protected String getLabel(int progress) {
        return NAMES[progress];
    }

    @Override
    protected Bitmap apply(Bitmap source, int progress) {
        ColorMatrix colorMatrix = new ColorMatrix();
        switch (progress) {
            case 1:
                colorMatrix.setSaturation(0);
                break;
            case 2:
                colorMatrix.setSaturation(0);
                ColorMatrix tint = new ColorMatrix();
                tint.setScale(1f, 0.95f, 0.82f, 1f);
                // postConcat makes the tint act on the already grey result.
                colorMatrix.postConcat(tint);
                break;
            case 3:
                colorMatrix.set(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
                break;
            default:
                // Progress 0 returns the source itself, with no copy.
                return source;
        }
        return applyColorMatrix(source, colorMatrix);
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnFilterListener) getTargetFragment()).onFilterPhotoCompleted(filePath);
    }
}
