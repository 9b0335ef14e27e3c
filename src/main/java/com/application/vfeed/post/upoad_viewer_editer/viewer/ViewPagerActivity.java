/*
 * Full-screen photo picker launched with an IntentAttachmentsModel under "upload_viewer_images"
 * and a start page under "id". It builds a PhotoViewPagerAdapter over those attachments. Through
 * the adapter's position and click callbacks it keeps the title, the current page's check mark,
 * the checked count and the done icon in sync. Done returns only the checked attachments, or the
 * current one if none is checked, with "upload" set. Back, cancel and a completed swipe return the
 * whole list with its flags. Every exit sets result code 222 and uses the "nothing" transition.
 */
package com.application.vfeed.post.upoad_viewer_editer.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.post.upoad_viewer_editer.editer.EditPhotoActivity;

import java.util.ArrayList;

import ua.zabelnikov.swipelayout.layout.listener.OnLayoutSwipedListener;

public class ViewPagerActivity extends AppCompatActivity implements OnLayoutSwipedListener {
    private AppCompatActivity appCompatActivity;
    private PhotoViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ArrayList<AttachmentModel> savedModels;
    /**
     * -1 matches no page, so the first position callback always updates the title and the check
     * mark.
     */
    private int actualPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_viewer);

        viewPager = findViewById(R.id.viewPager);
        IntentAttachmentsModel intentAttachmentsModel = (IntentAttachmentsModel) getIntent().getSerializableExtra("upload_viewer_images");

        // Without the extra nothing is built and pagerAdapter stays null, which onResume and
        // onDestroy test for.
        if (intentAttachmentsModel == null) {
            finish();
        } else {

            initPagerAdapter(intentAttachmentsModel.getAttachmentModels());

            appCompatActivity = this;
            viewPager.setAdapter(pagerAdapter);
            // A missing "id" starts on the first page.
            viewPager.setCurrentItem(getIntent().getIntExtra("id", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the pager from the launch Intent on every resume, including the first one after
        // onCreate, and stays on the page shown before it (the "id" page on the first one).
        if (pagerAdapter != null) {

            IntentAttachmentsModel intentAttachmentsModel = (IntentAttachmentsModel) getIntent().getSerializableExtra("upload_viewer_images");
            initPagerAdapter(intentAttachmentsModel.getAttachmentModels());

            appCompatActivity = this;
            int shown = viewPager.getCurrentItem();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(shown);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            // Stops the adapter's pending timer so it does not fire after the activity is gone.
            pagerAdapter.destroy();
        }
    }

    public void initPagerAdapter(ArrayList<AttachmentModel> attachmentModels) {

        // An empty list closes the viewer instead of showing a pager with no pages, leaving
        // pagerAdapter as it was.
        if (attachmentModels.size() == 0) {
            finish();
        } else {

            pagerAdapter = new PhotoViewPagerAdapter(this, attachmentModels);
            pagerAdapter.setOnLayoutSwipedListener(this);
            pagerAdapter.setOnPositionChangeListener(position -> {

                // Skips the repeated calls setPrimaryItem makes for a page already shown.
                if (actualPosition != position) {
                    TextView title = findViewById(R.id.title_text);
                    // One-based counter; e.g. position 2 of 5 attachments shows "3 из 5".
                    title.setText((position + 1) + " из " + attachmentModels.size());
                    actualPosition = position;

                    if (pagerAdapter.getItems().get(position).isChecked()) {
                        findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.check_layout).setVisibility(View.GONE);
                    }
                }
            });

            TextView countTextView = findViewById(R.id.count_grid);
            RelativeLayout countLayout = findViewById(R.id.count_layout_grid);
            pagerAdapter.setClickListener(resultAttachmentModels -> {

                // The index check hides the check mark when the pager's current item lies outside
                // this list.
                if (viewPager.getCurrentItem() < pagerAdapter.getItems().size()) {
                    if (pagerAdapter.getItems().get(viewPager.getCurrentItem()).isChecked()) {
                        findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.check_layout).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.check_layout).setVisibility(View.GONE);
                }

                if (resultAttachmentModels.size() > 0) {
                    // The smaller text size is set only for counts 1 to 8; other counts keep
                    // whatever size is current.
                    if (resultAttachmentModels.size() < 9) {
                        countTextView.setTextSize(12.0f);
                    }
                    countTextView.setText(String.valueOf(resultAttachmentModels.size()));
                    countLayout.setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.photo_viewer_done)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_viewer_done));
                } else {
                    countLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.photo_viewer_done)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_viewer_done_transparent));
                }

                // Re-registered on every report, so the done button always uses the latest checked
                // list.
                findViewById(R.id.photo_viewer_done).setOnClickListener(v -> {
                    // With nothing checked, done returns just the page last reported by the
                    // position callback.
                    if (resultAttachmentModels.size() == 0) {
                        resultAttachmentModels.add(pagerAdapter.getItems().get(actualPosition));
                    }

                    IntentAttachmentsModel intentAttachmentsModel = new IntentAttachmentsModel();
                    intentAttachmentsModel.setAttachmentModels(resultAttachmentModels);
                    Intent intent = new Intent();
                    intent.putExtra("upload_viewer_images", intentAttachmentsModel);
                    intent.putExtra("upload", true);
                    // Code 222 with "upload" true marks a confirmed selection; the swipe and back
                    // exits set 222 without that flag.
                    setResult(222, intent);
                    finish();
                    overridePendingTransition(R.anim.nothing, R.anim.nothing);
                });
            });

            findViewById(R.id.check_click).setOnClickListener(v -> {
                // Same toggle as tapping the page, but without the canClick drag guard.
                pagerAdapter.checkClick(viewPager.getCurrentItem());
            });

            findViewById(R.id.photo_viewer_settings).setOnClickListener(v -> {
                if (pagerAdapter != null) {
                    // Opens the editor for the current page's URL.
                    EditPhotoActivity.start(this, attachmentModels.get(viewPager.getCurrentItem()).getUrl(), 0);
                }
            });

            findViewById(R.id.photo_viewer_cancel).setOnClickListener(view -> {
                // Cancel shares the back path, so it returns the full list rather than only the
                // checked items.
                onBackPressed();
            });
        }
    }

    @Override
    public void onLayoutSwiped() {
        // Returns every item with its current checked flags; with no adapter the activity finishes
        // without setting a result.
        if (!(pagerAdapter == null || pagerAdapter.getItems() == null)) {
            IntentAttachmentsModel intentAttachmentsModel = new IntentAttachmentsModel();
            intentAttachmentsModel.setAttachmentModels(pagerAdapter.getItems());
            Intent intent = new Intent();
            intent.putExtra("upload_viewer_images", intentAttachmentsModel);
            setResult(222, intent);
        }
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    @Override
    public void onBackPressed() {

        // Same result as a completed swipe: the full list under "upload_viewer_images" with code
        // 222.
        if (!(pagerAdapter == null || pagerAdapter.getItems() == null)) {
            IntentAttachmentsModel intentAttachmentsModel = new IntentAttachmentsModel();
            intentAttachmentsModel.setAttachmentModels(pagerAdapter.getItems());
            Intent intent = new Intent();
            intent.putExtra("upload_viewer_images", intentAttachmentsModel);
            setResult(222, intent);
        }
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }
}
