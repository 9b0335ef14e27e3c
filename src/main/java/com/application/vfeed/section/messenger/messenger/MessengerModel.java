/*
 * Realm-stored message row that also serves as the access point for a conversation's history.
 * getHistory calls a VK execute method, parses the reply through ParceJsonMessages into
 * GlobalMessageModel objects, and hands them to a HistoryCallback together with write permission,
 * pinned message and chat state. addToDB copies such models into MessengerModel and
 * AttachmentModel rows, getFromDB reads them back for one user or chat, and clearDB deletes them.
 * Attachments link to messages only by matching messageId to the message id, so each DB method
 * handles both tables together. getHistory also keeps the paging cursor in startMessageId between
 * request and reply.
 */
package com.application.vfeed.section.messenger.messenger;

import android.content.Intent;
import android.os.Handler;

import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.RealmHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class MessengerModel extends RealmObject {
    /**
     * Message id; AttachmentModel rows point back to a message through messageId equal to this
     * value.
     */
    private int id;

    /**
     * Set by getHistory as the paging cursor; addToDB and getFromDB never touch it.
     */
    private String startMessageId;//id последнего сообщения в истории

    /**
     * Stored only for non-chat messages, and used as the query key by getFromDB and clearDB when
     * no chat id is given.
     */
    private String userID;//id пользователя
    public String getUserID() {
        return userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
    }

    private String fromID;//от кого сообщение

    /**
     * Query key for getFromDB and clearDB when a chat id is given.
     */
    private String chatID;//id беседы
    public String getChatID() {
        return chatID;
    }
    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    private String action;
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }

    private String actionText;
    public String getActionText() {
        return actionText;
    }
    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    private String out;//исходящее или входящее

    private String userPhoto;//Изображение
    public String getUserPhoto() {
        return userPhoto;
    }
    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    private String userNAme;//Имя юзера
    public String getUserNAme() {
        return userNAme;
    }
    public void setUserNAme(String userNAme) {
        this.userNAme = userNAme;
    }

    private String body;//тело сообщения
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    
    /**
     * Stored exactly as taken from GlobalMessageModel, with no unit conversion.
     */
    private long date;//время отправления

    private String readState;//прочитано?

    public MessengerModel(){
        super();
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getReadState() {
        return readState;
    }
    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getOut() {
        return out;
    }

    public void setOut(String out) {
        this.out = out;
    }

    /**
     * @param startMessageId<br/>
     * Парамерт разфазывания сообщений, обчно 0
     * @param user - id пользователя
     * @param chatId - id диалога
     * @param offset - смещение по результату (необходимо для подгрузки истории )
     * @param historyCallback - результат
     */
    public void getHistory(String startMessageId, String user, String chatId, int offset, HistoryCallback historyCallback){
        // For a plain dialog only user_id is sent; for a chat the user id is blanked and peer_id
        // is used instead.
        String userId = user;
        String peerId = "";
        this.startMessageId = startMessageId;
        if(chatId != null){
            // A chat id becomes peer_id by adding 2000000000, e.g. chatId "5" gives "2000000005";
            // Integer.valueOf throws NumberFormatException on a non-numeric chat id.
            peerId = String.valueOf((2000000000) + Integer.valueOf(chatId));
            userId = "";
        }
        // null, "0" and "-1" all mean no cursor and are sent as an empty start_message_id.
        if(this.startMessageId == null || this.startMessageId.equals("0") || this.startMessageId.equals("-1"))this.startMessageId = "";

        String[] peerPairRequest = new String[]{"", ""};
        // The peer_id pair is sent only for chats; otherwise both key and value stay empty
        // strings.
        if(peerId != null && !peerId.isEmpty())peerPairRequest = new String[]{"peer_id", peerId};

        // Requests a page of 50 messages at the given offset from the cursor.
        VKRequest request = new VKRequest("execute.messages_getHistory", VKParameters.from(
                "user_id", userId,
                peerPairRequest[0], peerPairRequest[1],
                "offset", offset,
                "count", 50,
                "start_message_id", this.startMessageId
        ));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // These defaults reach the callback whenever the matching fields are missing or
                // parsing fails: an empty list, canWrite true, no pinned message and no chat
                // state.
                ArrayList<GlobalMessageModel> messengerModels = new ArrayList<>();
                boolean canWrite = true;
                GlobalMessageModel pinnedMessage = null;
                String chatState = null;
                try {
                    JSONArray usersJsonArray = new JSONArray();//массив пользователей
                    JSONArray usersJsonArrayGen = new JSONArray();//массив пользователей
                    JSONArray groupsJsonArray = new JSONArray();//массив групп

                    // If history.items is null the list stays empty and the cursor keeps the value
                    // set before the request.
                    if(!response.json.getJSONObject("response").getJSONObject("history").isNull("items")) {
                        JSONArray messengerModelJsonArray = response.json.getJSONObject("response").getJSONObject("history").getJSONArray("items");//массив сообщений

                        // users, usersGen and groups are optional; each missing one is passed to
                        // the parser as an empty array.
                        if(!response.json.getJSONObject("response").isNull("users"))usersJsonArray = response.json.getJSONObject("response").getJSONArray("users");
                        if(!response.json.getJSONObject("response").isNull("usersGen"))usersJsonArrayGen = response.json.getJSONObject("response").getJSONArray("usersGen");
                        if(!response.json.getJSONObject("response").isNull("groups"))groupsJsonArray = response.json.getJSONObject("response").getJSONArray("groups");

                        messengerModels = new ParceJsonMessages().globalMessageModels(messengerModelJsonArray, usersJsonArray, groupsJsonArray, usersJsonArrayGen);
                        // The id of the first parsed message becomes the cursor returned to the
                        // caller for the next page.
                        if(messengerModels.size() > 0)MessengerModel.this.startMessageId = String.valueOf(messengerModels.get(0).getId());
                    }

                    // Writing is disabled only when can_write is present and equals 0; a missing
                    // value keeps canWrite true.
                    if(!response.json.getJSONObject("response").isNull("can_write") && response.json.getJSONObject("response").getInt("can_write") == 0)canWrite = false;
                    // The pinned message carries only text, id and attachment types, not full
                    // attachment data.
                    if(!response.json.getJSONObject("response").isNull("pinned_message") && response.json.getJSONObject("response").get("pinned_message") != null){
                        pinnedMessage = new GlobalMessageModel();
                        pinnedMessage.setBody(response.json.getJSONObject("response").getJSONObject("pinned_message").getString("text"));
                        pinnedMessage.setId(response.json.getJSONObject("response").getJSONObject("pinned_message").getInt("id"));
                        if(!response.json.getJSONObject("response").getJSONObject("pinned_message").isNull("attachments")) {
                            JSONArray attachmentsJsonArrayPinned = response.json.getJSONObject("response").getJSONObject("pinned_message").getJSONArray("attachments");
                            ArrayList<AttachmentModel> attachmentModelsPinned = new ArrayList<>();
                            for (int i = 0; i < attachmentsJsonArrayPinned.length(); i++) {
                                // Attachments without a type are skipped, so the pinned list can
                                // be shorter than the JSON array.
                                if(!attachmentsJsonArrayPinned.getJSONObject(i).isNull("type")) {
                                    AttachmentModel attachmentModel = new AttachmentModel();
                                    attachmentModel.setType(attachmentsJsonArrayPinned.getJSONObject(i).getString("type"));
                                    attachmentModelsPinned.add(attachmentModel);
                                }
                            }
                            pinnedMessage.setAttachmentModels(attachmentModelsPinned);
                        }
                    }
                    if(!response.json.getJSONObject("response").isNull("chat_state"))chatState = response.json.getJSONObject("response").getString("chat_state");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called exactly once per successful reply, on whatever thread delivers
                // onComplete.
                historyCallback.onResult(messengerModels, MessengerModel.this.startMessageId, canWrite, pinnedMessage, chatState);
            }
            @Override
            public void onError(VKError error) {
                // Because of the parentheses, the context check guards only the "Too many ope"
                // case; an error containing "code: 6" retries whether or not a context is
                // available.
                if(error.toString().contains("code: 6") || (error.toString().contains("Runtime error occurred during code invocation: Too many ope") && DisplayMetrics.getContext()!= null)) {
                    // Retries with the same arguments after 1 second, and keeps repeating as long
                    // as the error matches; Handler() needs the thread running onError to have a
                    // Looper.
                    new Handler().postDelayed(() -> {
                        MessengerModel.this.getHistory(startMessageId, user, chatId, offset, historyCallback);
                    }, 1000);
                }else if(error.toString().contains("code: 5;") && DisplayMetrics.getContext()!= null){
                    // NEW_TASK is required because the login screen is started from a context that
                    // may not be an Activity.
                    DisplayMetrics.getContext().startActivity(new Intent(DisplayMetrics.getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // The parent handler still runs after either branch, and no HistoryCallback result
                // is delivered on error.
                super.onError(error);
            }
        });
    }

    /**
     * Сохранение истории в БД
     * @param messengerModels массив сообщений
     */
    public void addToDB(ArrayList<GlobalMessageModel> messengerModels){
        // All messages and attachments are written in one transaction that is committed at the
        // end.
        RealmHelper realmHelper = new RealmHelper();
        Realm realm = realmHelper.initRealm();

        realm.beginTransaction();

        // The loop ends at the first message whose id is 0, so later messages are not saved, e.g.
        // ids 10, 0, 9 save only 10.
        for (int i = 0; i < messengerModels.size() && messengerModels.get(i).getId() != 0; i++){
            MessengerModel mmRealm = realm.createObject(MessengerModel.class);

            mmRealm.setId(messengerModels.get(i).getId());
            mmRealm.setBody(messengerModels.get(i).getBody());
            mmRealm.setAction(messengerModels.get(i).getAction());
            mmRealm.setActionText(messengerModels.get(i).getActionText());
            mmRealm.setChatID(messengerModels.get(i).getChatId());
            // userID is left unset for chat messages, so they can be found only through chatID.
            if(messengerModels.get(i).getChatId() == null)mmRealm.setUserID(messengerModels.get(i).getUserID());
            mmRealm.setFromID(messengerModels.get(i).getFromID());
            mmRealm.setUserPhoto(messengerModels.get(i).getUserPhoto());
            mmRealm.setUserNAme(messengerModels.get(i).getUserName());
            mmRealm.setDate(messengerModels.get(i).getDate());
            mmRealm.setReadState(messengerModels.get(i).getReadState());
            mmRealm.setOut(messengerModels.get(i).getOut());

            ArrayList<AttachmentModel> attachments = messengerModels.get(i).getAttachmentModels();
            if(attachments != null && attachments.size() > 0) {
                // Stored attachments for the first attachment's messageId are deleted before
                // inserting, so saving a message again replaces its attachment rows instead of
                // adding duplicates; this relies on every attachment in the list sharing that
                // messageId.
                int messageId = attachments.get(0).getMessageId();
                RealmResults<AttachmentModel> att = realm.where(AttachmentModel.class).equalTo("messageId", messageId).findAll();
                att.deleteAllFromRealm();

                for (int j = 0; j < attachments.size(); j++) {
                    AttachmentModel aRealm = realm.createObject(AttachmentModel.class);
                    aRealm.setMessageId(attachments.get(j).getMessageId());
                    aRealm.setType(attachments.get(j).getType());
                    aRealm.setTitle(attachments.get(j).getTitle());
                    aRealm.setPhotoUrl(attachments.get(j).getPhotoUrl());
                    aRealm.setId(attachments.get(j).getId());
                    aRealm.setOwnerId(attachments.get(j).getOwnerId());
                    aRealm.setAlbum_id(attachments.get(j).getAlbum_id());
                    aRealm.setDate(attachments.get(j).getDate());
                    aRealm.setWidth(attachments.get(j).getWidth());
                    aRealm.setHeight(attachments.get(j).getHeight());
                    aRealm.setPostId(attachments.get(j).getPostId());
                    aRealm.setArtist(attachments.get(j).getArtist());
                    aRealm.setSize(attachments.get(j).getSize());
                    aRealm.setDescription(attachments.get(j).getDescription());
                    aRealm.setExt(attachments.get(j).getExt());
                    aRealm.setDocUrl(attachments.get(j).getDocUrl());
                    aRealm.setDocType(attachments.get(j).getDocType());
                    aRealm.setCountry(attachments.get(j).getCountry());
                    aRealm.setCity(attachments.get(j).getCity());
                    aRealm.setCoordinates(attachments.get(j).getCoordinates());
                    aRealm.setCaption(attachments.get(j).getCaption());
                    aRealm.setWaveform(attachments.get(j).getWaveform());
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Загрузка истории из БД
     * @param user Id пользователя, при условии что диалог с ним
     * @param chatId Id беседы, если
     * @param getFromDBCallback результат
     */
    public void getFromDB(String user, String chatId, GetFromDBCallback getFromDBCallback){
        // For a chat the user id is ignored and rows are matched by chatID instead.
        String userID = user;
        if(chatId != null)userID = "";
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        RealmHelper realmHelper = new RealmHelper();
        Realm realm = realmHelper.initRealm();

        ArrayList<GlobalMessageModel> globalMessageModels = new ArrayList<>();
        RealmResults<MessengerModel> realmResults;

        // Rows are sorted by ascending id and reversed at the end, so the callback gets the
        // highest id first, e.g. ids 3, 1, 2 become 1, 2, 3 and then 3, 2, 1.
        if(chatId == null)realmResults = realm.where(MessengerModel.class).equalTo("userID", userID).findAll().sort("id");
        else realmResults = realm.where(MessengerModel.class).equalTo("chatID", chatId).findAll().sort("id");

        for (int i = 0; i < realmResults.size(); i++){
            ArrayList<AttachmentModel> attachments = new ArrayList<>();
            // One query per message collects the attachments whose messageId equals that message's
            // id.
            RealmResults<AttachmentModel> resultAttachments = realm.where(AttachmentModel.class).equalTo("messageId", realmResults.get(i).getId()).findAll();
            for(int j = 0; j < resultAttachments.size(); j++) {
                // Each attachment is copied into a new unmanaged object so that it stays readable
                // after realm.close below.
                attachments.add(new AttachmentModel());
                attachments.get(j).setMessageId(resultAttachments.get(j).getMessageId());
                attachments.get(j).setId(resultAttachments.get(j).getId());
                attachments.get(j).setOwnerId(resultAttachments.get(j).getOwnerId());
                attachments.get(j).setAlbum_id(resultAttachments.get(j).getAlbum_id());
                attachments.get(j).setDate(resultAttachments.get(j).getDate());
                attachments.get(j).setWidth(resultAttachments.get(j).getWidth());
                attachments.get(j).setHeight(resultAttachments.get(j).getHeight());
                attachments.get(j).setPostId(resultAttachments.get(j).getPostId());
                attachments.get(j).setType(resultAttachments.get(j).getType());
                attachments.get(j).setTitle(resultAttachments.get(j).getTitle());
                attachments.get(j).setPhotoUrl(resultAttachments.get(j).getPhotoUrl());
                attachments.get(j).setArtist(resultAttachments.get(j).getArtist());
                attachments.get(j).setSize(resultAttachments.get(j).getSize());
                attachments.get(j).setDescription(resultAttachments.get(j).getDescription());
                attachments.get(j).setExt(resultAttachments.get(j).getExt());
                attachments.get(j).setDocUrl(resultAttachments.get(j).getDocUrl());
                attachments.get(j).setDocType(resultAttachments.get(j).getDocType());
                attachments.get(j).setCountry(resultAttachments.get(j).getCountry());
                attachments.get(j).setCity(resultAttachments.get(j).getCity());
                attachments.get(j).setCoordinates(resultAttachments.get(j).getCoordinates());
                attachments.get(j).setCaption(resultAttachments.get(j).getCaption());
                attachments.get(j).setWaveform(resultAttachments.get(j).getWaveform());
            }

            // Messages are copied the same way, so the returned models do not depend on the closed
            // Realm.
            globalMessageModels.add(new GlobalMessageModel());
            globalMessageModels.get(i).setId(realmResults.get(i).getId());
            globalMessageModels.get(i).setBody(realmResults.get(i).getBody());
            globalMessageModels.get(i).setAction(realmResults.get(i).getAction());
            globalMessageModels.get(i).setActionText(realmResults.get(i).getActionText());
            globalMessageModels.get(i).setChatId(realmResults.get(i).getChatID());
            globalMessageModels.get(i).setDate(realmResults.get(i).getDate());
            globalMessageModels.get(i).setFromID(realmResults.get(i).getFromID());
            globalMessageModels.get(i).setUserPhoto(realmResults.get(i).getUserPhoto());
            globalMessageModels.get(i).setUserName(realmResults.get(i).getUserNAme());
            globalMessageModels.get(i).setOut(realmResults.get(i).getOut());
            globalMessageModels.get(i).setReadState(realmResults.get(i).getReadState());
            globalMessageModels.get(i).setUserID(realmResults.get(i).getUserID());
            globalMessageModels.get(i).setAttachmentModels(attachments);
        }

        realm.close();
        Collections.reverse(globalMessageModels);

        // The callback runs synchronously on the calling thread, before getFromDB returns.
        getFromDBCallback.onLoad(globalMessageModels);
    }

    /**
     * Очистка сохронённой истории
     * @param user Id пользователя, при условии что диалог с ним
     * @param chatId Id беседы, если
     * @param clearDBCallback результат
     */
    public void clearDB(String user, String chatId, ClearDBCallback clearDBCallback){
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        RealmHelper realmHelper = new RealmHelper();
        Realm realm = realmHelper.initRealm();
        realm.beginTransaction();
        RealmResults<MessengerModel> rows;
        // Same key choice as getFromDB: userID for a plain dialog, chatID for a chat.
        if(chatId == null)rows = realm.where(MessengerModel.class).equalTo("userID", user).findAll();
        else rows = realm.where(MessengerModel.class).equalTo("chatID", chatId).findAll();
        // Attachments are found through each row's id before the rows are deleted, since a deleted
        // row's id can no longer be read.
        for (int i = 0; i < rows.size(); i++){ // clean att
            RealmResults<AttachmentModel> resAtt = realm.where(AttachmentModel.class).equalTo("messageId", rows.get(i).getId()).findAll();
            resAtt.deleteAllFromRealm();
        }
        // Message rows are removed in the same transaction as their attachments.
        rows.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        // onClear is called synchronously, after the commit and close.
        clearDBCallback.onClear();
    }

    /**
     * Receives the parsed page, the cursor for the next request, whether writing is allowed, the
     * pinned message or null, and the chat state or null.
     */
    public interface HistoryCallback{
        void onResult(ArrayList<GlobalMessageModel> globalMessageModels, String startMessageId, boolean canWrite, GlobalMessageModel pinnedMessage, String chatState);
    }
    /**
     * Receives stored messages ordered from highest id to lowest.
     */
    public interface GetFromDBCallback{
        void onLoad(ArrayList<GlobalMessageModel> globalMessageModels);
    }
    /**
     * Signals that the stored history and attachments for the dialog or chat have been deleted.
     */
    public interface ClearDBCallback{
        void onClear();
    }
}
