/*
 * Loads one chat with messages.getChat, asking for each member's photo_100 and online flag. It
 * fills the header, then hands the member objects to a list adapter. Each member row shows the
 * name and marks the chat's creator and online members. A tap passes that member's id to
 * ClickUser.
 */
package com.application.vfeed.section.messenger.chat_settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.EndOfWords;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat info (extra "chatId"): title, photo and members from messages.getChat; a tap on a member
 * opens the profile.
 */
public class ChatSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_chat_settings_activity);
        setTitle("Беседа");
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadChat(getIntent().getStringExtra("chatId"));
    }

    private void loadChat(String chatId) {
        VKRequest request = new VKRequest("messages.getChat", VKParameters.from(
                "chat_id", chatId,
                "fields", "photo_100,online"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // An answer that arrives after the screen has closed is dropped before any view is
                // touched.
                if (isFinishing()) return;
                try {
                    // The chat object holds the title, photo, admin id and users. A missing title
                    // shows as an empty line.
                    JSONObject chat = response.json.getJSONObject("response");
                    ((TextView) findViewById(R.id.chat_settings_title)).setText(chat.optString("title"));
                    // Without photo_100 the header picture is left as the layout has it.
                    if (!chat.isNull("photo_100"))
                        Picasso.with(ChatSettingsActivity.this).load(chat.getString("photo_100")).into((ImageView) findViewById(R.id.chat_settings_photo));

                    // If "users" is missing, the title and photo are already set but the count and
                    // member list are not filled.
                    JSONArray users = chat.getJSONArray("users");
                    ArrayList<JSONObject> members = new ArrayList<>();
                    for (int i = 0; i < users.length(); i++) {
                        members.add(users.getJSONObject(i));
                    }
                    ((TextView) findViewById(R.id.chat_settings_count)).setText(
                            new EndOfWords("участник", "участника", "участников", "участников").setEndOfWords(String.valueOf(members.size())));
                    // The admin id is read as a string and compared with each member's id string,
                    // so they match only on the same text. optString gives "" when either is
                    // missing.
                    showMembers(members, chat.optString("admin_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showMembers(ArrayList<JSONObject> members, String adminId) {
        ListView listView = findViewById(R.id.chat_settings_members);
        listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.messenger_list_item, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are recycled, so every field below is set on each call, including clearing
                // the picture when a member has none.
                View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.messenger_list_item, parent, false);
                JSONObject user = members.get(position);
                ((TextView) v.findViewById(R.id.messenger_list_item_title)).setText(user.optString("first_name") + " " + user.optString("last_name"));
                // The subtitle is built from two flags. Creator alone gives "Создатель беседы",
                // online alone gives "онлайн", both give "Создатель беседы, онлайн", and neither
                // gives an empty line.
                String subtitle = user.optString("id").equals(adminId) ? "Создатель беседы" : "";
                if (user.optInt("online") == 1) subtitle += (subtitle.isEmpty() ? "" : ", ") + "онлайн";
                ((TextView) v.findViewById(R.id.messenger_list_item_subtitle)).setText(subtitle);
                ImageView image = v.findViewById(R.id.messenger_list_item_image);
                if (!user.optString("photo_100").isEmpty())
                    Picasso.with(v.getContext()).load(user.optString("photo_100")).into(image);
                else
                    image.setImageDrawable(null);
                return v;
            }
        });
        // The tap passes the member's id string to ClickUser together with this activity.
        listView.setOnItemClickListener((parent, view, position, id) ->
                new ClickUser(this, members.get(position).optString("id")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
