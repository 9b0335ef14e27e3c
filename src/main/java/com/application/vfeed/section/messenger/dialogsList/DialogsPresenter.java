/*
 * Requests dialog pages from the VK API through the VK SDK, parses each conversation into a
 * DialogsModel and passes the rows to the attached DialogsFragment, keeping its own copy for long
 * poll checks. Responses that arrive while no view is attached are dropped, and detachView also
 * stops the long poll. Long poll events either change single rows through the view or reload the
 * current filter from the start. Search chains two requests and hands both result lists to a
 * callback. A tap builds the extras for MessengerActivity, and a long tap marks the dialog read or
 * deletes it, then reloads.
 */
package com.application.vfeed.section.messenger.dialogsList;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.section.messenger.LongPollHelper;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the dialog list from messages.getConversations (filter all, important or unanswered by
 * FvdFlag's messages type), keeps it current from the long poll, searches, and opens a dialog. In
 * pick-a-recipient mode the chosen dialog opens with the forwarded messages or the shared text.
 */
public class DialogsPresenter {
    /**
     * These profile fields are requested with every call and read in the user branch of
     * parseConversation.
     */
    private static final String FIELDS = "photo_100,online,online_mobile,last_seen,sex";
    /**
     * The page size for the filtered lists and for search, and the smallest number of rows a
     * reload asks for.
     */
    private static final int COUNT = 20;

    private DialogsFragment view;
    private LongPollHelper longPollHelper;
    /**
     * Forwarded messages meant for the dialog the user picks. This and actionSendText are both
     * cleared by the next itemClick.
     */
    private AttachmentModel attachmentModelFvdMessage;
    private String actionSendText;
    /**
     * Rows loaded so far, used to tell whether a long poll message belongs to a shown dialog.
     */
    private ArrayList<DialogsModel> dialogs = new ArrayList<>();

    public interface SearchResult {
        void onResult(ArrayList<DialogsModel> dialogs, ArrayList<DialogsModel> messages);
    }

    public void attachView(DialogsFragment view) {
        this.view = view;
    }

    /**
     * The long poll is stopped first so that none of its callbacks runs against a view that is
     * already gone.
     */
    public void detachView() {
        destroyLongPoll();
        view = null;
    }

    public void setAttachmentModelFvdMessage(AttachmentModel attachmentModelFvdMessage) {
        this.attachmentModelFvdMessage = attachmentModelFvdMessage;
    }

    public void setActionSendText(String actionSendText) {
        this.actionSendText = actionSendText;
    }

    public void loadDialogs(int count) {
        loadDialogs(count, 0);
    }

    public void loadDialogs(int count, int offset) {
        getConversations("all", count, offset);
    }

    public void getImportant(int offset) {
        getConversations("important", COUNT, offset);
    }

    public void getUnanswered(int offset) {
        getConversations("unanswered", COUNT, offset);
    }

    /**
     * Offset 0 replaces the list, any other offset appends to it.
     */
    private void getConversations(String filter, int count, int offset) {
        // Math.max turns a count of 0 into 1. extended=1 makes the response include the profiles
        // and groups used for names and photos.
        VKRequest request = new VKRequest("messages.getConversations", VKParameters.from(
                "filter", filter,
                "count", Math.max(count, 1),
                "offset", offset,
                "extended", 1,
                "fields", FIELDS));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (view == null) return;
                try {
                    JSONObject res = response.json.getJSONObject("response");
                    JSONArray items = res.getJSONArray("items");
                    // A missing profiles or groups array is replaced by an empty one, so find
                    // returns null instead of throwing.
                    JSONArray profiles = res.optJSONArray("profiles") == null ? new JSONArray() : res.getJSONArray("profiles");
                    JSONArray groups = res.optJSONArray("groups") == null ? new JSONArray() : res.getJSONArray("groups");
                    ArrayList<DialogsModel> models = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        // Each item wraps a conversation together with its last message. When
                        // last_message is absent it is null, and the row gets no text, date or
                        // read state.
                        models.add(parseConversation(items.getJSONObject(i).getJSONObject("conversation"),
                                items.getJSONObject(i).optJSONObject("last_message"), profiles, groups));
                    }
                    view.hideProgressBar();
                    if (offset == 0) {
                        dialogs = new ArrayList<>(models);
                        view.showDialogs(models);
                    } else {
                        dialogs.addAll(models);
                        view.addDialogs(models);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (view != null) {
                    view.hideProgressBar();
                    // Too many requests per second: try again a second later.
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getConversations(filter, count, offset), 1000);
                }
            }
        });
    }

    /**
     * messages.searchConversations gives the dialogs, then messages.search (extended) the found
     * messages; both come back together.
     */
    public void searchMessages(String query, SearchResult searchResult) {
        VKRequest request = new VKRequest("messages.searchConversations", VKParameters.from(
                "q", query,
                "count", COUNT,
                "extended", 1,
                "fields", FIELDS));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Created outside the try block, so a parse failure still passes on the rows
                // parsed so far.
                ArrayList<DialogsModel> foundDialogs = new ArrayList<>();
                try {
                    JSONObject res = response.json.getJSONObject("response");
                    JSONArray items = res.getJSONArray("items");
                    JSONArray profiles = res.optJSONArray("profiles") == null ? new JSONArray() : res.getJSONArray("profiles");
                    JSONArray groups = res.optJSONArray("groups") == null ? new JSONArray() : res.getJSONArray("groups");
                    for (int i = 0; i < items.length(); i++) {
                        // Search items are bare conversation objects with no last message, so
                        // these rows carry no text, date or read state.
                        foundDialogs.add(parseConversation(items.getJSONObject(i), null, profiles, groups));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message search runs even when parsing the conversations failed.
                searchInMessages(query, foundDialogs, searchResult);
            }
        });
    }

    private void searchInMessages(String query, ArrayList<DialogsModel> foundDialogs, SearchResult searchResult) {
        VKRequest request = new VKRequest("messages.search", VKParameters.from(
                "q", query,
                "count", COUNT,
                "extended", 1,
                "fields", FIELDS));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Only this second step checks for a view, so a screen that has been detached gets
                // no result.
                if (view == null) return;
                ArrayList<DialogsModel> foundMessages = new ArrayList<>();
                try {
                    JSONObject res = response.json.getJSONObject("response");
                    JSONArray items = res.getJSONArray("items");
                    JSONArray profiles = res.optJSONArray("profiles") == null ? new JSONArray() : res.getJSONArray("profiles");
                    JSONArray groups = res.optJSONArray("groups") == null ? new JSONArray() : res.getJSONArray("groups");
                    JSONArray conversations = res.optJSONArray("conversations") == null ? new JSONArray() : res.getJSONArray("conversations");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject message = items.getJSONObject(i);
                        JSONObject conversation = null;
                        for (int j = 0; j < conversations.length(); j++) {
                            // Matching is by peer id, and when several entries share the id the
                            // last one wins.
                            if (conversations.getJSONObject(j).getJSONObject("peer").getLong("id") == message.getLong("peer_id"))
                                conversation = conversations.getJSONObject(j);
                        }
                        // A peer is built from the bare id so parseConversation can still read a
                        // type: 2000000007 becomes chat 7, -15 becomes group 15, and 42 becomes
                        // user 42. Such chat rows have no chat_settings and so no title.
                        if (conversation == null) {
                            long peerId = message.getLong("peer_id");
                            JSONObject peer = new JSONObject()
                                    .put("id", peerId)
                                    .put("type", peerId > 2000000000L ? "chat" : peerId < 0 ? "group" : "user")
                                    .put("local_id", peerId > 2000000000L ? peerId - 2000000000L : Math.abs(peerId));
                            conversation = new JSONObject().put("peer", peer);
                        }
                        DialogsModel model = parseConversation(conversation, message, profiles, groups);
                        // A non-zero messageId marks the row as a search hit: itemClick opens the
                        // history at that message, and the adapter's long poll lookup skips the
                        // row.
                        model.setMessageId(message.getInt("id"));
                        model.setUnreadCount(0);
                        foundMessages.add(model);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even when parsing failed, with whatever the two lists hold at that point.
                searchResult.onResult(foundDialogs, foundMessages);
            }
        });
    }

    /**
     * One conversation object (peer, unread_count, in_read/out_read, chat_settings) with its last
     * message, if any, and the names and photos from profiles/groups.
     */
    private DialogsModel parseConversation(JSONObject conversation, JSONObject lastMessage, JSONArray profiles, JSONArray groups) throws JSONException {
        DialogsModel model = new DialogsModel();
        JSONObject peer = conversation.getJSONObject("peer");
        long peerId = peer.getLong("id");
        model.setPeerId((int) peerId);
        // optInt yields 0 when the field is missing.
        model.setUnreadCount(conversation.optInt("unread_count"));
        switch (peer.getString("type")) {
            case "chat":
                // local_id is used when present; otherwise the offset is subtracted, so 2000000005
                // gives 5.
                model.setChatId(String.valueOf(peer.optLong("local_id", peerId - 2000000000L)));
                if (!conversation.isNull("chat_settings")) {
                    JSONObject chatSettings = conversation.getJSONObject("chat_settings");
                    model.setTitle(chatSettings.optString("title"));
                    model.setMembersCount(String.valueOf(chatSettings.optInt("members_count")));
                    if (!chatSettings.isNull("photo"))
                        model.setPhoto(chatSettings.getJSONObject("photo").optString("photo_100"));
                    ArrayList<String> chatPhotos = new ArrayList<>();
                    JSONArray activeIds = chatSettings.optJSONArray("active_ids");
                    // Stops after three photos. Ids with no matching profile are skipped, so fewer
                    // than three may be collected.
                    for (int i = 0; activeIds != null && i < activeIds.length() && chatPhotos.size() < 3; i++) {
                        JSONObject profile = find(profiles, activeIds.getLong(i));
                        if (profile != null) chatPhotos.add(profile.optString("photo_100"));
                    }
                    model.setChatPhotos(chatPhotos);
                }
                break;
            case "group":
                model.setUserId(String.valueOf(peerId));
                // A community's peer id is negative, while the groups array uses positive ids:
                // peer -123 is looked up as 123.
                JSONObject group = find(groups, Math.abs(peerId));
                if (group != null) {
                    model.setTitle(group.optString("name"));
                    model.setPhoto(group.optString("photo_100"));
                }
                break;
            // Handles "user" and any other type the response may carry.
            default:
                model.setUserId(String.valueOf(peerId));
                JSONObject profile = find(profiles, peerId);
                if (profile != null) {
                    model.setTitle(profile.optString("first_name") + " " + profile.optString("last_name"));
                    model.setPhoto(profile.optString("photo_100"));
                    model.setOnline(profile.optInt("online") == 1);
                    model.setOnlineMobile(profile.optInt("online_mobile") == 1);
                    model.setSex(String.valueOf(profile.optInt("sex")));
                    if (!profile.isNull("last_seen"))
                        model.setLastSeen(profile.getJSONObject("last_seen").optLong("time"));
                }
                break;
        }
        if (lastMessage != null) {
            model.setDate(lastMessage.optLong("date"));
            model.setOut(lastMessage.optInt("out") == 1);
            String body = lastMessage.optString("text", "");
            // Empty text is replaced by a label, checked in this order: chat action first, then
            // forwarded messages, then attachments. If none of these is present, the body stays
            // empty.
            if (body.isEmpty()) {
                if (!lastMessage.isNull("action"))
                    body = "Действие в беседе";
                else if (lastMessage.optJSONArray("fwd_messages") != null && lastMessage.getJSONArray("fwd_messages").length() > 0)
                    body = "Пересланные сообщения";
                else if (lastMessage.optJSONArray("attachments") != null && lastMessage.getJSONArray("attachments").length() > 0)
                    body = "Вложение";
            }
            model.setBody(body);
            int lastId = lastMessage.optInt("id");
            // Example: an outgoing last message with id 100 counts as read when out_read is 100
            // and as unread when out_read is 99. A missing read mark counts as 0, so any positive
            // id is unread.
            model.setRead(model.isOut() ? conversation.optInt("out_read") >= lastId : conversation.optInt("in_read") >= lastId);
        }
        return model;
    }

    /**
     * Compares optLong("id"), so an entry without an id counts as 0. Returns the first match, or
     * null when there is none.
     */
    private JSONObject find(JSONArray array, long id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optLong("id") == id)
                return array.getJSONObject(i);
        }
        return null;
    }

    /**
     * Only the dialog list (type 0) follows the long poll: new messages move their rows up
     * (a message from a dialog not shown reloads the list), online and typing flags change the
     * rows, and read events reload it.
     */
    public void initLongPollListener() {
        // Calling this again replaces the earlier helper, so two listeners never run at once.
        destroyLongPoll();
        longPollHelper = new LongPollHelper((messageModels, longPollActs) -> {
            if (view == null || FvdFlag.getMessagesType() != 0) return;
            // The helper's null message list is treated as a request for a full reload.
            if (messageModels == null) {
                reload();
                return;
            }
            if (messageModels.size() > 0) {
                // The check is all or nothing: one message from a peer not in the list turns the
                // whole batch into a reload, since the adapter can only move rows it already has.
                boolean known = true;
                for (GlobalMessageModel message : messageModels) {
                    // The peer id is derived the same way as in DialogsAdapter.addLongPoll, so
                    // both agree on which row is meant.
                    int peerId = Integer.valueOf(message.getChatId() != null ? message.getChatId() : message.getUserID());
                    boolean found = false;
                    for (DialogsModel dialog : dialogs) {
                        if (dialog.getPeerId() == peerId) found = true;
                    }
                    if (!found) known = false;
                }
                if (known)
                    view.addLongPollMessages(messageModels);
                else
                    reload();
            }
            // Acts are handled after the messages of the same event. Each code selects a change: 6
            // and 7 reload, 8 and 9 pass status 0 and 1 for the act's id, 61 and 62 start the
            // typing label for a user or a chat. Other codes are ignored.
            for (LongPollHelper.LongPollAct act : longPollActs) {
                switch (act.getCode()) {
                    case 6:
                    case 7:
                        reload();
                        break;
                    case 8:
                        view.setOnlineStatusLongPoll(0, act.getId());
                        break;
                    case 9:
                        view.setOnlineStatusLongPoll(1, act.getId());
                        break;
                    case 61:
                        setWrite(act.getId());
                        break;
                    case 62:
                        // A chat typing act carries the local chat number, so the offset is added
                        // to match peerId: chat 5 becomes 2000000005.
                        setWrite(2000000000 + Integer.valueOf(act.getChatId()));
                        break;
                }
            }
        });
    }

    /**
     * VK repeats the typing event every few seconds while typing goes on, so the flag is dropped
     * 5 s after it came.
     */
    private void setWrite(int peerId) {
        // Status 2 sets the label, and status 3 clears it after the delay. Each call schedules its
        // own clear, and the clear is skipped if the view has been detached by then.
        view.setOnlineStatusLongPoll(2, peerId);
        new Handler().postDelayed(() -> {
            if (view != null) view.setOnlineStatusLongPoll(3, peerId);
        }, 5000);
    }

    /**
     * Always starts again at offset 0 with the filter currently selected.
     */
    private void reload() {
        if (view == null) return;
        switch (FvdFlag.getMessagesType()) {
            case 1:
                getImportant(0);
                break;
            case 2:
                getUnanswered(0);
                break;
            default:
                // If 45 rows are shown, 45 are requested so the pages already scrolled through
                // stay; with fewer than 20 shown, 20 are requested. The important and unanswered
                // filters reload only their first 20.
                loadDialogs(Math.max(COUNT, view.getAdapterCount()));
                break;
        }
    }

    /**
     * Repeated calls do nothing once the helper has been released.
     */
    public void destroyLongPoll() {
        if (longPollHelper != null) {
            longPollHelper.destroy();
            longPollHelper = null;
        }
    }

    /**
     * Opens the dialog. A found message opens the history at that message; in pick-a-recipient
     * mode the attachment (forwarded messages) or the text goes with it.
     */
    public void itemClick(DialogsModel model) {
        if (view == null || view.getActivity() == null) return;
        Bundle bundle = new Bundle();
        // A non-null chatId selects the chat extras; otherwise the user extras are sent.
        if (model.getChatId() != null) {
            bundle.putString("chatID", model.getChatId());
            bundle.putString("chatUsersCount", model.getMembersCount());
            bundle.putStringArrayList("chatPhotos", model.getChatPhotos());
        } else {
            bundle.putString("userID", model.getUserId());
            bundle.putString("online", model.isOnline() ? "1" : "0");
            bundle.putLong("lastSeen", model.getLastSeen());
            bundle.putString("sex", model.getSex());
            // The key is added only when the flag is set, so the absence of the key means not
            // mobile.
            if (model.isOnlineMobile()) bundle.putString("onlineMobile", "1");
        }
        bundle.putString("title", model.getTitle());
        bundle.putString("userPhoto", model.getPhoto());
        // An empty string when the row is not a search hit.
        bundle.putString("startMessageId", model.getMessageId() > 0 ? String.valueOf(model.getMessageId()) : "");
        bundle.putBoolean("simpleMessage", model.getMessageId() == 0);
        // The attachment takes priority: when both are set, only the forwarded messages are sent.
        if (attachmentModelFvdMessage != null)
            bundle.putSerializable("attachmentModel", attachmentModelFvdMessage);
        else if (actionSendText != null)
            bundle.putString("actionTextSend", actionSendText);
        Intent intent = new Intent(view.getActivity(), MessengerActivity.class);
        intent.putExtras(bundle);
        view.startActivityForResult(intent, 0);
        // Cleared after the activity starts, so the next tap opens a dialog without sending
        // anything.
        attachmentModelFvdMessage = null;
        actionSendText = null;
    }

    public void itemLongClick(DialogsModel model) {
        if (view == null || view.getActivity() == null) return;
        String[] items = {"Отметить как прочитанное", "Удалить диалог"};
        new AlertDialog.Builder(view.getActivity())
                .setTitle(model.getTitle())
                .setItems(items, (dialog, which) -> {
                    // The first list item marks the dialog read; any other choice deletes it.
                    String method = which == 0 ? "messages.markAsRead" : "messages.deleteConversation";
                    VKRequest request = new VKRequest(method, VKParameters.from("peer_id", model.getPeerId()));
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            // Reloads only on success, using the current filter.
                            reload();
                        }
                    });
                })
                .show();
    }
}
