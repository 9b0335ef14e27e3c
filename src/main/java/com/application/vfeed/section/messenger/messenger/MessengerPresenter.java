/*
 * Drives one conversation screen, either a direct dialog with a user or a group chat, for
 * MessengerActivity. Once attachView has bound the activity and ids, loadMessages shows the cached
 * rows from MessengerModel's database first. It then fetches the server's newest page, re-sends
 * messages queued by ParcelSharedSentMessage and starts a LongPollHelper that pushes new messages
 * and events. The methods share three pieces of state: view, which is nulled by detachView and
 * checked by the asynchronous callbacks before they touch the UI; startMessageId, the anchor for
 * history requests; and the single long-poll helper. Sending goes through
 * BackgroundSendMessageService or direct VKRequest calls, and most message actions reload history
 * when they finish.
 */
package com.application.vfeed.section.messenger.messenger;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.section.messenger.LongPollHelper;
import com.application.vfeed.section.messenger.chat_settings.ChatSettingsActivity;
import com.application.vfeed.section.messenger.dialog_settings.DialogSettingsActivity;
import com.application.vfeed.section.messenger.dialogsList.FvdFlag;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageReceiver;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageResult;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageService;
import com.application.vfeed.section.messenger.messenger.background_send_message.ParcelSharedSentMessage;
import com.application.vfeed.section.messenger.messenger.background_send_message.SendAttachesDataHelper;
import com.application.vfeed.section.messenger.messenger.background_send_message.SentMessageModel;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.OnlineCheck;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A non-null chatID means chat mode, and then the server is addressed with peer id 2000000000 plus
 * the chat id. Otherwise userID is the peer. userID also keys the per-dialog read settings in
 * getMarkAsReadMode.
 */
public class MessengerPresenter {

    /**
     * Set by attachView and nulled by detachView, so a callback that finishes after the screen
     * closes finds null and stops.
     */
    private MessengerActivity view;
    private MessengerModel model;
    private LongPollHelper longPollHelper;

    private String userID;
    private String chatID;
    /**
     * Anchor passed to every model.getHistory call. Null after detachView; an empty string is what
     * the code stores when it wants the newest page.
     */
    private String startMessageId;

    /**
     * Registered once per attach. Null means no receiver is registered, which lets attachView and
     * detachView pair up.
     */
    private BackgroundSendMessageReceiver backgroundSendMessageReceiver;

    /**
     * Result code that forwardItems hands to setResult before finishing the activity.
     */
    private final int FWD_MESSAGE = 991;
    /**
     * When true, detachView skips the mark-as-read it would otherwise send in close mode.
     */
    private boolean notMarkAsReadWhenClose;
    // False from the cached rows until the server's page is shown: no older page is asked for
    // from a cached list that page replaces.
    private boolean historyShown;

    public MessengerPresenter() {
        model = new MessengerModel();
    }

    /**
     * Binds the activity and the dialog ids, registers the send-result receiver and clears this
     * user's notification. Call it before loadMessages, because later methods read userID and
     * chatID, and the callbacks need view.
     */
    public void attachView(MessengerActivity view, String _userId, String _chatId, String _startMessageId) {
        this.view = view;
        userID = _userId;
        chatID = _chatId;
        // The caller's anchor is taken only while none is held; a value set earlier, for example
        // by a send result, survives a repeated attachView call that has no detachView in between.
        if (startMessageId == null) startMessageId = _startMessageId;

        // Only registers when no receiver exists. The filter action "intentSendNewMessageResult"
        // with the default category must match what the send service broadcasts. If registration
        // throws, the activity is finished, since the screen can't learn send results without it.
        if (backgroundSendMessageReceiver == null) {
            backgroundSendMessageReceiver = new BackgroundSendMessageReceiver();
            IntentFilter intentFilter =
                    new IntentFilter("intentSendNewMessageResult");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                MessengerPresenter.this.view.registerReceiver(backgroundSendMessageReceiver, intentFilter);
            } catch (Exception e) {
                if (view != null)
                    view.finish();
            }
        }

        // Each send result moves the anchor and reloads the newest page without rewriting the
        // cache. Null, "" and "0" all become "", while other ids are parsed and re-printed, so
        // "0042" becomes "42".
        backgroundSendMessageReceiver.getResult(new BackgroundSendMessageResult() {
            @Override
            public void onResult(String _startMessageId) {
                if (view != null) {
                    if (_startMessageId == null
                            || _startMessageId.isEmpty()
                            || _startMessageId.equals("0"))
                        startMessageId = "";
                    else
                        startMessageId = String.valueOf(Integer.valueOf(_startMessageId));
                    getHistory(false);
                }
            }

            @Override
            public void onError() {
                // A failed background send only reports the error; the pending bubble is left as
                // it is.
                if (view != null)
                    view.lastMessagesError();
            }
        });

