/*
 * In-memory holder for one conversation message and its display state, filled and read through
 * plain getters and setters with no logic of its own. Besides message fields such as ids, body,
 * date, read state and attachments, it carries UI flags for long-click selection and for sending
 * progress or failure, a cached line width, voice sizes and nested messages in fvdMessage. List
 * getters return the stored lists themselves, so changes a caller makes to them show up in the
 * model.
 */
package com.application.vfeed.section.messenger.messenger;

import java.util.ArrayList;

public class GlobalMessageModel {
    private int id;
    private String body;
    private String userID;
    private String fromID;
    private long date;
    /**
     * readState and out are kept as strings, not booleans, so callers compare text values.
     */
    private String readState;
    private String out;
    /**
     * This list uses this package's Realm AttachmentModel, while attachmentModelsReSend below uses
     * the AttachmentModel from com.application.vfeed.post. The two lists hold separate types and
     * are not converted here.
     */
    private ArrayList<AttachmentModel> attachmentModels;
    /**
     * Each entry is itself a GlobalMessageModel, so messages can nest to any depth; the list is
     * null until set.
     */
    private ArrayList<GlobalMessageModel> fvdMessage;
    private boolean messageDateDown;
    private String chatId;
    private String userPhoto;
    private String userName;
    private String action;
    private String actionText;
    private boolean longClicked;
    private boolean sendingAttach;
    /**
     * sendingAttach, sendingError and sendingMsg are independent booleans that default to false,
     * and nothing here stops more than one being true at once.
     */
    private boolean sendingError;
    private boolean sendingMsg;
    /**
     * This is the only list created eagerly, so getVoiceSizes returns an empty list rather than
     * null until it is replaced; setVoiceSizes(null) removes that guarantee.
     */
    private ArrayList<ArrayList<Integer>> voiceSizes = new ArrayList<>();
    private ArrayList<com.application.vfeed.post.AttachmentModel> attachmentModelsReSend;
    private float maxLinesWidth;
    private int sendParcelId;

    public int getSendParcelId() {
        return sendParcelId;
    }

    public void setSendParcelId(int sendParcelId) {
        this.sendParcelId = sendParcelId;
    }

    public float getMaxLinesWidth() {
        return maxLinesWidth;
    }

    public void setMaxLinesWidth(float maxLinesWidth) {
        this.maxLinesWidth = maxLinesWidth;
    }

    public ArrayList<com.application.vfeed.post.AttachmentModel> getAttachmentModelsReSend() {
        return attachmentModelsReSend;
    }

    public void setAttachmentModelsReSend(ArrayList<com.application.vfeed.post.AttachmentModel> attachmentModelsReSend) {
        this.attachmentModelsReSend = attachmentModelsReSend;
    }

    public boolean isSendingMsg() {
        return sendingMsg;
    }

    public void setSendingMsg(boolean sendingMsg) {
        this.sendingMsg = sendingMsg;
    }

    public boolean isSendingError() {
        return sendingError;
    }

    public void setSendingError(boolean sendingError) {
        this.sendingError = sendingError;
    }

    public boolean isSendingAttach() {
        return sendingAttach;
    }

    public void setSendingAttach(boolean sendingAttach) {
        this.sendingAttach = sendingAttach;
    }

    public boolean isLongClicked() {
        return longClicked;
    }

    public void setLongClicked(boolean longClicked) {
        this.longClicked = longClicked;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ArrayList<ArrayList<Integer>> getVoiceSizes() {
        return voiceSizes;
    }

    public void setVoiceSizes(ArrayList<ArrayList<Integer>> voiceSizes) {
        this.voiceSizes = voiceSizes;
    }

    public boolean isMessageDateDown() {
        return messageDateDown;
    }

    public void setMessageDateDown(boolean messageDateDown) {
        this.messageDateDown = messageDateDown;
    }

    public ArrayList<GlobalMessageModel> getFvdMessage() {
        return fvdMessage;
    }

    public void setFvdMessage(ArrayList<GlobalMessageModel> fvdMessage) {
        this.fvdMessage = fvdMessage;
    }

    public ArrayList<AttachmentModel> getAttachmentModels() {
        return attachmentModels;
    }

    public void setAttachmentModels(ArrayList<AttachmentModel> attachmentModels) {
        this.attachmentModels = attachmentModels;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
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
}
