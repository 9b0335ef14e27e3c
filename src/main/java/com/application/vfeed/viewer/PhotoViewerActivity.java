/*
 * Pages through the web photos listed in the "urls" extra, one page per URL. Each page is a new
 * ImageView that Picasso fills when the pager asks for it. The title "N из M" and the description
 * under the photo are set once for the start position and then again on every page change. "desc"
 * is optional and matched to pages by index.
 */
package com.application.vfeed.viewer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages through web photos (extras "urls", "desc", "position"); the title shows "N из M" and the
 * photo's description is shown under it.
 */
public class PhotoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_photo_activity);
        // Whether there is an action bar depends on the theme. The up arrow it shows is handled in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "urls" is required: getCount and the title use its size directly.
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
        ArrayList<String> desc = getIntent().getStringArrayListExtra("desc");
        TextView descView = findViewById(R.id.viewer_photo_desc);
        ViewPager viewPager = findViewById(R.id.viewer_photo_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The pager asks for pages only near the current one and drops the rest through
                // destroyItem, so images load as the user swipes.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(container.getContext()).load(urls.get(position)).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so identity is enough
                // to match a view to its key.
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle((position + 1) + " из " + urls.size());
                // A missing or shorter desc list gives an empty text: with 3 URLs and 2
                // descriptions, page index 2 shows "".
                descView.setText(desc != null && position < desc.size() ? desc.get(position) : "");
            }
        });
        // The listener may not fire for a start position the pager is already on, such as 0. So
        // the title and description are also set directly below; for position 2 of 5 the title is
        // "3 из 5".
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        setTitle((position + 1) + " из " + urls.size());
        descView.setText(desc != null && position < desc.size() ? desc.get(position) : "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this screen and returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
