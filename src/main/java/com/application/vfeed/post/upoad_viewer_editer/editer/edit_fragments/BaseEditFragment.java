/*
 * Template for one edit tool, with subclasses supplying the seek range, start value, label, pixel
 * transform and listener call. onCreateView decodes the image once and shows a first preview.
 * Every seek change re-runs apply on that untouched source, so effects never accumulate while
 * dragging. save applies the chosen amount once more and writes the result as a JPEG, then hands
 * its path to onCompleted.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.post.upoad_viewer_editer.viewer.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One edit tool over the image at the "path" argument: a preview, a seek bar choosing the amount,
 * cancel and apply. Apply writes the edited image to a new file in the cache folder, reports its
 * path to the listener (the target fragment) and closes the tool.
 */
public abstract class BaseEditFragment extends Fragment {

    /**
     * Decoded and scaled once, then passed unchanged to every apply call; implementations must not
     * modify it.
     */
    private Bitmap source;
    private ImageView preview;
    private TextView valueText;
    /**
     * Current seek position, from 0 to getMax.
     */
    private int progress;

    protected abstract int getMax();

    protected abstract int getStart();

    protected abstract String getLabel(int progress);

    /**
     * May return source itself when the amount means no change.
     */
    protected abstract Bitmap apply(Bitmap source, int progress);

    protected abstract void onCompleted(String filePath);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_tool, container, false);
        preview = v.findViewById(R.id.edit_preview);
        valueText = v.findViewById(R.id.edit_value);
        // Scaled down so both the preview and the saved file are at most Utils.MAX_SIDE on their
        // longest side.
        source = Utils.scaleDown(Utils.getBitmapSdcard(getArguments().getString("path")));

        SeekBar seekBar = v.findViewById(R.id.edit_seek);
        seekBar.setMax(getMax());
        progress = getStart();
        // The listener is attached after this, so setting the start value triggers no callback;
        // showPreview is called explicitly instead.
        seekBar.setProgress(progress);
        showPreview();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                progress = p;
                showPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Cancel pops without onCompleted, so the target keeps its previous path.
        v.findViewById(R.id.edit_cancel).setOnClickListener(view -> getFragmentManager().popBackStack());
        v.findViewById(R.id.edit_apply).setOnClickListener(view -> save());
        return v;
    }

    private void showPreview() {
        preview.setImageBitmap(apply(source, progress));
        valueText.setText(getLabel(progress));
    }

    private void save() {
        // A timestamped name gives each apply a new file instead of overwriting the one the target
        // currently shows.
        File file = new File(getContext().getCacheDir(), "edit_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            apply(source, progress).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Не удалось сохранить фото", Toast.LENGTH_SHORT).show();
            return;
        }
        // Notifies before popping, so the target already has the new path when it is shown again.
        onCompleted(file.getAbsolutePath());
        getFragmentManager().popBackStack();
    }

    /**
     * Draws the bitmap through the colour matrix into a new bitmap of the same size.
     */
    protected static Bitmap applyColorMatrix(Bitmap source, ColorMatrix colorMatrix) {
        // Always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