        // The user id is parsed and used as the id of the notification to cancel. In chat mode
        // userID may be null and nothing is cancelled, and a non-numeric id is only logged.
        if (userID != null) {
            try {
                int number = Integer.valueOf(userID);
                NotificationManager notificationManager = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the receiver is unregistered while view still refers to the activity, and
     * userID is kept so the read mode can still be looked up after view is cleared.
     */
    public void detachView() {
        if (backgroundSendMessageReceiver != null && view != null)
            view.unregisterReceiver(backgroundSendMessageReceiver);
        backgroundSendMessageReceiver = null;
        view = null;
        destroyLongPoll();
        // Cleared so that the next attachView adopts the anchor its caller passes.
        startMessageId = null;
        // Close mode sends a single mark-as-read as the dialog is left, unless
        // setNotMarkAsReadWhenClose(true) asked to skip it.
        if (getMarkAsReadMode(userID) == SettingsShared.READ_WHEN_DIALOG_CLOSE && !notMarkAsReadWhenClose)
            markAsRead();
    }

    /**
     * Stores the same empty anchor that the send-result handler uses for null, empty or "0" ids,
     * so the next history load is not tied to an earlier position.
     */
    public void clearStartMessageId() {
        startMessageId = "";
    }

    /**
     * Two phases: the cached rows are shown first, then getHistory(true) replaces them with the
     * server's page and rewrites the cache. If Realm throws while reading, the method falls back
     * to getHistory(false), so a broken database is never written to. The long-poll callback and
     * removeItems also call this for a full reload.
     */
    public void loadMessages() {
        // Blocks upward paging until getHistory marks the server page as shown, so no older page
        // is fetched for a cached list that is about to be replaced.
        historyShown = false;
        try {
            model.getFromDB(userID, chatID, new MessengerModel.GetFromDBCallback() {
                @Override
                public void onLoad(ArrayList<GlobalMessageModel> _messengerModels) {
                    if (view != null) {
                        // An empty cache shows nothing, but the server fetch below still runs.
                        if (_messengerModels.size() > 0) {
                            new VoiceLayouts().voiceViews(_messengerModels, new VoiceLayouts.OnResult() {
                                @Override
                                public void result(ArrayList<GlobalMessageModel> messageModels) {
                                    // If voice-layout processing yields null, the cached rows are
                                    // not shown; the server page follows either way.
                                    if (view != null && messageModels != null) {
                                        if (getMarkAsReadMode(userID) == SettingsShared.READ_WHEN_DIALOG_OPEN)
                                            markAsRead();
                                        view.showMessages(messageModels, null);
                                    }
                                }
                            });
                        }
                        // Runs whether or not the cache had rows, and only after the database read
                        // has returned.
                        getHistory(true);
                    }
                }
            });
        } catch (RealmError e) {
            getHistory(false);
            e.printStackTrace();
        } catch (RealmFileException e) {
            getHistory(false);
            e.printStackTrace();
        }
    }

    /**
     * Derives the peer id: a chat with id 5 gives 2000000005, a user with id 42 gives 42, and with
     * neither id set it stays 0. An error whose text contains "code: 6" is retried every 500 ms
     * with no limit. A parse failure or other exception is only logged.
     */
    public void markAsRead() {
        try {
            int peerId = 0;
            if (chatID == null) {
                if (userID != null)
                    peerId = Integer.valueOf(userID);
            } else {
                peerId = 2000000000 + Integer.valueOf(chatID);
            }

            VKRequest vkRequest = new VKRequest("messages.markAsRead", VKParameters.from(
                    "peer_id", peerId));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    super.onError(error);

                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> markAsRead(), 500);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNotMarkAsReadWhenClose(boolean notMarkAsReadWhenClose) {
        this.notMarkAsReadWhenClose = notMarkAsReadWhenClose;
    }

    /**
     * Loads the page at offset 0 from startMessageId and shows it with the pinned message. It then
     * marks history as shown, re-sends the first queued unsent message, optionally rewrites the
     * cache, and restarts long polling. With saveToDB false the database is left untouched, which
     * is what the send-result and fallback paths use.
     */
    private void getHistory(boolean saveToDB) {
        model.getHistory(startMessageId, userID, chatID, 0,
                new MessengerModel.HistoryCallback() {
                    @Override
                    public void onResult(ArrayList<GlobalMessageModel> _messengerModels,
                                          String _startMessageId, boolean canWrite,
                                          GlobalMessageModel pinnedMessage, String chatState) {
                        // The server's anchor is adopted unconditionally, even when the view is
                        // already gone, unlike the paging load, which ignores empty or "0"
                        // anchors.
                        startMessageId = _startMessageId;
                        if (view == null) return;
                        view.setChatState(chatState);
                        view.setCanWrite(canWrite);
                        new VoiceLayouts().voiceViews(_messengerModels, new VoiceLayouts.OnResult() {
                            @Override
                            public void result(ArrayList<GlobalMessageModel> messageModels) {
                                if (view != null) {
                                    if (getMarkAsReadMode(userID) == SettingsShared.READ_WHEN_DIALOG_OPEN)
                                        markAsRead();
                                    // A null result from voice processing falls back to the raw
                                    // server list, so the page is always shown.
                                    if (messageModels == null)
                                        view.showMessages(_messengerModels, pinnedMessage);
                                    else
                                        view.showMessages(messageModels, pinnedMessage);
                                    // From here on, loadMessages(offset, true) may page upward.
                                    historyShown = true;
                                    // Unsent messages stored for this dialog are looked up after
                                    // the page is shown, so their pending bubbles appear below the
                                    // loaded history. Only position 0 is handed to send here.
                                    new ParcelSharedSentMessage().getMessages(chatID, userID, new ParcelSharedSentMessage.ResultList() {
                                        @Override
                                        public void onSuccess(ArrayList<SentMessageModel> models) {
                                            if (view != null)
                                                send(models, 0);
                                        }

                                        @Override
                                        public void onError(String _error) {
                                        }
                                    });

                                    // Only the processed list is cached, and only for the initial
                                    // load. addToDB runs inside onClear, so the rows are added
                                    // after the old cache for this dialog has been cleared and the
                                    // two steps never interleave.
                                    if (saveToDB && messageModels != null) {
                                        try {
                                            model.clearDB(userID, chatID, new MessengerModel.ClearDBCallback() {
                                                @Override
                                                public void onClear() {
                                                    model.addToDB(messageModels);
                                                }
                                            });
                                        } catch (RealmError e) {
                                            e.printStackTrace();
                                        } catch (RealmFileException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Long polling starts only after a page is on screen, so
                                    // pushed messages are appended to current history.
                                    startLongpollListener();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Out-of-range pos, including an empty list, does nothing. The entry at pos is shown as
     * pending and handed to BackgroundSendMessageService, addressed to this dialog (the queue
     * holds only its messages) and under its queue id, which the service deletes once sent.
     */
    private void send(ArrayList<SentMessageModel> sentModels, int pos) {
        if (pos < sentModels.size() && pos >= 0) {
            if (view == null) return;
            // The queued message is shown as a pending bubble before the service is started, using
            // its stored message model as is.
            ArrayList<GlobalMessageModel> res = new ArrayList<>(1);
            res.add(sentModels.get(pos).getGlobalMessageModel());
            view.addLongPollMessages(res);

            // The attachments are copied and registered with SendAttachesDataHelper, while the
            // "attachments" extra is left empty.
            ArrayList<com.application.vfeed.post.AttachmentModel> attachmentModels = new ArrayList<>(sentModels.get(pos).getAttachmentModel());
            SendAttachesDataHelper.addAttachmentModels(attachmentModels);
            DisplayMetrics.getContext().startService(new Intent(DisplayMetrics.getContext(),
                    BackgroundSendMessageService.class)
                    .putExtra("userId", chatID != null ? "" : userID)
                    .putExtra("chatId", chatID != null ? chatID : "")
                    .putExtra("text", sentModels.get(pos).getGlobalMessageModel().getBody())
                    .putExtra("attachments", "")
                    .putExtra("startMessageId", sentModels.get(pos).getGlobalMessageModel().getSendParcelId()));
        }
    }

    /**
     * Replaces any running helper with a new one, so only one long-poll connection feeds this
     * presenter. The callback destroys its own helper once the view is gone. It treats a null
     * message list as a request for a full reload. Otherwise it appends the new messages and then
     * applies each act by its code.
     */
    public void startLongpollListener() {
        destroyLongPoll();
        this.longPollHelper = new LongPollHelper((messengerModelsLP, longPollActs) -> {

            if (view == null) {
                if (longPollHelper != null)
                    longPollHelper.destroy();
            } else {
                // A null list reloads everything from cache and server, and the acts of that
                // callback are not processed.
                if (messengerModelsLP == null) {
                    loadMessages();
                    return;
                }
                new VoiceLayouts().voiceViews(messengerModelsLP, new VoiceLayouts.OnResult() {
                    @Override
                    public void result(ArrayList<GlobalMessageModel> messageModels) {
                        if (getMarkAsReadMode(userID) == SettingsShared.READ_WHEN_DIALOG_OPEN)
                            markAsRead();
                        // Voice processing may return null, in which case the raw long-poll list
                        // is passed on.
                        addLongPollMessage(messageModels == null ? messengerModelsLP : messageModels);
                    }
                });

                // Codes 6 and 7 set the read-all flag to true and false. Codes 8, 9 and 61 update
                // status 0, 1 and 2 only when the act's id equals this dialog's user. Code 62 sets
                // status 3 only when the act's chat id equals chatID. Other codes are ignored.
                for (int i = 0; i < longPollActs.size(); i++) {
                    switch (longPollActs.get(i).getCode()) {
                        case 2:
                            // Code 2 clears the anchor and reloads from scratch.
                            startMessageId = "";
                            loadMessages();
                        case 6:
                            view.setReadAllMessages(true);
                            break;
                        case 7:
                            view.setReadAllMessages(false);
                            break;
                        case 8:
                            // Ids are compared as strings, so the act's numeric id is converted
                            // before matching userID.
                            if (userID != null)
                                if (userID.equals(String.valueOf(longPollActs.get(i).getId())))
                                    view.setUserOnlineStatus(0, longPollActs.get(i).getDate(), longPollActs.get(i).getId());
                            break;
                        case 9:
                            if (userID != null)
                                if (userID.equals(String.valueOf(longPollActs.get(i).getId()))) {
                                    view.setUserOnlineStatus(1, longPollActs.get(i).getDate(), longPollActs.get(i).getId());
                                }
                            break;
                        case 61:
                            if (userID != null)
                                if (userID.equals(String.valueOf(longPollActs.get(i).getId())))
                                    view.setUserOnlineStatus(2, 0, longPollActs.get(i).getId());
                            break;
                        case 62:
                            if (chatID != null)
                                if (chatID.equals(String.valueOf(longPollActs.get(i).getChatId())))
                                    view.setUserOnlineStatus(3, 0, longPollActs.get(i).getId());
                            break;
                    }
                }
            }
        });
    }

    /**
     * The whole batch is accepted or dropped based on its first message only. In chat mode that
     * message's chat id minus 2000000000 must equal chatID, so "2000000005" matches chat "5". In
     * user mode it must have no chat id, and its user id must equal userID. Accepted batches are
     * written to the cache and appended to the view; Realm failures are logged and do not stop the
     * append.
     */
    private void addLongPollMessage(ArrayList<GlobalMessageModel> messengerModels) {

        if (view == null || messengerModels.size() <= 0) return;

        if (chatID != null) {
            if (messengerModels.get(0).getChatId() != null
                    && chatID.equals(String.valueOf(Integer.valueOf(messengerModels.get(0).getChatId()) - 2000000000))) {
                try {
                    model.addToDB(messengerModels);
                } catch (RealmError e) {
                    e.printStackTrace();
                } catch (RealmFileException e) {
                    e.printStackTrace();
                }
                view.addLongPollMessages(messengerModels);
            }
        } else {
            if (messengerModels.get(0).getChatId() == null) {
                if (view != null)
                    if (userID.equals(String.valueOf(messengerModels.get(0).getUserID()))) {
                        try {
                            model.addToDB(messengerModels);
                        } catch (RealmError e) {
                            e.printStackTrace();
                        } catch (RealmFileException e) {
                            e.printStackTrace();
                        }
                        view.addLongPollMessages(messengerModels);
                    }
            }
        }
    }

    /**
     * Paging: up uses the caller's offset, once the server's page is shown, while down always
     * uses -50 from startMessageId.
     */
    public void loadMessages(int offsetNumber, boolean up) {
        // Upward paging is ignored until the server's first page is on screen.
        if (up && !historyShown) return;
        int offset = offsetNumber;
        // Downward loads ignore the caller's offset, so a call with 20 and up false still asks for
        // -50.
        if (!up) offset = -50;
        model.getHistory(startMessageId, userID, chatID, offset,
                new MessengerModel.HistoryCallback() {
                    @Override
                    public void onResult(ArrayList<GlobalMessageModel> messengerModels,
                                          String _startMessageId, boolean canWrite, GlobalMessageModel pinMsg, String chatState) {
                        // Null, empty and "0" anchors are ignored here, so a page without a usable
                        // id keeps the current position for the next page.
                        if (_startMessageId != null && !_startMessageId.isEmpty()
                                && !_startMessageId.equals("0")) {
                            startMessageId = _startMessageId;
                        }
                        if (view == null) return;
                        view.setChatState(chatState);
                        view.setCanWrite(canWrite);
                        new VoiceLayouts().voiceViews(messengerModels, new VoiceLayouts.OnResult() {
                            @Override
                            public void result(ArrayList<GlobalMessageModel> messageModels) {
                                if (view != null) {
                                    // Falls back to the unprocessed list, as getHistory does.
                                    if (messageModels == null) messageModels = messengerModels;
                                    view.addMessages(messageModels, up);
                                    try {
                                        // The raw server list is cached, not the voice-processed
                                        // one that was shown.
                                        model.addToDB(messengerModels);
                                    } catch (RealmError e) {
                                        e.printStackTrace();
                                    } catch (RealmFileException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // Paging restarts long polling each time, as long as the view was still
                        // attached when the page arrived.
                        startLongpollListener();
                    }
                });
    }

    /**
     * Sends text and attachments through BackgroundSendMessageService after showing a pending
     * bubble. It does nothing when no view is attached. Long polling is stopped first and not
     * restarted here; when the send-result handler from attachView fires, its getHistory call
     * starts it again.
     */
    public void loadAndSend(String text, ArrayList<com.application.vfeed.post.AttachmentModel> _attachmentModels) {
        destroyLongPoll();

        GlobalMessageModel sendingMessageModel = new GlobalMessageModel();
        sendingMessageModel.setBody(text);
        // Out "1", read state "0" and the sending flags make the bubble render as an unsent
        // outgoing message; the attach flag is set only when there are attachments.
        sendingMessageModel.setOut("1");
        sendingMessageModel.setReadState("0");
        sendingMessageModel.setSendingMsg(true);
        if (_attachmentModels.size() > 0)
            sendingMessageModel.setSendingAttach(true);
        ArrayList<GlobalMessageModel> globalMessageModels = new ArrayList<>(1);
        globalMessageModels.add(sendingMessageModel);

        // A copy is registered with SendAttachesDataHelper, so later changes to the caller's list
        // don't reach it.
        ArrayList<com.application.vfeed.post.AttachmentModel> attachmentModels = new ArrayList<>(_attachmentModels);

        if (view != null) {
            SentMessageModel sentModel = new SentMessageModel();
            // Exactly one of the ids is filled, and the other stays "" in the intent: chat mode
            // sends chatId, otherwise userId.
            String _chatId = "";
            String _userId = "";
            if (chatID != null) {
                _chatId = chatID;
                sentModel.setRecipient(chatID);
            } else {
                _userId = userID;
                sentModel.setRecipient(userID);
            }

            sentModel.setAttachmentModel(_attachmentModels);
            sentModel.setGlobalMessageModel(sendingMessageModel);
            if (view != null) {
                // The pending bubble and the service request carry the same 999_999 id.
                globalMessageModels.get(0).setSendParcelId(999_999);
                view.addLongPollMessages(globalMessageModels);
            }
            SendAttachesDataHelper.addAttachmentModels(attachmentModels);

            DisplayMetrics.getContext().startService(new Intent(DisplayMetrics.getContext(),
                    BackgroundSendMessageService.class)
                    .putExtra("userId", _userId)
                    .putExtra("chatId", _chatId)
                    .putExtra("text", text)
                    .putExtra("startMessageId", 999_999));
        }
    }

    /**
     * Builds the request for the service from the text and attachments, and passes msgId as the
     * "edit" extra. When offline it queues the message instead, with an error status, for a later
     * re-send. A null attachment list is treated as empty. showPreview decides whether a pending
     * bubble and the queue entry's message model are built at all.
     */
    public void sendNewMessage(String text, ArrayList<com.application.vfeed.post.AttachmentModel> attachmentModels,
                               boolean showPreview, int msgId) {
        SentMessageModel sentModel = new SentMessageModel();
        if (attachmentModels == null) attachmentModels = new ArrayList<>();
        ArrayList<GlobalMessageModel> globalMessageModels = new ArrayList<>(1);
        if (showPreview) {
            GlobalMessageModel sendingMessageModel = new GlobalMessageModel();
            sendingMessageModel.setBody(text);
            sendingMessageModel.setOut("1");
            sendingMessageModel.setReadState("0");
            sendingMessageModel.setSendingMsg(true);
            if (attachmentModels.size() > 0)
                sendingMessageModel.setSendingAttach(true);
            globalMessageModels.add(sendingMessageModel);
            sendingMessageModel.setAttachmentModelsReSend(attachmentModels);
            sentModel.setGlobalMessageModel(sendingMessageModel);
            sentModel.setAttachmentModel(attachmentModels);
        }

        // Unused groups stay "", so the service always receives every extra, empty where not
        // needed.
        String att = "";
        String replies = "";
        String geolat = "";
        String geolong = "";
        String _lat = "";
        String _lon = "";
        // Attachments are split into three groups. Location sets lat/long, and a later location
        // replaces an earlier one. Plain attachments are joined with commas, so two entries a and
        // b give "a,b". Entries with a reply count, as built by forwardItems, add their reply ids
        // to fvdIds, joined with commas as well.
        for (int i = 0; i < attachmentModels.size(); i++) {
            if (attachmentModels.get(i).getLatitude() != null) {
                geolat = "lat";
                geolong = "long";
                _lat = attachmentModels.get(i).getLatitude();
                _lon = attachmentModels.get(i).getLongitude();
            } else if (attachmentModels.get(i).getReplyCount() == null && attachmentModels.get(i).getAttachment() != null && !attachmentModels.get(i).getAttachment().isEmpty()) {
                if (!att.isEmpty())
                    att += ",";
                att += attachmentModels.get(i).getAttachment();
            } else {
                if (!replies.isEmpty())
                    replies += ",";
                replies += attachmentModels.get(i).getReplyIds();
            }
        }

        // Exactly one recipient id is filled, matching the other send paths.
        String chatId = "";
        String userId = "";
        if (chatID != null) {
            chatId = chatID;
            sentModel.setRecipient(chatID);
        } else {
            userId = userID;
            sentModel.setRecipient(userID);
        }
        // The offline callback reads these copies, because chatId and userId are assigned twice
        // and can't be captured by the anonymous class.
        String _chatId = chatId;
        String _userId = userId;

        if (OnlineCheck.isOnline()) {
            // The pending bubble is shown only for a new message; msgId -1 marks that case, and
            // edits pass a real id.
            if (view != null && showPreview && msgId == -1) {
                globalMessageModels.get(0).setSendParcelId(999_999);
                view.addLongPollMessages(globalMessageModels);
            }

            // The service is started only when the shared context exists; otherwise the message is
            // neither sent nor queued.
            if (DisplayMetrics.getContext() != null)
                DisplayMetrics.getContext().startService(new Intent(DisplayMetrics.getContext(),
                        BackgroundSendMessageService.class)
                        .putExtra("startMessageId", 999_999)
                        .putExtra("userId", _userId)
                        .putExtra("chatId", _chatId)
                        .putExtra("text", text)
                        .putExtra("attachments", att)
                        .putExtra("fvdIds", replies)
                        .putExtra("locationResLat", geolat)
                        .putExtra("latitude", _lat)
                        .putExtra("locationResLong", geolong)
                        .putExtra("longitude", _lon)
                        .putExtra("edit", msgId));
        } else {
            // Offline, the message goes into the ParcelSharedSentMessage queue marked as failed.
            // getHistory reads that queue and hands its first entry to send.
            view.lastMessagesError();
            sentModel.setStatusError(true);
            new ParcelSharedSentMessage().addMessage(sentModel, new ParcelSharedSentMessage.ResultId() {
                @Override
                public void onSuccess(int id) {
                    // Once stored, the entry's error status is set again by its recipient ids and
                    // send parcel id.
                    new ParcelSharedSentMessage().changeErrorStatus(_chatId, _userId,
                            sentModel.getGlobalMessageModel().getSendParcelId(), true);
                }

                @Override
                public void onError(String _error) {

                }
            });
        }
    }

    /**
     * Callback for uploadVoiceMessage in preview mode. It receives the uploaded attachment, or
     * null when the upload failed.
     */
    public interface UploadVoiceResult {
        void onPlay(AttachmentModel attachmentModel);
    }

    /**
     * Uploads a recorded voice message with SendVoiceMessage. With preOpen false it sends the
     * result at once and clears the input; with preOpen true it gives the attachment to the
     * caller. Errors hide the progress dialog and report null. AttachmentModel here is the
     * unqualified type resolved in this package, not the post AttachmentModel that the other send
     * methods use.
     */
    public void uploadVoiceMessage(boolean preOpen, UploadVoiceResult uploadVoiceResult) {
        if (view != null)
            view.showProgressDialog(true);
        new SendVoiceMessage(new SendVoiceMessage.SendResult() {
            @Override
            public void onSuccess(AttachmentModel attachmentModel) {
                if (view != null) {
                    if (!preOpen) {
                        sendVoiceMessageToUser(attachmentModel);
                        if (view != null)
                            view.clearInput();
                    } else {
                        uploadVoiceResult.onPlay(attachmentModel);
                    }
                }
            }

            @Override
            public void onError() {
                if (view != null) {
                    view.hideProgressDialog();
                    uploadVoiceResult.onPlay(null);
                }
            }
        });
    }

    /**
     * Sends the uploaded voice document through messages.send. The attachment string is "doc" +
     * owner id + "_" + id, so owner 12 and id 34 give "doc12_34". As in the other send paths, one
     * of user_id and chat_id is empty. On success the anchor is cleared and the newest page is
     * reloaded without touching the cache.
     */
    public void sendVoiceMessageToUser(AttachmentModel attachmentModel) {
        if (view != null) {
            String userID_ = "";
            String chatId = "";

            if (chatID != null)
                chatId = chatID;
            else
                userID_ = userID;

            String voiceMessageName = "doc" + attachmentModel.getOwnerId()
                    + "_" + attachmentModel.getId();

            view.showProgressDialog(true);
            VKRequest vkRequest = new VKRequest("messages.send", VKParameters.from(
                    "user_id", userID_,
                    "chat_id", chatId,
                    "attachment", voiceMessageName));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    if (view != null) {
                        view.hideProgressDialog();
                        startMessageId = "";
                        getHistory(false);
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    if (view != null && !view.isFinishing()) {
                        // A "code: 6" error is retried after 1 s, with no limit, until the
                        // activity finishes. Other errors show a toast and reload the newest page.
                        if (error.toString().contains("code: 6"))
                            new Handler().postDelayed(() -> sendVoiceMessageToUser(attachmentModel), 1000);
                        else {
                            // Other errors show the error text, then reset to the newest page so
                            // the list reflects what actually reached the server.
                            Toast.makeText(view.getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                            view.hideProgressDialog();
                            startMessageId = "";
                            getHistory(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes the given messages with messages.delete and reloads everything on success. The id
     * list is built from each message's getId, so a single message with id 7 gives "7". An error
     * containing "code: 924" repeats the call with delete_for_all 0. "code: 6" retries after 1 s
     * with the same flag while the activity is alive, with no limit on retries.
     */
    public void removeItems(ArrayList<GlobalMessageModel> messageModels, int deleteForAll) {
        String ids = "";
        for (int i = 0; i < messageModels.size(); i++) {
            ids += messageModels.get(i).getId();
            if (messageModels.size() > 1)
                ids += ",";
        }

        VKRequest vkRequest = new VKRequest("messages.delete", VKParameters.from(
                "message_ids", ids,
                "delete_for_all", deleteForAll));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                loadMessages();
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (error.toString().contains("code: 924"))
                    removeItems(messageModels, 0);

                if (view != null && !view.isFinishing()) {
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> removeItems(messageModels, deleteForAll), 1000);
                }
            }
        });
    }

    /**
     * Does not call the server. It packs the selected ids and their count into a post
     * AttachmentModel and sets FvdFlag. It then returns the model to the calling screen with
     * result code FWD_MESSAGE and finishes. The reply count is what sends this entry into the
     * fvdIds group in sendNewMessage's attachment loop; three messages give a count of "3".
     */
    public void forwardItems(ArrayList<GlobalMessageModel> messageModels) {
        String ids = "";
        for (int i = 0; i < messageModels.size(); i++) {
            ids += messageModels.get(i).getId();
            if (messageModels.size() > 1)
                ids += ",";
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        com.application.vfeed.post.AttachmentModel attachmentModel = new com.application.vfeed.post.AttachmentModel();
        attachmentModel.setReplyIds(ids);
        attachmentModel.setReplyCount(String.valueOf(messageModels.size()));
        bundle.putSerializable("attachmentModel", attachmentModel);
        intent.putExtras(bundle);
        FvdFlag.setIsFvd(true);
        if (view != null) {
            view.setResult(FWD_MESSAGE, intent);
            view.finish();
        }
    }

    /**
     * Marks the messages as important with important "1" and shows a toast on success. No error
     * handler is overridden, so a failure shows nothing here.
     */
    public void favoriteItems(ArrayList<GlobalMessageModel> messageModels) {
        String ids = "";
        for (int i = 0; i < messageModels.size(); i++) {
            ids += messageModels.get(i).getId();
            if (messageModels.size() > 1)
                ids += ",";
        }

        VKRequest vkRequest = new VKRequest("messages.markAsImportant", VKParameters.from(
                "message_ids", ids,
                "important", "1"));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (view != null)
                    view.showToast("Добавлено в избранное");
            }
        });
    }

    /**
     * Several messages are copied as "name:\nbody" blocks separated by a blank line, so two
     * messages give "A:\nhi\n\nB:\nyo". A single message copies only its body. An empty list
     * copies "".
     */
    public void copyItems(ArrayList<GlobalMessageModel> messageModels) {
        if (view != null) {
            String copyText = "";
            for (int i = 0; i < messageModels.size(); i++) {
                copyText += messageModels.get(i).getUserName() + ":\n"
                        + messageModels.get(i).getBody();
                if (i < messageModels.size() - 1)
                    copyText += "\n\n";
            }
            if (messageModels.size() == 1)
                copyText = messageModels.get(0).getBody();

            ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", copyText);
            clipboard.setPrimaryClip(clip);
            if (view != null)
                view.showToast("Скопировано");
        }
    }

    /**
     * Chat mode opens ChatSettingsActivity with chatId. Otherwise the intent is replaced by
     * DialogSettingsActivity with userId. The view must be attached, since it is used as the
     * context.
     */
    public void clickSettings() {
        Intent intent = new Intent(view, ChatSettingsActivity.class);
        intent.putExtra("chatId", chatID);
        if (chatID == null) {
            intent = new Intent(view, DialogSettingsActivity.class);
            intent.putExtra("userId", userID);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.startActivity(intent);
    }

    /**
     * Offers four mute lengths as seconds: 3600 for an hour, 86400 for a day, 604800 for a week
     * and -1 for forever. Each option closes the dialog before the request is sent.
     */
    public void dialogSetDontDisturbTime(boolean isChat, String id) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(view, R.style.DialogTheme);
        View dialogView = view.getLayoutInflater().inflate(R.layout.chat_setting_dialog_set_time, null);
        dialogBuilder.setView(dialogView);

        TextView hour = (TextView) dialogView.findViewById(R.id.one_hour);
        TextView day = (TextView) dialogView.findViewById(R.id.one_day);
        TextView week = (TextView) dialogView.findViewById(R.id.one_week);
        TextView forever = (TextView) dialogView.findViewById(R.id.forever);

        android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();

        hour.setOnClickListener(v -> {
            alertDialog.cancel();
            setDontDisturb(isChat, id, 3600);
        });

        day.setOnClickListener(v -> {
            alertDialog.cancel();
            setDontDisturb(isChat, id, 86400);
        });

        week.setOnClickListener(v -> {
            alertDialog.cancel();
            setDontDisturb(isChat, id, 604800);
        });

        forever.setOnClickListener(v -> {
            alertDialog.cancel();
            setDontDisturb(isChat, id, -1);
        });

        alertDialog.show();
    }

    /**
     * A time of 0 is what this presenter sends to turn notifications back on for the peer.
     */
    public void dialogShowNotifications(boolean isChat, String id) {
        setDontDisturb(isChat, id, 0);
    }

    /**
     * Asks for confirmation and deletes the whole conversation with messages.deleteDialog. The
     * shared alert layout is reused, with its five unrelated buttons hidden and the yes/no buttons
     * shown. The dialog closes right after the request is started, without waiting for the answer.
     */
    public void clearHistory() {
        LayoutInflater li = LayoutInflater.from(view);
        View promptsView = li.inflate(R.layout.alert_dialog_view, null);
        android.support.v7.app.AlertDialog.Builder mDialogBuilder = new android.support.v7.app.AlertDialog.Builder(view);
        mDialogBuilder.setView(promptsView);
        mDialogBuilder.setCancelable(true);
        final android.support.v7.app.AlertDialog alert = mDialogBuilder.create();

        TextView mTitle = (TextView) promptsView.findViewById(R.id.title_alert);
        mTitle.setText("Вы уверены?");

        CheckBox checkBox = (CheckBox) promptsView.findViewById(R.id.delete_for_all_checkbox);

        View okBtn = promptsView.findViewById(R.id.button_ok_alert);
        View cancelBtn = promptsView.findViewById(R.id.button_cancel_alert);
        View v = promptsView.findViewById(R.id.button_repost_in_wall);
        v.setVisibility(View.GONE);
        v = promptsView.findViewById(R.id.button_repost_in_message);
        v.setVisibility(View.GONE);
        v = promptsView.findViewById(R.id.button_repost);
        v.setVisibility(View.GONE);
        v = promptsView.findViewById(R.id.button_4);
        v.setVisibility(View.GONE);
        v = promptsView.findViewById(R.id.button_5);
        v.setVisibility(View.GONE);

        cancelBtn.setVisibility(View.VISIBLE);
        okBtn.setVisibility(View.VISIBLE);

        ((TextView) okBtn).setText("Да");
        ((TextView) cancelBtn).setText("Нет");

        // Chats are addressed as 2000000000 + chat id; a chat has no userID to parse.
        okBtn.setOnClickListener(view -> {
            int peerId = chatID != null ? 2000000000 + Integer.valueOf(chatID) : Integer.valueOf(userID);

            VKRequest vkRequest = new VKRequest("messages.deleteDialog", VKParameters.from("peer_id",
                    peerId));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The click lambda's parameter is also called view, so the presenter's field
                    // must be named explicitly.
                    if (MessengerPresenter.this.view != null)
                        MessengerPresenter.this.view.showToast("История очищена");
                }
            });

            alert.cancel();
        });

        cancelBtn.setOnClickListener(view -> {
            alert.cancel();
        });

        alert.show();
    }

    /**
     * Mutes or unmutes one peer for time seconds via account.setSilenceMode. A chat id "5" gives
     * 2000000005, and a user id "42" gives 42. The device is identified by
     * Settings.Secure.ANDROID_ID. On success, and only if the activity has a menu, a toast is
     * shown and the menu is rebuilt from checkNotificationOn's answer.
     */
    private void setDontDisturb(boolean isChat, String id, int time) {
        int peerId = 2000000000 + Integer.valueOf(id);
        if (!isChat)
            peerId = Integer.valueOf(id);

        VKRequest vkRequest = new VKRequest("account.setSilenceMode", VKParameters.from(
                "peer_id", peerId,
                "time", time,
                "device_id", Settings.Secure.getString(DisplayMetrics.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (view != null && view.getMenu() != null) {
                    view.showToast("Изменено");
                    view.checkNotificationOn(isOn -> {
                        if (view != null)
                            view.createMenu(view.getMenu(), isOn, false);
                    });
                }
            }
        });
    }

    /**
     * Sends a typing indicator through messages.setActivity. A user is addressed with user_id and
     * the raw id, a chat with peer_id and 2000000000 plus the chat id. The response is ignored.
     */
    public void sendFlagTypeMessage() {
        String param;
        int _id;
        if (chatID == null) {
            param = "user_id";
            _id = Integer.valueOf(userID);
        } else {
            param = "peer_id";
            _id = 2000000000 + Integer.valueOf(chatID);
        }

        VKRequest vkRequest = new VKRequest("messages.setActivity", VKParameters.from(
                param, _id,
                "type", "typing"));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

            }
        });
    }

    /**
     * Pinning applies only to chats; a null or empty chatID does nothing. When the response has an
     * id, a minimal message model with that id, and the text when present, is shown as the pinned
     * message. JSON errors are only logged.
     */
    public void pinMessage(int id) {
        if (chatID == null || chatID.isEmpty())
            return;
        int peerId = 2000000000 + Integer.valueOf(chatID);
        VKRequest vkRequest = new VKRequest("messages.pin", VKParameters.from(
                "peer_id", peerId,
                "message_id", id));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (view != null)
                    try {
                        if (!response.json.getJSONObject("response").isNull("id")) {
                            GlobalMessageModel model = new GlobalMessageModel();
                            model.setId(response.json.getJSONObject("response").getInt("id"));
                            if (!response.json.getJSONObject("response").isNull("text"))
                                model.setBody(response.json.getJSONObject("response").getString("text"));
                            view.setPinnedMessage(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * Chats only, like pinMessage. The response is ignored, and the pinned message shown in the
     * view is not changed here.
     */
    public void unpinMessage() {
        if (chatID == null || chatID.isEmpty())
            return;
        int peerId = 2000000000 + Integer.valueOf(chatID);
        VKRequest vkRequest = new VKRequest("messages.unpin", VKParameters.from(
                "peer_id", peerId));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

            }
        });
    }

    /**
     * Stops the current helper but keeps the reference; startLongpollListener calls this before
     * creating a new one.
     */
    public void destroyLongPoll() {
        if (longPollHelper != null)
            longPollHelper.destroy();
    }

    /**
     * @return 0 - отмечать ВСЕГДА автоматически
     * 1 - отмечать при закрытии диалога
     * 2 - ОТКЛЮЧИТЬ чтение
     */
    private int getMarkAsReadMode(String userId) {
        // A per-dialog override, stored under "dialogSettingsCustomSwitch" + userId, chooses only
        // between open mode and not-read. Its second key defaults to true, so open mode is used
        // unless reading was switched off. The override therefore never yields close mode. Without
        // an override, the global setting from SettingsShared decides. For userId "42" the keys
        // are "dialogSettingsCustomSwitch42" and "dialogReadMessageCustomSwitch42".
        if (SharedHelper.getBoolean("dialogSettingsCustomSwitch" + userId, false)) {
            if (!SharedHelper.getBoolean("dialogReadMessageCustomSwitch" + userId, true))
                return SettingsShared.NOT_READ;
            else
                return SettingsShared.READ_WHEN_DIALOG_OPEN;
        } else {
            return SettingsShared.getMarkMessagesAsRead();
        }
    }
}
