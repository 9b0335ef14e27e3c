/*
 * Data holder for one dialog row. DialogsPresenter.parseConversation fills it, and the adapter's
 * long poll methods change its text, date, flags and counters later. It has only getters and
 * setters and does no checks of its own.
 */
package com.application.vfeed.section.messenger.dialogsList;

import java.util.ArrayList;

/**
 * One row of the dialog list: a conversation (user, community or chat) with its last message, or,
 * in search results, a found message (messageId set). peerId is the VK peer: the user id, minus the
 * community id, or 2000000000 + the chat id.
 */
public class DialogsModel {
    /**
     * Narrowed from the API's long id when parsed.
     */
    private int peerId;
    /**
     * For users and communities this is the peer id as text, so a community's value keeps its
     * minus sign. It stays null for chats, and itemClick uses a null chatId to pick the user
     * extras.
     */
    private String userId;
    /**
     * The chat's local number without the 2000000000 offset, for example "5" for peer 2000000005.
     */
    private String chatId;
    private String title;
    private String photo;
    /**
     * Holds up to three photo_100 URLs of active chat members that could be found among the
     * profiles.
     */
    private ArrayList<String> chatPhotos;
    /**
     * The members_count from the chat settings as text, or "0" when the settings lack it.
     */
    private String membersCount;
    /**
     * Stays 0 for conversation rows. Search sets it to the found message's id, and the adapter's
     * long poll lookup skips every row where it is not 0.
     */
    private int messageId;
    private String body;
    private long date;
    private boolean out;
    /**
     * True when the other side's read mark (in_read for incoming, out_read for outgoing) has
     * reached the last message's id.
     */
    private boolean read;
    /**
     * Forced to 0 for search hits so no badge is shown.
     */
    private int unreadCount;
    private boolean online;
    private boolean onlineMobile;
    /**
     * Taken from the profile's last_seen.time, and 0 when the profile has none.
     */
    private long lastSeen;
    /**
     * The profile's numeric sex code as text; it is "0" when the profile does not give one.
     */
    private String sex;
    /**
     * The typing flag, set from the long poll and cleared when a new message arrives.
     */
    private boolean write;

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<String> getChatPhotos() {
        return chatPhotos;
    }

    public void setChatPhotos(ArrayList<String> chatPhotos) {
        this.chatPhotos = chatPhotos;
    }

    public String getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(String membersCount) {
        this.membersCount = membersCount;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnlineMobile() {
        return onlineMobile;
    }

    public void setOnlineMobile(boolean onlineMobile) {
        this.onlineMobile = onlineMobile;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }
}
