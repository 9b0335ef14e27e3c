package com.application.vfeed.section.messenger.messenger;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.application.vfeed.R;
import com.application.vfeed.utils.PxToDp;
import com.makeramen.roundedimageview.RoundedImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Waveform bars of voice messages. voiceViews turns each voice attachment's waveform into 68 bar
 * heights (GlobalMessageModel.voiceSizes, one list per attachment index, empty for other
 * attachments); set and setVoiceRec draw the bars into a voice layout.
 */
public class VoiceLayouts {
    private static final int BARS = 68;
    private static final int MAX_HEIGHT_DP = 20;

    public interface OnResult {
        void result(ArrayList<GlobalMessageModel> messageModels);
    }

    /**
     * Counts the bar heights off the main thread and returns the same list on the main thread, or
     * null if a waveform could not be read.
     */
    public void voiceViews(ArrayList<GlobalMessageModel> messageModels, OnResult onResult) {
        Observable.fromCallable(() -> {
            for (GlobalMessageModel model : messageModels) {
                ArrayList<ArrayList<Integer>> voiceSizes = new ArrayList<>();
                if (model.getAttachmentModels() != null) {
                    for (AttachmentModel attachment : model.getAttachmentModels()) {
                        if (attachment.getDocType() == 5 && attachment.getWaveform() != null)
                            voiceSizes.add(sizes(new JSONArray(attachment.getWaveform())));
                        else
                            voiceSizes.add(new ArrayList<>());
                    }
                }
                model.setVoiceSizes(voiceSizes);
            }
            return messageModels;
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult::result, throwable -> {
                    throwable.printStackTrace();
                    onResult.result(null);
                });
    }

    /**
     * Draws the bars of attachment number position of the message into the voice item v and adds
     * them to views, in order, for the playback colouring.
     */
    public void set(GlobalMessageModel model, int position, View v, ArrayList<RoundedImageView> views) {
        if (model.getVoiceSizes() == null || position >= model.getVoiceSizes().size()) return;
        LinearLayout barsLayout = barsLayout(v);
        for (int size : model.getVoiceSizes().get(position)) {
            views.add(addBar(barsLayout, size, R.color.colorAccent));
        }
    }

    /**
     * Draws the bars of a just recorded message (waveform from docs.save) into v.
     */
    public ArrayList<RoundedImageView> setVoiceRec(View v, ArrayList<RoundedImageView> views, JSONArray wave) throws JSONException {
        LinearLayout barsLayout = barsLayout(v);
        for (int size : sizes(wave)) {
            views.add(addBar(barsLayout, size, R.color.vk_white));
        }
        return views;
    }

    /**
     * Resamples the waveform to 68 values scaled to 0..20 dp against its own peak.
     */
    private ArrayList<Integer> sizes(JSONArray wave) throws JSONException {
        ArrayList<Integer> sizes = new ArrayList<>(BARS);
        if (wave.length() == 0) return sizes;
        int max = 1;
        for (int i = 0; i < wave.length(); i++) {
            max = Math.max(max, wave.getInt(i));
        }
        for (int i = 0; i < BARS; i++) {
            sizes.add(wave.getInt(i * wave.length() / BARS) * MAX_HEIGHT_DP / max);
        }
        return sizes;
    }

    /**
     * The bars go into the item's horizontal row @id/voice_views (item_message_voice, _rec).
     */
    private LinearLayout barsLayout(View v) {
        return v.findViewById(R.id.voice_views);
    }

    private RoundedImageView addBar(LinearLayout barsLayout, int size, int color) {
        Context context = barsLayout.getContext();
        int width = new PxToDp().dpToPx(context, 2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, new PxToDp().dpToPx(context, size + 2));
        params.setMargins(0, 0, width / 2, 0);
        RoundedImageView bar = new RoundedImageView(context);
        bar.setLayoutParams(params);
        bar.setImageResource(color);
        bar.setAdjustViewBounds(true);
        bar.setScaleType(ImageView.ScaleType.CENTER);
        bar.setCornerRadius((float) 10.0);
        barsLayout.addView(bar);
        return bar;
    }
}
