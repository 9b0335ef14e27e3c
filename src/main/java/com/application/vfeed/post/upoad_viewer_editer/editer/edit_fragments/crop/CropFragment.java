/*
 * Crop tool: apply keeps the largest centred rectangle of the chosen aspect ratio. For a 1280x960
 * photo at 16:9, 1.33 is below 1.78, so the height becomes round(1280 / 1.78) = 720 and the crop
 * starts 120 pixels down. A square photo counts as landscape and uses the ratios as listed.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.crop;

import android.graphics.Bitmap;

import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;

/**
 * Crops the centre of the photo to an aspect ratio: original, 1:1, 4:3 or 16:9 (turned to 3:4
 * and 9:16 for a portrait photo).
 */
public class CropFragment extends BaseEditFragment {

    private static final String[] NAMES = {"Оригинал", "1:1", "4:3", "16:9"};
    /**
     * Indexed by progress alongside NAMES; the 0 entry is never read, because progress 0 returns
     * the source unchanged.
     */
    private static final float[] RATIOS = {0f, 1f, 4f / 3f, 16f / 9f};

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
        if (progress == 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // For a portrait photo the ratio is inverted, so 16:9 becomes 0.5625 and a 960x1280 photo
        // is cut to 720x1280.
        float ratio = height > width ? 1f / RATIOS[progress] : RATIOS[progress];
        int newWidth = width;
        int newHeight = height;
        // A photo wider than the target loses width; otherwise it loses height. Math.max keeps
        // each side at least one pixel.
        if ((float) width / height > ratio) {
            newWidth = Math.max(1, Math.round(height * ratio));
        } else {
            newHeight = Math.max(1, Math.round(width / ratio));
        }
        return Bitmap.createBitmap(source, (width - newWidth) / 2, (height - newHeight) / 2, newWidth, newHeight);
    }

    @Override
    protected void onCompleted(String filePath) {
        ((OnCropListener) getTargetFragment()).onCropPhotoCompleted(filePath);
    }
}
