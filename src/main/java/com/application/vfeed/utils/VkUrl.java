/*
 * Turns the text of a link into in-app navigation: chat invite links are joined through an API
 * request and opened in the messenger, and vk.com links are matched by substring against posts,
 * photos, videos, albums, docs, friends, groups, favorites and the feed, with anything left over
 * looked up as a screen name. A recognized link either starts an activity using the context from
 * DisplayMetrics.getContext(), or constructs ClickPost, ClickUser or ClickFriends with that
 * context, and then reports through Result whether the link was handled. Links parsed locally
 * report synchronously, while screen-name lookups report later from the request listener.
 * checkGroupOrUser is the local parsing fallback when that lookup gives nothing usable, and
 * getChatIntent hands its outcome to the private ChatIdListener.
 */
package com.application.vfeed.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.section.communities.GroupsActivity;
import com.application.vfeed.section.docs.DocsActivity;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.photo.PhotosActivity;
import com.application.vfeed.section.video.VideoActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no state. The constants below are tested with contains and
 * indexOf, so each can match anywhere in the link, not only as a whole path segment.
 */
public class VkUrl {
    private static final String JOIN_CHAT = "vk.me/join/";
    private static final String VK_COM = "vk.com";
    private static final String PHOTO = "photo";
    private static final String VIDEO = "video";
    private static final String WALL = "wall";
    private static final String POST = "post";
    private static final String CLUB = "club";
    private static final String ALBUMS = "albums";
    private static final String PHOTOS = "photos";
    private static final String EQUALLY = "=";
    private static final String PERCENT = "%";
    private static final String ID = "id";
    private static final String GROUPS = "groups";
    private static final String FRIENDS = "friends";
    private static final String EVENT = "event";
    private static final String FEED = "feed";
    private static final String VIDEOS = "videos";
    private static final String DOCS = "docs";
    private static final String FAVE = "fave";

