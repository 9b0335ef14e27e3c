package com.application.vfeed.post;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.post.adapters.ImageRecyclerAdapter;
import com.application.vfeed.post.upoad_viewer_editer.viewer.IntentAttachmentsModel;
import com.application.vfeed.post.upoad_viewer_editer.viewer.ViewPagerActivity;
import com.application.vfeed.post.util.Load;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Bottom sheet of the composer: a grid of the newest gallery photos to check, a location button
 * and an action button. The caller gets the checked photos with type 0, the checked photos with
 * type 1 when location was asked for, or null when nothing was checked (send the text by voice).
 * Tapping a photo opens ViewPagerActivity with the whole list; its result (code 222) goes to the
 * host activity.
 */
public class AttachmentDialogFragment extends BottomSheetDialogFragment {

    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_LOCATION = 1;
    private static final int MAX_PHOTOS = 300;

    public interface ResultListener {
        void onResult(ArrayList<AttachmentModel> models, int type);
    }

    private ResultListener resultListener;
    private ArrayList<AttachmentModel> data;
    private ArrayList<AttachmentModel> checkedModels = new ArrayList<>();
    private ImageRecyclerAdapter adapter;
    private Disposable loadDisposable;

    public void getResult(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Shows these models (with their checked flags) instead of reading the gallery, e.g. the list
     * the viewer returned.
     */
    public void setData(ArrayList<AttachmentModel> models) {
        data = models;
        if (adapter != null && models != null) {
            adapter.setData(models);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.attachment_dialog_fragment, container, false);
        TextView sendButton = v.findViewById(R.id.attach_send);

        RecyclerView recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new ImageRecyclerAdapter(new ArrayList<>());
        adapter.setClickListener(models -> {
            checkedModels = models;
            sendButton.setText(models.size() > 0 ? "Прикрепить (" + models.size() + ")" : "Отправить голосом");
        });
        adapter.setImageClickListener((models, position) -> {
            IntentAttachmentsModel intentAttachmentsModel = new IntentAttachmentsModel();
            intentAttachmentsModel.setAttachmentModels(models);
            Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
            intent.putExtra("upload_viewer_images", intentAttachmentsModel);
            intent.putExtra("id", position);
            getActivity().startActivityForResult(intent, 222);
            getActivity().overridePendingTransition(R.anim.nothing, R.anim.nothing);
            dismiss();
        });
        recyclerView.setAdapter(adapter);

        if (data != null) {
            adapter.setData(data);
        } else {
            sendButton.setText("Отправить голосом");
            loadGallery(models -> adapter.setData(models));
        }

        v.findViewById(R.id.attach_location).setOnClickListener(view -> sendResult(new ArrayList<>(checkedModels), TYPE_LOCATION));
        sendButton.setOnClickListener(view -> sendResult(checkedModels.size() > 0 ? new ArrayList<>(checkedModels) : null, TYPE_PHOTO));
        return v;
    }

    private void sendResult(ArrayList<AttachmentModel> models, int type) {
        dismiss();
        if (resultListener != null) {
            resultListener.onResult(models, type);
        }
    }

    /**
     * Reads the newest photos from MediaStore on the io scheduler, at most MAX_PHOTOS, each as a
     * "photo" model with its file path.
     */
    private void loadGallery(Load load) {
        loadDisposable = Observable.fromCallable(() -> {
            ArrayList<AttachmentModel> models = new ArrayList<>();
            Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext() && models.size() < MAX_PHOTOS) {
                    AttachmentModel model = new AttachmentModel();
                    model.setType("photo");
                    model.setUrl(cursor.getString(0));
                    models.add(model);
                }
                cursor.close();
            }
            return models;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(load::onResult, Throwable::printStackTrace);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        adapter = null;
    }
}
