/*
 * Lists the signed-in VK accounts stored in Realm, lets the user switch the active one, remove
 * others, or add a new one through an in-app OAuth page. onCreateView starts getData, which
 * gathers stored user ids and passes them to getUsers; the users.get reply fills the users list,
 * which initListview binds to the ListView. A row tap goes to setNewMainAccount, a remove tap goes
 * through deleteDialog, and the plus menu item opens addNewAccount, whose WebView redirects are
 * parsed by checkUrl. The users list and mainUserId are shared by all of these and decide which
 * row is highlighted as the active account.
 */
package com.application.vfeed.section.change_account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.firebase.PushSettings;
import com.application.vfeed.model.Account;
import com.application.vfeed.model.User;
import com.application.vfeed.section.messenger.messenger.background_send_message.ParcelSharedSentMessage;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.AccessToken;
import com.application.vfeed.utils.CropImage;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.GetDataFromVK;
import com.application.vfeed.utils.ParcelToShared;
import com.application.vfeed.utils.RealmHelper;
import com.application.vfeed.utils.SharedHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKResponse;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeAccountFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initListview looks up the ListView in it, so
     * onCreateView must run first.
     */
    private View view;
    private ArrayList<User> users;
    /**
     * Id of the active account; set in getData when a stored token matches the current VK token,
     * and in setNewMainAccount. Adapter compares each row against it, and the addNewAccount
     * dismiss listener uses it to restore the account.
     */
    private String mainUserId;
    private String oldToken;
    private String oldUserId;
    private Realm realm;
    /**
     * Ensures checkUrl saves and applies a new account only once per add-account dialog; reset to
     * false each time addNewAccount opens the dialog.
     */
    private boolean isDialogStarted;
    /**
     * The add-account dialog; checkUrl clears its dismiss listener before switching, so the
     * restore logic in addNewAccount does not also run.
     */
    private AlertDialog dlg;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reuses the friends list layout, which supplies the R.id.listview that initListview
        // fills.
        view = inflater.inflate(R.layout.fragment_friends, null);

        getActivity().setTitle("Аккаунты");

        // An "id" argument marks the screen as opened from outside the main flow: it adds a back
        // button here and makes setNewMainAccount launch MainActivity after a switch.
        if(getArguments() != null && getArguments().getString("id") != null){
            showBackButton();
        }

        getData();
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Relies on the host activity having a support action bar and a view with R.id.toolbar; the
     * back arrow starts LoginActivity instead of popping the fragment.
     */
    public void showBackButton() {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).
                    getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(v ->
                    v.getContext().
                            startActivity(new Intent(v.getContext(), LoginActivity.class)));
        }
    }

    private void getData() {
        Realm realm = new RealmHelper().initRealm();
        RealmResults<Account> result = realm.where(Account.class).findAll();
        // Builds a comma-joined id list for users.get; with stored ids "1" and "2" it becomes
        // "1,2," with a trailing comma.
        String userIds = "";

        for (int i = 0; i < result.size(); i++) {
            userIds += result.get(i).getUserId() + ",";
            // The account whose stored token equals the SDK's current token is taken as the active
            // one; with no current token, mainUserId stays null and no row is highlighted.
            if(VKAccessToken.currentToken() != null
                    && result.get(i).getAccessToken().equals(VKAccessToken.currentToken().accessToken)){
                mainUserId = result.get(i).getUserId();
                oldToken = VKAccessToken.currentToken().accessToken;
            }
        }

        // With no stored accounts the list falls back to the single saved "ownerId", so at least
        // the current user is requested.
        if (result.size() == 0) {
            userIds += SharedHelper.getString("ownerId", "");
        }
        realm.close();

        getUsers(userIds);

    }

    /**
     * Requests name, photo, crop photo and screen name for every id, then maps each JSON entry to
     * a User at the same index and hands the list to initListview.
     */
    private void getUsers(String userIds){
        String[] param = {
                "user_ids", userIds,
                "fields", "photo_100,crop_photo,photo_100,screen_name"};

        GetDataFromVK getDataFromVK = new GetDataFromVK();
        getDataFromVK.setReqParam("users.get", param, new GetDataFromVK.GetResponseInterface() {
            @Override
            public void getResponseVK(VKResponse response) {
                // The list is replaced on every reply, so rows deleted earlier in the session are
                // rebuilt from the server reply.
                users = new ArrayList<>();
                if (!response.json.isNull("response")) {
                    try {
                        JSONArray array = response.json.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            users.add(new User());
                            users.get(i).setId(array.getJSONObject(i).getString("id"));
                            users.get(i).setFirstName(array.getJSONObject(i).getString("first_name"));
                            users.get(i).setLastName(array.getJSONObject(i).getString("last_name"));

                            // Avatar falls back from photo_100 to photo_50 and then to a fixed
                            // placeholder image, so every User has a non-null photo URL for the
                            // adapter.
                            if (!array.getJSONObject(i).isNull("photo_100"))
                                users.get(i).setPhoto100(array.getJSONObject(i).getString("photo_100"));
                            else if (!array.getJSONObject(i).isNull("photo_50"))
                                users.get(i).setPhoto100(array.getJSONObject(i).getString("photo_50"));
                            else
                                users.get(i).setPhoto100("https://vk.com/images/deactivated_100.png");

                            // A crop photo is kept only when crop_photo.photo.photo_604 exists;
                            // its vertical crop offset is read at the same time for the menu
                            // header.
                            if (!array.getJSONObject(i).isNull("crop_photo") && !array.getJSONObject(i).getJSONObject("crop_photo").isNull("photo") && !array.getJSONObject(i).getJSONObject("crop_photo").getJSONObject("photo").isNull("photo_604")) {
                                users.get(i).setCropPhoto(array.getJSONObject(i).getJSONObject("crop_photo").getJSONObject("photo").getString("photo_604"));
                                users.get(i).setCropPhotoY((float) array.getJSONObject(i).getJSONObject("crop_photo").getJSONObject("crop").getDouble("y"));
                            }
                            String screenName = "-";
                            if (!array.getJSONObject(i).isNull("screen_name"))
                                screenName = array.getJSONObject(i).getString("screen_name");
                            users.get(i).setScreenName(screenName);

                        }

                        initListview(users);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                // Only errors whose message contains "code: 6" are retried, after one second and
                // with the same id string; the isAdded check stops retries once the fragment is
                // detached.
                if (ChangeAccountFragment.this.isAdded() && errorMessage.contains("code: 6")) {
                    new Handler().postDelayed(() -> getUsers(userIds), 1000);
                }
            }
        });
    }

    /**
     * Converts users into SimpleAdapter maps: "name" is bound to the row text, while "photo" and
     * "userId" are read by Adapter.getView.
     */
    private void initListview(ArrayList<User> users){
        final ArrayList<Map<String, String>> data =
                new ArrayList<>(users.size());
        Map<String, String> m;
        for (int i = 0; i < users.size(); i++) {
            m = new HashMap<>();
            m.put("name", users.get(i).getFirstName() + " "
                    + users.get(i).getLastName());
            m.put("photo", users.get(i).getPhoto100());
            m.put("userId", users.get(i).getId());
            data.add(m);
        }

        String[] from = {"name"};
        int[] to = {R.id.text_comment};

        ListView listView = view.findViewById(R.id.listview);
        // The fragment may be detached when the network reply arrives; getActivity() would then be
        // null, so no adapter is created.
        if (isAdded()) {
            Adapter adapter =
                    new Adapter(getActivity(), data,
                            R.layout.share_item_friends, from, to) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final View v = super.getView(position, convertView, parent);

                            // Tapping a row makes that account active; position is the adapter
                            // index and matches the index in users.
                            v.setOnClickListener(view1 -> {
                                setNewMainAccount(position);
                            });

                            v.findViewById(R.id.user_remove).setOnClickListener(view1 ->{
                                // Removal deletes the stored account, hides the row at once, drops
                                // it from users and rebuilds the adapter so later positions shift
                                // to match the shorter list.
                                deleteDialog("Удалить?", new DialogResult() {
                                    @Override
                                    public void onSuccess(boolean isAllChecked) {
                                        AccessToken.removeAccount(users.get(position).getId());
                                        v.setVisibility(View.GONE);
                                        users.remove(position);
                                        initListview(users);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            });
                            return v;
                        }
                    };
            listView.setAdapter(adapter);
        }
    }

    /**
     * Callback for deleteDialog; onSuccess receives the dialog checkbox state.
     */
    private interface DialogResult{
        void onSuccess(boolean isAllChecked);
        void onCancel();
    }

    private void setNewMainAccount(int position){
        // An out-of-range position skips the switch, but the activity title refresh at the end
        // still runs.
        if(users.size() > position && position >= 0) {
            // Logs the SDK out before installing the stored token of the chosen account, so
            // requests use the new account.
            VKSdk.logout();
            AccessToken.set(getActivity(), AccessToken.tokenFromUserId(users.get(position).getId()));
            mainUserId = users.get(position).getId();
            // Redraws the list so the active-account markers move to the new row.
            initListview(users);
            View headerMenu = ((NavigationView) getActivity().findViewById(R.id.nav_view)).getHeaderView(0);
            TextView textView = (TextView) headerMenu.findViewById(R.id.name);
            ImageView menuPhoto = (ImageView) headerMenu.findViewById(R.id.imageViewMenuPhoto);
            ImageView backgroundUserImage = (ImageView) headerMenu.findViewById(R.id.background_user_image);
            textView.setText(users.get(position).getFirstName() + " "
                    + users.get(position).getLastName());

            // With the large menu image setting, the cropped photo fills the header background and
            // the round avatar card is hidden; otherwise the avatar is loaded and a blurred,
            // grey-tinted copy becomes the background.
            if (SettingsShared.isMenuBigImage() && users.get(position) != null) {
                backgroundUserImage.setImageBitmap(null);
                headerMenu.findViewById(R.id.cardViewMenuPhoto).setVisibility(View.GONE);

                new CropImage(users.get(position).getCropPhoto(), 0f, users.get(position).getCropPhotoY(), 0f, 0f, bitmap -> {
                    if (backgroundUserImage != null) {
                        backgroundUserImage.setImageBitmap(bitmap);
                        headerMenu.findViewById(R.id.background_user_image_tint).setVisibility(View.VISIBLE);
                    }
                });

            } else {
                backgroundUserImage.setImageBitmap(null);
                menuPhoto.setTag(null);
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (isAdded()) {
                            Blurry.with(DisplayMetrics.getContext())
                                    .color(Color.argb(66, 120, 120, 120))
                                    .async()
                                    .from(bitmap)
                                    .into(backgroundUserImage);

                            menuPhoto.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                Picasso.with(DisplayMetrics.getContext()).load(users.get(position).getPhoto100()).into(target);
                // Picasso keeps only a weak reference to a Target, so storing it as the view tag
                // keeps it alive until the bitmap arrives.
                menuPhoto.setTag(target);
            }

            // Saves the new owner's id, photo, crop data and screen name to shared preferences;
            // other screens read these values as the current user.
            SharedHelper.set("ownerId", users.get(position).getId());
            SharedHelper.set("ownerPhoto", users.get(position).getPhoto100());
            SharedHelper.set("cropPhoto", users.get(position).getCropPhoto());
            SharedHelper.set("cropPhotoY", users.get(position).getCropPhotoY());
            SharedHelper.set("screen_name", users.get(position).getScreenName());
            // Clears cached parcel data and queued sent messages, then registers push again, so
            // nothing belonging to the previous account carries over.
            new ParcelToShared().clear(()->{});
            new ParcelSharedSentMessage().deleteAll();
            new PushSettings().register();
            if(getArguments() != null && getArguments().getString("id") != null) {
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }

        // Refreshes the drawer header or title in whichever host activity holds the fragment.
        if(getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).setMenuTitle();
        }else if(getActivity() instanceof SlideMenuActivity){
            ((SlideMenuActivity)getActivity()).setAccountData();
        }
    }

    /**
     * SimpleAdapter that binds the name text and also loads each avatar and shows either the
     * remove button or the active-account markers.
     */
    private class Adapter extends SimpleAdapter {

        final String IMAGE = "photo";

        public Adapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Shared fields overwritten on every getView call; they hold only the views of the row
         * being bound at the moment.
         */
        ImageView img;
        ImageView blueCircle;
        RelativeLayout checkCircle;

        @Override
        public boolean isEmpty() {
            // Always reports content so the list does not switch to an empty state.
            return false;
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);

            img = (ImageView) v.findViewById(R.id.image);
            blueCircle = v.findViewById(R.id.blue_circle);
            checkCircle = v.findViewById(R.id.small_circle);
            v.setTag(img);

            if(DisplayMetrics.isNightMode()){
                ((TextView)v.findViewById(R.id.text_comment)).setTextColor(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.night_mode_white_text));
            }

            // Reads the "photo" entry built by initListview; a row map without it would throw
            // here.
            String url = ((Map) getItem(position)).get(IMAGE).toString();

            Picasso
                    .with(v.getContext())
                    .load(url)
                    .into(img);

            // Every row starts with all markers hidden, so recycled views do not keep the state of
            // their earlier row.
            v.findViewById(R.id.user_remove).setVisibility(View.GONE);
            blueCircle.setVisibility(View.GONE);
            checkCircle.setVisibility(View.GONE);


            // Rows for other accounts get a remove button, while the active row gets the blue and
            // check circles instead, so the active account cannot be removed from the list. With
            // mainUserId null, no row shows either.
            if(mainUserId != null && ((Map) getItem(position)).get("userId").toString() != null) {

                if (!mainUserId.equals(((Map) getItem(position)).get("userId").toString()))
                    v.findViewById(R.id.user_remove).setVisibility(View.VISIBLE);
                else{
                    blueCircle.setVisibility(View.VISIBLE);
                    checkCircle.setVisibility(View.VISIBLE);
                }

            }
            return v;
        }
    }

    /**
     * Logs out, then shows a dialog with a WebView on the VK OAuth authorize page using the token
     * response type, so the token comes back in the redirect URL that checkUrl parses.
     */
    private void addNewAccount(){
        VKSdk.logout();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        isDialogStarted = false;
        WebView wv = new WebView(getActivity());
        wv.loadUrl("https://oauth.vk.com/authorize?client_id="
                + getResources().getInteger(R.integer.com_vk_sdk_AppId)
                + "&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,audio,messages,wall,video,offline,docs,groups,photos,notifications,status&response_type=token&v="
                + getResources().getString(R.string.com_vk_sdk_version));

        // Both shouldOverrideUrlLoading overloads send the URL to checkUrl; the WebResourceRequest
        // version exists only from Lollipop, hence the version check.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkUrl(dlg, url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkUrl(dlg, request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // An invisible EditText is placed before the WebView inside a RelativeLayout, and the
        // layout becomes the dialog content.
        RelativeLayout rl = new RelativeLayout(getActivity());
        EditText et = new EditText(getActivity());
        et.setVisibility(View.GONE);
        rl.addView(et);
        rl.addView(wv);
        alert.setView(rl);

        dlg = alert.show();
        // If the dialog closes without a token, having logged out above, the previous active
        // account is restored by finding mainUserId in users. checkUrl removes this listener when
        // a token arrives.
        dlg.setOnDismissListener(dialog -> {
            if(!isAdded() || users == null){
                return;
            }
            for(int i = 0; i < users.size(); i++){
                if(users.get(i).getId().equals(mainUserId)){
                    setNewMainAccount(i);
                    break;
                }
            }
        });
    }

    // Picks the token and user id out of the OAuth redirect URL and switches to the new account
    private void checkUrl(AlertDialog alert, String url){
        // Example: for "...#access_token=abc&expires_in=0&user_id=42", start points after
        // "access_token=", end at the next "&", giving token "abc". The user id is read to the end
        // of the URL, giving "42", so user_id must be the last parameter.
        if (url.contains("access_token=")) {
            String searshStr = "access_token=";
            // Removes the restore-on-dismiss logic so cancelling the dialog below does not switch
            // back to the old account.
            dlg.setOnDismissListener(null);

            int start = url.indexOf(searshStr) + searshStr.length();
            // Without a following "&", end is -1 and token stays null, so the account is not
            // added.
            int end = url.indexOf("&", start);
            String token = null;

            if (start >= 0 && end >= 0) {
                token = url.substring(start, end);
            }


            searshStr = "user_id=";
            start = url.indexOf(searshStr) + searshStr.length();
            String userId = null;
            if (start >= 0) {
                userId = url.substring(start);
            }
            // Redirects can reach checkUrl more than once, through both shouldOverrideUrlLoading
            // overloads or repeated loads. isDialogStarted lets the new account be saved and
            // applied only once per dialog; a later pass keeps it current.
            if (token != null && userId != null && !isDialogStarted) {
                isDialogStarted = true;

                AccessToken.addNewAccount(token, userId);

                // Without an application context the method returns before switching, showing the
                // progress dialog or closing the web dialog.
                if (DisplayMetrics.getContext() == null) {
                    return;
                }

                // Installs the new token, clears the previous account's cached data and queued
                // messages, registers push again and restarts MainActivity under the new account.
                AccessToken.set(DisplayMetrics.getContext(), token);
                new ParcelToShared().clear(()->{});
                new ParcelSharedSentMessage().deleteAll();
                new PushSettings().register();
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            }else if (!isDialogStarted){
                AccessToken.set(getActivity(), mainUserId);
            }
            // Shows the host's progress dialog while MainActivity starts; only BaseActivity hosts
            // provide it.
            if (getActivity() instanceof BaseActivity)
                ((BaseActivity) getActivity()).showProgressDialog(true);
            if(isAdded()) {
                alert.cancel();
            }
        }

        // A denied authorization, or a redirect to the VK feed page, restores the previous account
        // and closes the dialog without adding anything.
        if(url.contains("error=access_denied")
                || url.contains("vk.com/feed")){
            AccessToken.set(getActivity(), mainUserId);
            alert.cancel();
        }
    }

    /**
     * Builds a confirmation dialog from the shared alert layout, hiding its repost and extra
     * buttons and leaving only OK, Cancel and the checkbox.
     */
    private void deleteDialog(String titleText, DialogResult result) {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_view, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);

        // Not cancelable, so the dialog closes only through OK or Cancel and one of the two
        // callbacks always runs.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alert = alertDialogBuilder.create();
        TextView title = promptsView.findViewById(R.id.title_alert);
        title.setText(titleText);

        CheckBox checkBox = promptsView.findViewById(R.id.delete_for_all_checkbox);
        TextView ok = promptsView.findViewById(R.id.button_ok_alert);
        TextView cancel = promptsView.findViewById(R.id.button_cancel_alert);

        checkBox.setChecked(false);

        promptsView.findViewById(R.id.button_repost_in_wall).setVisibility(View.GONE);
        promptsView.findViewById(R.id.button_repost_in_message).setVisibility(View.GONE);
        promptsView.findViewById(R.id.button_repost).setVisibility(View.GONE);
        promptsView.findViewById(R.id.button_4).setVisibility(View.GONE);
        promptsView.findViewById(R.id.button_5).setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        ok.setVisibility(View.VISIBLE);

        cancel.setText("ОТМЕНА");

        // The callback runs before the dialog closes; onSuccess gets the checkbox state, which
        // starts unchecked.
        ok.setOnClickListener(view -> {
            result.onSuccess(checkBox.isChecked());
            alert.cancel();
        });
        cancel.setOnClickListener(view -> {
            result.onCancel();
            alert.cancel();
        });
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue;
        switch (id) {
            // 100021 is the id given to the plus item in onCreateOptionsMenu; the two values must
            // match.
            case 100021:
                addNewAccount();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        {
            // Adds one untitled action item, always shown in the toolbar with a plus icon, that
            // opens the add-account dialog.
            menu.add(0, 100021, 0, "");
            menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.getItem(menu.size() - 1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.plus));

        }
    }
}