    /**
     * Branch order decides the outcome. A join link wins over everything. Next, any vk.com link
     * containing "page" is refused. Then a value after "=" is tried, then the path keywords in the
     * order fave, feed, videos, albums, docs, friends, groups and photos. Only after all of these
     * comes the screen-name lookup. text must not be null, and result may be called before or
     * after this method returns.
     */
    public static void open(String text, Result result) {
        if (text.contains(JOIN_CHAT)) {
            getChatIntent(text, chatIntent -> {
                if(chatIntent != null) {
                    DisplayMetrics.getContext().startActivity(chatIntent);
                } else {
                    Toast.makeText(DisplayMetrics.getContext(), "Нет доступа", Toast.LENGTH_SHORT).show();
                }
            });
            // true is reported at once, before the join request finishes; a failed join only shows
            // the toast and does not change this result.
            result.onResult(true);
        } else if (text.contains(VK_COM)) {
            // An occurrence of "page" anywhere, in the path or the query, rejects the link.
            if (text.contains("page")) {
                result.onResult(false);
            } else {
                String substring = text.substring(text.indexOf(VK_COM) + VK_COM.length());
                if (substring.length() > 0 && substring.substring(0, 1).equals("/"))
                    substring = substring.substring(1);
                if (substring.contains(EQUALLY)) {
                    // Only the text after the last "=" is examined. For "feed?w=wall-5_10" this
                    // gives "wall-5_10", then from = 4, ownerItem = "-5_10", ownerID "-5" and itemID
                    // "10".
                    String equally = substring.substring(substring.lastIndexOf(EQUALLY) + EQUALLY.length());
                    String namePredefined = null;
                    // The order matters because "photos" contains "photo" and "videos" contains
                    // "video", so those values take the photo or video branch; "albums" is only
                    // tested after photo, video and wall.
                    if (equally.contains(PHOTO)) {
                        namePredefined = PHOTO;
                    } else if (equally.contains(VIDEO)) {
                        namePredefined = VIDEO;
                    } else if (equally.contains(WALL)) {
                        namePredefined = WALL;
                    } else if (equally.contains(ALBUMS)) {
                        namePredefined = ALBUMS;
                    }
                    // Photo, video and wall values need an owner_item pair. If none is found, the
                    // code below falls through to the path checks without reporting a result.
                    if (namePredefined != null && !namePredefined.equals(ALBUMS)) {
                        // from is computed before the replacement. replaceAll swaps each single
                        // punctuation character for a single "%", so indexes in the new string
                        // still match.
                        int from = equally.indexOf(namePredefined) + namePredefined.length();
                        equally = equally.replaceAll("[./?,!@#$^&*()]", PERCENT);
                        // finishURL is the offset of the first punctuation mark, now "%", counted
                        // from from. For "photo1_456%2Falbum1_0", from is 5 and finishURL is 5, so
                        // ownerItem becomes "1_456".
                        int finishURL = equally.substring(equally.indexOf(namePredefined) + namePredefined.length()).indexOf(PERCENT);
                        String ownerItem;
                        // When no mark follows (-1) or one sits right at from (0), the whole rest
                        // is taken.
                        if (finishURL > 0) {
                            ownerItem = equally.substring(from, from + finishURL);
                        } else {
                            ownerItem = equally.substring(from);
                        }
                        // The "_" needs at least one character before it; "_10" or a value without
                        // "_" leaves this branch and the path checks below decide.
                        if (ownerItem.indexOf("_") > 0) {
                            String ownerID = ownerItem.substring(0, ownerItem.indexOf("_"));
                            String itemID = ownerItem.substring(ownerItem.indexOf("_") + 1);
                            // ClickPost receives "post" for wall values and "photo" or "video" as
                            // matched.
                            if (namePredefined.equals(WALL))
                                namePredefined = POST;
                            new ClickPost(DisplayMetrics.getContext(), ownerID, itemID, namePredefined);
                            result.onResult(true);
                            return;
                        }
                    } else if (namePredefined != null && namePredefined.equals(ALBUMS)) {
                        // Same cut as above, but the whole piece up to the first mark is the owner
                        // id: for the value "albums-7", ownerID is "-7".
                        int from = equally.indexOf(namePredefined) + namePredefined.length();
                        equally = equally.replaceAll("[./?,!@#$^&*()]", PERCENT);
                        int finishURL = equally.substring(equally.indexOf(namePredefined) + namePredefined.length()).indexOf(PERCENT);
                        String ownerID;
                        if (finishURL > 0) {
                            ownerID = equally.substring(from, from + finishURL);
                        } else {
                            ownerID = equally.substring(from);
                        }
                        Intent intent = new Intent(DisplayMetrics.getContext(), PhotosActivity.class);
                        intent.putExtra("ownerId", ownerID);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DisplayMetrics.getContext().startActivity(intent);
                        result.onResult(true);
                        return;
                    }
                }
                // Favorites and the feed open only when their keyword ends the text. "fave"
                // matches here; "fave?section=x" does not and goes on to the later checks.
                if (substring.contains(FAVE) && substring.substring(substring.indexOf(FAVE) + FAVE.length()).length() == 0) {
                    // Only the favorites branch sets the "fragment" extra; the feed branch starts
                    // MainActivity without it.
                    Intent intent = new Intent(DisplayMetrics.getContext(), MainActivity.class);
                    intent.putExtra("fragment", "fragment_favorites");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else if (substring.contains(FEED) && substring.substring(substring.indexOf(FEED) + FEED.length()).length() == 0) {
                    Intent intent = new Intent(DisplayMetrics.getContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else if (substring.contains(VIDEOS)) {
                    String videoUrl = substring.substring(substring.lastIndexOf(VIDEOS) + VIDEOS.length());
                    int finish = videoUrl.lastIndexOf("?");
                    if (finish < 1) {
                        finish = videoUrl.length();
                    }
                    String ownerID = videoUrl.substring(0, finish);
                    Intent intent = new Intent(DisplayMetrics.getContext(), VideoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ownerId", ownerID);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else if (substring.contains(ALBUMS)) {
                    String albumUrl = substring.substring(substring.lastIndexOf(ALBUMS) + ALBUMS.length());
                    int finish = albumUrl.lastIndexOf("?");
                    if (finish < 1) {
                        finish = albumUrl.length();
                    }
                    String ownerID = albumUrl.substring(0, finish);
                    Intent intent = new Intent(DisplayMetrics.getContext(), PhotosActivity.class);
                    intent.putExtra("ownerId", ownerID);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else if (substring.contains(DOCS)) {
                    String docsUrl = substring.substring(substring.lastIndexOf(DOCS) + DOCS.length());
                    int finish = docsUrl.lastIndexOf("?");
                    if (finish < 1) {
                        finish = docsUrl.length();
                    }
                    String ownerID = docsUrl.substring(0, finish);
                    Intent intent = new Intent(DisplayMetrics.getContext(), DocsActivity.class);
                    intent.putExtra("ownerId", ownerID);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else if (substring.contains(FRIENDS)) {
                    String friendsUrl = substring.substring(substring.lastIndexOf(FRIENDS) + FRIENDS.length());

                    // Adding 3 skips "id=". For "?id=42&section=all", idIndex is 4 and the id
                    // becomes "42"; without "id=" it is 2 and the stored id is used.
                    int idIndex = friendsUrl.indexOf(ID + EQUALLY) + 3;
                    if (idIndex > 2 && friendsUrl.length() > idIndex) {
                        String friendId = friendsUrl.substring(idIndex);
                        // The id is cut at the first "&". If no "&" follows, or one sits at index
                        // 0, the whole remainder is kept.
                        int finish = friendId.indexOf("&");
                        if (finish < 1) {
                            finish = friendId.length();
                        }
                        String ownerID = friendId.substring(0, finish);
                        new ClickFriends(DisplayMetrics.getContext(), ownerID);
                        result.onResult(true);
                    } else {
                        new ClickFriends(DisplayMetrics.getContext(), SharedHelper.getString("ownerId", null));
                        result.onResult(true);
                    }
                } else if (substring.contains(GROUPS)) {
                    String groupsUrl = substring.substring(substring.lastIndexOf(GROUPS) + GROUPS.length());

                    // Same "id=" offset arithmetic and "&" cut as in the friends branch.
                    int idIndex = groupsUrl.indexOf(ID + EQUALLY) + 3;
                    if (idIndex > 2 && groupsUrl.length() > idIndex) {
                        String groupsId = groupsUrl.substring(idIndex);
                        int finish = groupsId.indexOf("&");
                        if (finish < 1) {
                            finish = groupsId.length();
                        }
                        String ownerID = groupsId.substring(0, finish);
                        Intent intent = new Intent(DisplayMetrics.getContext(), GroupsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ownerId", ownerID);
                        DisplayMetrics.getContext().startActivity(intent);
                        result.onResult(true);
                    } else {
                        Intent intent = new Intent(DisplayMetrics.getContext(), GroupsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ownerId", SharedHelper.getString("ownerId", null));
                        DisplayMetrics.getContext().startActivity(intent);
                        result.onResult(true);
                    }
                } else if (substring.contains(PHOTOS)) {
                    String photosUrl = substring.substring(substring.lastIndexOf(PHOTOS) + PHOTOS.length());
                    int finish = photosUrl.lastIndexOf("?");
                    if (finish < 1) {
                        finish = photosUrl.length();
                    }
                    String ownerID = photosUrl.substring(0, finish);
                    Intent intent = new Intent(DisplayMetrics.getContext(), PhotosActivity.class);
                    intent.putExtra("ownerId", ownerID);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DisplayMetrics.getContext().startActivity(intent);
                    result.onResult(true);
                } else {
                    // Resolve the screen name via the API, falling back to parsing club/event/id prefixes
                    String screenUrl = substring;
                    // The whole remainder, query included, is sent as screen_name; for
                    // "vk.com/somename" that is "somename". screenUrl keeps the same text so the
                    // fallback parses exactly what was looked up.
                    VKRequest requestScreenName = new VKRequest("utils.resolveScreenName", VKParameters.from("screen_name", substring));
                    requestScreenName.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                // A response that is not an object, a missing type, unreadable
                                // JSON or a request error all fall back to checkGroupOrUser; a
                                // known type other than user or group reports false instead.
                                if (response.json.get("response") instanceof JSONObject) {
                                    if (!response.json.getJSONObject("response").isNull("type")) {
                                        String type = response.json.getJSONObject("response").getString("type");
                                        String id = response.json.getJSONObject("response").getString("object_id");
                                        if (type.equals("user")) {
                                            new ClickUser(DisplayMetrics.getContext(), id);
                                            result.onResult(true);
                                        } else if (type.equals("group")) {
                                            // Groups are opened with a "-" prefix on the id, the
                                            // same convention checkGroupOrUser uses for club and
                                            // event links.
                                            new ClickUser(DisplayMetrics.getContext(), "-" + id);
                                            result.onResult(true);
                                        } else {
                                            result.onResult(false);
                                        }
                                    } else {
                                        checkGroupOrUser(screenUrl, result);
                                    }
                                } else {
                                    checkGroupOrUser(screenUrl, result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                checkGroupOrUser(screenUrl, result);
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            checkGroupOrUser(screenUrl, result);
                        }
                    });
                }
            }
        } else {
            result.onResult(false);
        }
    }

    /**
     * The first keyword found among club, event and id wins. The id is the text after its last
     * occurrence, cut at the last "?": "club123" gives "-123" and "id42" gives "42". Because the
     * test is contains, "id" also matches inside a longer name.
     */
    private static void checkGroupOrUser(String url, VkUrl.Result result) {
        // When none of the three keywords appears, false is reported and nothing is opened.
        if (url.contains(CLUB) || url.contains(EVENT) || url.contains(ID)) {
            String type = "";
            // Communities get a negative owner id, users do not
            String prefix = "-";
            if (url.contains(CLUB)) {
                type = CLUB;
            } else if (url.contains(EVENT)) {
                type = EVENT;
            } else if (url.contains(ID)) {
                type = ID;
                prefix = "";
            }
            String groupUrl = url.substring(url.lastIndexOf(type) + type.length());
            int finish = groupUrl.lastIndexOf("?");
            if (finish < 1) {
                finish = groupUrl.length();
            }
            String id = prefix + groupUrl.substring(0, finish);
            new ClickUser(DisplayMetrics.getContext(), id);
            result.onResult(true);
        } else {
            result.onResult(false);
        }
    }

    /**
     * Sends the full link text to execute.joinChatByInviteLink. On success chatIdListener gets an
     * Intent for MessengerActivity; on any other outcome it gets null. On error code 6 the call
     * repeats, so the listener is only called once a retry settles.
     */
    private static void getChatIntent(String link, ChatIdListener chatIdListener) {
        VKRequest request = new VKRequest("execute.joinChatByInviteLink", VKParameters.from("link", link));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // A non-null members_count is the success signal; only then are id, photo_100
                    // and title read, and a missing field throws JSONException, which yields null.
                    if (!response.json.getJSONObject("response").isNull("members_count")) {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(DisplayMetrics.getContext(), MessengerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle.putString("chatID", response.json.getJSONObject("response").getString("id"));
                        bundle.putString("userPhoto", response.json.getJSONObject("response").getString("photo_100"));
                        bundle.putString("title", response.json.getJSONObject("response").getString("title"));
                        bundle.putString("chatUsersCount", response.json.getJSONObject("response").getString("members_count"));
                        // Every chat opened this way starts with an empty startMessageId and
                        // simpleMessage set to true.
                        bundle.putString("startMessageId", "");
                        bundle.putBoolean("simpleMessage", true);
                        intent.putExtras(bundle);
                        chatIdListener.onResult(intent);
                    } else {
                        chatIdListener.onResult(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    chatIdListener.onResult(null);
                }
            }

            @Override
            public void onError(VKError error) {
                // Error code 6 (too many requests): retry after a short delay
                if (error.toString().contains("code: 6")) {
                    // The retry reuses the same link and listener. new Handler() uses the calling
                    // thread's Looper and throws if that thread has none.
                    new Handler().postDelayed(() -> {
                        getChatIntent(link, chatIdListener);
                    }, 500);
                } else {
                    chatIdListener.onResult(null);
                }
                // super.onError runs after the retry has been scheduled or null has been
                // delivered.
                super.onError(error);
            }
        });
    }

    /**
     * Receives the prepared chat Intent, or null when the join request did not succeed.
     */
    private interface ChatIdListener {
        void onResult(Intent intent);
    }

    /**
     * handled is true when a branch acted on the link, or started the chat join, and false when no
     * branch recognized it.
     */
    public interface Result {
        void onResult(boolean handled);
    }
}
