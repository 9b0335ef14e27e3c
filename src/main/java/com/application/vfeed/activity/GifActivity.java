/*
 * Shows a GIF passed in intent extras: a preview image path, owner and doc ids, an optional video
 * URL and optional pixel size. Without a URL only the static preview is shown; with one, the video
 * view and preview are sized to fit the screen and the video starts. initUI runs on every resume
 * and playback is released on pause, so returning to the screen restarts the video. Save calls
 * docs.add with the owner and doc ids, share opens a bottom sheet, and the menu copies the doc
 * link or saves.
 */
package com.application.vfeed.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.share_controller.CustomBottomSheetDialogFragment;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.GetDataFromVK;
import com.klinker.android.simple_videoview.SimpleVideoView;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKResponse;

public class GifActivity extends BaseActivity {
    /**
     * ownerId and gifId are read from the intent in initUI and used by save, share and the
     * copy-link menu item.
     */
    private String ownerId;
    private String gifId;
    private SimpleVideoView gifVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");
    }

    @Override
    protected void onPause() {
        if (gifVideoView != null)
            gifVideoView.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUI();
    }

    private void initUI() {
        String imagePath = getIntent().getStringExtra("gifImage");
        ownerId = getIntent().getStringExtra("ownerId");
        gifId = getIntent().getStringExtra("gifId");
        // No video URL: hide the video view, spinner and round overlay, show only the preview, and
        // still wire save and share.
        if (getIntent().getStringExtra("gifUrl") == null) {
            findViewById(R.id.my_image_view).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.round).setVisibility(View.GONE);
            Picasso.with(this).load(imagePath).into((ImageView) findViewById(R.id.gif_placeholder));
            findViewById(R.id.image_plus).setOnClickListener(view -> save());
            findViewById(R.id.repost_layout).setOnClickListener(view -> share());
            return;
        }
        String gifUrl = getIntent().getStringExtra("gifUrl");

        gifVideoView = (SimpleVideoView) findViewById(R.id.my_image_view);
        ImageView gifPlaceholder = (ImageView) findViewById(R.id.gif_placeholder);

        // Resizes only when the size extras sum to more than zero; otherwise the layout's own
        // sizes stay.
        if ((getIntent().getIntExtra("gif_width", 0) + getIntent().getIntExtra("gif_height", 0)) > 0) {
            int width = getIntent().getIntExtra("gif_width", 0);
            int height = getIntent().getIntExtra("gif_height", 0);


            // fit the longer side to the screen, keeping the aspect ratio
            if (width < height) {
                int viewHeight = DisplayMetrics.getHeight();
                // For 400x800 on a 1920-pixel-high screen this gives 1920*1000*400/800/1000 = 960
                // wide; the long cast keeps the product from overflowing int, and the *1000 and
                // /1000 cancel out.
                int viewWidth = (int) ((long) viewHeight * 1000 * width / height / 1000);

                gifVideoView.getLayoutParams().width = viewWidth;
                gifVideoView.getLayoutParams().height = viewHeight;

                gifPlaceholder.getLayoutParams().width = viewWidth;
                gifPlaceholder.getLayoutParams().height = viewHeight;
            } else {
                int viewWidth = DisplayMetrics.getWidth();
                int viewHeight = (int) ((long) viewWidth * 1000 * height / width / 1000);

                gifVideoView.getLayoutParams().width = viewWidth;
                gifVideoView.getLayoutParams().height = viewHeight;

                gifPlaceholder.getLayoutParams().width = viewWidth;
                gifPlaceholder.getLayoutParams().height = viewHeight;
            }
        }
        // The preview is loaded whether or not the size extras were given, so it also shows while
        // the video loads.
        Picasso.with(this).load(imagePath).into(gifPlaceholder);
        gifVideoView.setShowSpinner(false);
        gifVideoView.start(gifUrl);


        findViewById(R.id.image_plus).setOnClickListener(view -> save());
        findViewById(R.id.repost_layout).setOnClickListener(view -> share());
    }

    private void share() {
        String type = "doc";
        // Passes the item as the fragment's tag, built as "doc" + owner id + "_" + doc id, for
        // example doc123_456.
        new CustomBottomSheetDialogFragment().show(getSupportFragmentManager(), type + ownerId + "_" + gifId);
    }

    private void save() {
        String[] params = {"owner_id", ownerId, "doc_id", gifId};
        // On success the plus icon is replaced by a check mark.
        new GetDataFromVK().setReqParam("docs.add", params, new GetDataFromVK.GetResponseInterface() {
            @Override
            public void getResponseVK(VKResponse response) {
                Picasso.with(GifActivity.this).load(R.drawable.ic_gif_check).into((ImageView) findViewById(R.id.image_plus));
            }

            @Override
            public void onErrorResponse(String error) {
                // An "already added" error is shown the same way as success; the error text is
                // printed in every case.
                if (error.contains("document already added")) {
                    Picasso.with(GifActivity.this).load(R.drawable.ic_gif_check).into((ImageView) findViewById(R.id.image_plus));
                }
                System.out.println(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 and 1 are the two items added in onCreateOptionsMenu; home is checked after the
        // switch, and any item other than home still reaches super.
        switch (item.getItemId()) {
            case 0:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The copied link is the doc's vk.com link, from the owner and gif ids.
                ClipData clip = ClipData.newPlainText("", "https://vk.com/doc" + ownerId + "_" + gifId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                save();
                break;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These ids must match the cases in onOptionsItemSelected; returning true makes the menu
        // show.
        menu.add(0, 0, 0, "Скопировать ссылку");
        menu.add(0, 1, 0, "Сохранить");
        return true;
    }
}
