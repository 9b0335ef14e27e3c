/*
 * Main screen of the photo editor, chaining edits through temporary files. The list offers one
 * cell per EditType; tapping one opens that tool over this fragment with currentPath as input and
 * this fragment as target. When the tool applies, it calls the matching listener method, and all
 * six funnel into onEdited, which advances currentPath and redisplays it. Each tool therefore
 * starts from the previous tool's output. originalPath never changes and is only written by save,
 * which copies the latest file over it and finishes the activity.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.BaseEditFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.brightness.BrightnessFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.brightness.OnBrightnessListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.contrast.ContrastFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.contrast.OnContrastListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.crop.CropFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.crop.OnCropListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.fillter.FilterFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.fillter.OnFilterListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.rotate.OnRotateListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.rotate.RotateFragment;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.saturation.OnSaturationListener;
import com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.saturation.SaturationFragment;
import com.application.vfeed.post.upoad_viewer_editer.viewer.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the photo, the list of edit types and the save button. Each edit type opens its tool
 * fragment on the current image; the tool writes its result to a new file and reports the path
 * here, which becomes the current image. Save copies the current image over the original path.
 */
public class EditPhotoFragment extends Fragment implements OnCropListener, OnFilterListener,
        OnRotateListener, OnSaturationListener, OnBrightnessListener, OnContrastListener {

    @BindView(R.id.ivPhotoView)
    ImageView ivPhotoView;
    @BindView(R.id.ivLoadingEdit)
    View ivLoading;
    @BindView(R.id.listEdit)
    RecyclerView listEdit;
    @BindView(R.id.ivCheck)
    View saveButton;

    private Unbinder unbinder;
    /**
     * Destination of save and the path returned to the caller.
     */
    private String originalPath;
    /**
     * The newest edited file, or the original before any edit has been applied.
     */
    private String currentPath;

    public static EditPhotoFragment newInstance(String path) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_photo, container, false);
        unbinder = ButterKnife.bind(this, v);
        originalPath = getArguments().getString("path");
        // Set only the first time, so a view rebuilt while this fragment instance lives keeps the
        // latest edit rather than the original.
        if (currentPath == null) {
            currentPath = originalPath;
        }

        listEdit.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        listEdit.setAdapter(new EditTypeAdapter());
        saveButton.setOnClickListener(view -> save());
        showPhoto(currentPath);
        return v;
    }

    private void showPhoto(String path) {
        ivLoading.setVisibility(View.VISIBLE);
        // Decoding and scaling run on an IO thread; the bitmap is delivered on the main thread.
        Observable.fromCallable(() -> Utils.scaleDown(Utils.getBitmapSdcard(path)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // ButterKnife's unbind nulls the bound views, so a decode that finishes after
                    // onDestroyView must not touch them.
                    if (ivPhotoView != null) {
                        ivPhotoView.setImageBitmap(bitmap);
                        ivLoading.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    if (ivLoading != null) {
                        ivLoading.setVisibility(View.GONE);
                    }
                });
    }

    private void openEditor(EditType editType) {
        BaseEditFragment fragment;
        // Any type not matched above, including the contrast one, falls through to the contrast
        // tool.
        switch (editType) {
            case Обрезать:
                fragment = new CropFragment();
                break;
            case Фильтр:
                fragment = new FilterFragment();
                break;
            case Повернуть:
                fragment = new RotateFragment();
                break;
            case Насыщение:
                fragment = new SaturationFragment();
                break;
            case Яркость:
                fragment = new BrightnessFragment();
                break;
            default:
                fragment = new ContrastFragment();
                break;
        }
        Bundle bundle = new Bundle();
        // Passing currentPath rather than originalPath is what makes edits stack.
        bundle.putString("path", currentPath);
        fragment.setArguments(bundle);
        // The tools reach this fragment's listener methods through getTargetFragment; the request
        // code is not read by them.
        fragment.setTargetFragment(this, 0);
        // The tool is added over this fragment in the same container with a back-stack entry, so
        // its cancel and apply pop it and this screen shows again.
        getFragmentManager().beginTransaction()
                .add(R.id.edit_photo_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void onEdited(String filePath) {
        currentPath = filePath;
        showPhoto(filePath);
    }

    /**
     * Writes the current image over the original file and closes the editor with RESULT_OK.
     * Without edits the editor just closes.
     */
    private void save() {
        // Equal paths mean no edit was applied, so nothing is copied.
        if (!currentPath.equals(originalPath)) {
            // FileOutputStream truncates the original before the copy; try-with-resources closes
            // both streams even on failure.
            try (InputStream in = new FileInputStream(currentPath);
                 OutputStream out = new FileOutputStream(originalPath)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of file, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Reached only after a complete copy; just the last edited file is removed.
                new File(currentPath).delete();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "Не удалось сохранить фото", Toast.LENGTH_SHORT).show();
                // Returning keeps the editor open with currentPath unchanged, so save can be tried
                // again.
                return;
            }
        }
        // Returns the same path the editor was started with, now holding the edited image.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("path", originalPath));
        getActivity().finish();
    }

    @Override
    public void onCropPhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onFilterPhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onRotatePhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onSaturationPhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onBrightnessPhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onContrastPhotoCompleted(String filePath) {
        onEdited(filePath);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unbind is why the asynchronous callbacks in showPhoto check the views for null.
        unbinder.unbind();
    }

    /**
     * One cell per EditType: its icon and its name.
     */
    private class EditTypeAdapter extends RecyclerView.Adapter<EditTypeAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_type, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Positions map to enum ordinals, so the list order is the declaration order of
            // EditType.
            EditType editType = EditType.values()[position];
            holder.icon.setImageResource(editType.iconRes);
            // The cell label is the enum constant's own name.
            holder.name.setText(editType.name());
            holder.itemView.setOnClickListener(v -> openEditor(editType));
        }

        @Override
        public int getItemCount() {
            return EditType.values().length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;

            ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.text);
            }
        }
    }
}
