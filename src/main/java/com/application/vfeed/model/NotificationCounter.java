package com.application.vfeed.model;

/**
 * Counters of account.getCounters, filled by Gson. VK leaves out a counter that is zero, so a
 * missing field reads as 0.
 */
public class NotificationCounter {

    private int messages, friends, groups, notifications;

    public int getMessages() {
        return messages;
    }

    public int getFriends() {
        return friends;
    }

    public int getGroups() {
        return groups;
    }

    public int getNotifications() {
        return notifications;
    }
}
