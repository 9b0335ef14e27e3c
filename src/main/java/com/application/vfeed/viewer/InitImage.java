package com.application.vfeed.viewer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows a message photo in its image view and opens PhotoViewerActivity on tap. The lists are read
 * at tap time, so photos the caller adds to them later are in the viewer too. (The upload viewer,
 * ViewPagerActivity, decodes local files only, so web photos go to this viewer.)
 */
public class InitImage {

    public void initImage(ImageView imageView, ArrayList<String> urls, int position, ArrayList<String> desc,
                          ArrayList<String> owners, ArrayList<String> ids, ArrayList<String> albums) {
        Picasso.with(imageView.getContext()).load(urls.get(position)).into(imageView);
        imageView.setOnClickListener(v -> open(v.getContext(), urls, desc, position));
    }

    /**
     * A document with an image preview: the preview goes into imageView, and a tap on the row
     * opens it in the viewer with the document's title.
     */
    public void initImageDoc(View v, ImageView imageView, ArrayList<String> urls, int position, String title,
                             boolean isOwner, String ownerId, String id) {
        Picasso.with(imageView.getContext()).load(urls.get(position)).into(imageView);
        ArrayList<String> desc = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            desc.add(title);
        }
        v.setOnClickListener(view -> open(view.getContext(), urls, desc, position));
    }

    private void open(Context context, ArrayList<String> urls, ArrayList<String> desc, int position) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putStringArrayListExtra("urls", new ArrayList<>(urls));
        intent.putStringArrayListExtra("desc", new ArrayList<>(desc));
        intent.putExtra("position", position);
        context.startActivity(intent);
    }
}
