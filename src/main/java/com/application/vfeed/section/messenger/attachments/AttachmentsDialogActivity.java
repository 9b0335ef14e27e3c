/*
 * Shows the attachments of one dialog, one media type per request. load sends
 * messages.getHistoryAttachments for the chosen type, parses every returned attachment into
 * AttachmentModel objects and hands them to show, which builds the list. The menu's item ids are
 * the indexes into MEDIA_TYPES and TITLES, so picking one reloads with that type and replaces the
 * list. Photos are also gathered into parallel lists so the viewer can page through all the loaded
 * photos.
 */
package com.application.vfeed.section.messenger.attachments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.post.util.SizeChange;
import com.application.vfeed.section.messenger.messenger.AttachmentModel;
import com.application.vfeed.section.messenger.messenger.ParceJsonMessages;
import com.application.vfeed.utils.ClickVideo;
import com.application.vfeed.utils.TimeFormatter;
import com.application.vfeed.viewer.InitImage;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Attachments of one dialog (extra "chatId" or "userId") from messages.getHistoryAttachments, one
 * media type at a time, chosen in the menu. Photos open the viewer, videos the video screen, other
 * kinds their link.
 */
public class AttachmentsDialogActivity extends BaseActivity {
    /**
     * Kept in step with TITLES: the same index gives the API type and its screen title.
     */
    private static final String[] MEDIA_TYPES = {"photo", "video", "audio", "doc", "link"};
    private static final String[] TITLES = {"Фотографии", "Видеозаписи", "Аудиозаписи", "Документы", "Ссылки"};

    /**
     * Chats use peer id 2000000000 plus the chat number, and users use their own id, so chatId "5"
     * gives 2000000005.
     */
    private int peerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_attachments_activity);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // chatId wins when both extras are present. A missing or non-numeric id makes
        // Integer.valueOf throw.
        if (getIntent().getStringExtra("chatId") != null)
            peerId = 2000000000 + Integer.valueOf(getIntent().getStringExtra("chatId"));
        else
            peerId = Integer.valueOf(getIntent().getStringExtra("userId"));
        // Starts with photos, index 0.
        load(0);
    }

    private void load(int type) {
        // The title changes at once, before the answer comes back.
        setTitle(TITLES[type]);
        VKRequest request = new VKRequest("messages.getHistoryAttachments", VKParameters.from(
                "peer_id", peerId,
                "media_type", MEDIA_TYPES[type],
                "count", 200));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // An answer that comes after the screen has closed is dropped.
                if (isFinishing()) return;
                ArrayList<AttachmentModel> attachments = new ArrayList<>();
                try {
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        // Each attachment is wrapped in a one-element array so it is parsed with
                        // its own message_id. parseAttaches adds to the list passed in, and the
                        // result is kept for the next round.
                        attachments = new ParceJsonMessages().parseAttaches(new JSONArray().put(items.getJSONObject(i).getJSONObject("attachment")),
                                attachments, items.getJSONObject(i).optInt("message_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parse error too, so the attachments parsed before the error are
                // still shown.
                show(attachments);
            }
        });
    }

    private void show(ArrayList<AttachmentModel> attachments) {
        // The empty text shows only when nothing was parsed, including after a failed parse.
        findViewById(R.id.attachments_empty).setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
        // Photo lists for the viewer, so it can page through all photos of the dialog.
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> desc = new ArrayList<>();
        ArrayList<String> owners = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> albums = new ArrayList<>();
        for (AttachmentModel attachment : attachments) {
            if ("photo".equals(attachment.getType())) {
                urls.add(attachment.getPhotoUrl());
                desc.add(attachment.getDescription());
                owners.add(attachment.getOwnerId());
                // The viewer id carries the access key when there is one, so id "456" with key
                // "abc" becomes "456_abc".
                ids.add(attachment.getAccesKey() != null ? attachment.getId() + "_" + attachment.getAccesKey() : attachment.getId());
                albums.add(attachment.getAlbum_id());
            }
        }
        ListView listView = findViewById(R.id.attachments_list);
        listView.setAdapter(new ArrayAdapter<AttachmentModel>(this, R.layout.messenger_list_item, attachments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.messenger_list_item, parent, false);
                AttachmentModel attachment = attachments.get(position);
                TextView title = v.findViewById(R.id.messenger_list_item_title);
                TextView subtitle = v.findViewById(R.id.messenger_list_item_subtitle);
                ImageView image = v.findViewById(R.id.messenger_list_item_image);
                // Rows are recycled, so the image listener and picture are cleared before this
                // attachment sets its own.
                image.setOnClickListener(null);
                image.setImageDrawable(null);
                // A date of 0 or less gives an empty subtitle. Doc and link rows then replace it
                // with the size and extension, or with the url.
                subtitle.setText(attachment.getDate() > 0 ? new TimeFormatter(attachment.getDate()).getTimeStringFeed() : "");
                switch (attachment.getType()) {
                    case "photo":
                        title.setText(attachment.getDescription() == null || attachment.getDescription().isEmpty() ? "Фотография" : attachment.getDescription());
                        // The viewer's start index is the photo's place in the photo-only lists,
                        // not in the whole list. With [photo A, doc, photo B], B is row 2 but
                        // index 1.
                        new InitImage().initImage(image, urls, urls.indexOf(attachment.getPhotoUrl()), desc, owners, ids, albums);
                        break;
                    case "audio":
                        title.setText(attachment.getArtist() + " - " + attachment.getTitle());
                        break;
                    case "doc":
                        title.setText(attachment.getTitle());
                        subtitle.setText(new SizeChange().get(attachment.getSize()) + " " + attachment.getExt());
                        if (attachment.getPhotoUrl() != null && !attachment.getPhotoUrl().isEmpty())
                            Picasso.with(v.getContext()).load(attachment.getPhotoUrl()).into(image);
                        break;
                    case "link":
                        title.setText(attachment.getTitle());
                        subtitle.setText(attachment.getDocUrl());
                        break;
                    default:
                        title.setText(attachment.getTitle());
                        if (attachment.getPhotoUrl() != null && !attachment.getPhotoUrl().isEmpty())
                            Picasso.with(v.getContext()).load(attachment.getPhotoUrl()).into(image);
                        break;
                }
                return v;
            }
        });
        // Videos open the video screen. Any other row opens its doc url in whatever app handles
        // it, if it has one, and does nothing otherwise.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            AttachmentModel attachment = attachments.get(position);
            if ("video".equals(attachment.getType())) {
                new ClickVideo().goToActivity(attachment.getOwnerId(), attachment.getId(), attachment.getAccesKey());
            } else if (attachment.getDocUrl() != null && !attachment.getDocUrl().isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getDocUrl())));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each menu item's id is its index, which onOptionsItemSelected maps back to a media type.
        for (int i = 0; i < TITLES.length; i++) {
            menu.add(Menu.NONE, i, Menu.NONE, TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Only ids 0 to 4 are media types; anything else goes to the default handling.
        if (item.getItemId() >= 0 && item.getItemId() < TITLES.length) {
            load(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
