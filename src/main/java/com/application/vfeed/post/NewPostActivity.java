/*
 * Runs one of three modes, chosen in onCreate from the intent extras. onCreate also fills the text
 * and the attachment label for that mode. post then builds wall.post parameters for the same mode,
 * refuses an empty plain post, and shows a progress dialog while the request runs. On success it
 * returns result 999 and finishes; a rate-limit error re-sends the same post.
 */
package com.application.vfeed.post;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Writes a wall post with wall.post. With "suggests" and "feedCard" it publishes that suggested
 * post on its community wall (its text can be edited); with "url" the link is attached to a post
 * on the user's own wall. Result code 999 tells the caller that the post went out.
 */
public class NewPostActivity extends BaseActivity {
    private EditText text;
    /**
     * Non-null only when "suggests" is true and a card came with it. In both onCreate and post,
     * this mode wins over url.
     */
    private FeedCard feedCard;
    private String url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        setTitle("Новая запись");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        text = findViewById(R.id.new_post_text);
        TextView attach = findViewById(R.id.new_post_attach);

        url = getIntent().getStringExtra("url");
        // A "feedCard" extra without "suggests" set to true is ignored.
        if (getIntent().getBooleanExtra("suggests", false))
            feedCard = (FeedCard) getIntent().getSerializableExtra("feedCard");

        if (feedCard != null) {
            setTitle("Предложенная запись");
            text.setText(feedCard.getText());
            // In this mode the label shows the card author's name.
            attach.setText(feedCard.getName());
        } else if (url != null) {
            attach.setText(url);
        } else {
            attach.setVisibility(View.GONE);
        }

        findViewById(R.id.new_post_send).setOnClickListener(v -> post());
    }

    private void post() {
        // The message is always sent, even when it is empty.
        VKParameters parameters = VKParameters.from("message", text.getText().toString());
        if (feedCard != null) {
            // Publishes the existing suggested post by its owner and post id. Any url extra is
            // ignored in this mode.
            parameters.put("owner_id", feedCard.getOwnerId());
            parameters.put("post_id", feedCard.getPostId());
        } else {
            // The user's own wall. If no owner id is stored, this falls back to an empty string.
            parameters.put("owner_id", SharedHelper.getString("ownerId", ""));
            if (url != null)
                parameters.put("attachments", url);
        }
        // Text of only spaces counts as empty. With a suggested card or a url, an empty message is
        // still allowed through.
        if (text.getText().toString().trim().isEmpty() && feedCard == null && url == null) {
            showToast("Напишите что-нибудь");
            return;
        }
        showProgressDialog(false);
        VKRequest request = new VKRequest("wall.post", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // When the page is already closing, the dialog is left alone and no result is set.
                if (isFinishing()) return;
                hideProgressDialog();
                showToast("Запись опубликована");
                // Only this success path sets 999.
                setResult(999);
                finish();
            }

            @Override
            public void onError(VKError error) {
                if (isFinishing()) return;
                // The dialog is hidden before a retry because post() shows it again.
                hideProgressDialog();
                // Error code 6 means the request rate was exceeded; retry after a delay
                if (error.toString().contains("code: 6"))
                    new Handler().postDelayed(() -> post(), 500);
                else
                    showToast("Не удалось опубликовать запись");
                // Runs for every error, including the ones that are retried.
                super.onError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through the up button sets no result, so the caller never sees 999 here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
