/*
 * Static, process-wide state for the friends section, kept outside any single screen so every
 * class in the app reads and writes the same values. It holds the owner id, the hide-requests
 * flag, the online-users list, two listener slots and three counters. The hide-requests flag is
 * read by SetFriendsAdapter when a row is tapped, to choose between returning the friend as a
 * result and opening the profile. Nothing in this class calls the listeners, so whoever sets them
 * must also fire them.
 */
package com.application.vfeed.section.friends;

import com.application.vfeed.model.User;

import java.util.ArrayList;

public class FriendsData {
    private static String ownerId;
    /**
     * When true, SetFriendsAdapter treats a tap as picking a friend: it sets the activity result
     * and finishes the activity instead of opening the profile.
     */
    private static boolean hideRequests = false;
    /**
     * The getter returns this same list object rather than a copy, so edits made through it are
     * seen by every reader. The setter swaps in the caller's list.
     */
    private static ArrayList<User> usersOnline = new ArrayList<>();
    /**
     * These slots start null and stay null until a caller sets them, so callers must check before
     * invoking them.
     */
    private static UsersOnlineListener usersOnlineListener;
    private static TitleChageListener titleChageListener;
    /**
     * These start at zero and change only through their setters.
     */
    private static int countAll = 0;
    private static int countOnline = 0;
    private static int countRequest = 0;

    public static String getOwnerId() {
        return ownerId;
    }

    public static void setOwnerId(String ownerId) {
        FriendsData.ownerId = ownerId;
    }

    public static boolean isHideRequests() {
        return hideRequests;
    }

    public static void setHideRequests(boolean hideRequests) {
        FriendsData.hideRequests = hideRequests;
    }

    public static ArrayList<User> getUsersOnline() {
        return usersOnline;
    }

    public static void setUsersOnline(ArrayList<User> usersOnline) {
        FriendsData.usersOnline = usersOnline;
    }

    public static UsersOnlineListener getUsersOnlineListener() {
        return usersOnlineListener;
    }

    public static void setUsersOnlineListener(UsersOnlineListener usersOnlineListener) {
        FriendsData.usersOnlineListener = usersOnlineListener;
    }

    public static TitleChageListener getTitleChageListener() {
        return titleChageListener;
    }

    public static void setTitleChageListener(TitleChageListener titleChageListener) {
        FriendsData.titleChageListener = titleChageListener;
    }

    public static int getCountAll() {
        return countAll;
    }

    public static void setCountAll(int countAll) {
        FriendsData.countAll = countAll;
    }

    public static int getCountOnline() {
        return countOnline;
    }

    public static void setCountOnline(int countOnline) {
        FriendsData.countOnline = countOnline;
    }

    public static int getCountRequest() {
        return countRequest;
    }

    public static void setCountRequest(int countRequest) {
        FriendsData.countRequest = countRequest;
    }

    public interface UsersOnlineListener {
        void update(ArrayList<User> users);
    }

    /**
     * The callback takes five counts, while the class stores only three of them.
     */
    public interface TitleChageListener {
        void change(int countAll, int countOnline, int countRequest, int countMutual, int countOutRequests);
    }
}
