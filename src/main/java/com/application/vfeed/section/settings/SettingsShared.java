/*
 * Persists user settings as key–value pairs in one private SharedPreferences file, whose name
 * comes from Variables().PREFERENCES(), opened through the Context returned by
 * DisplayMetrics.getContext(). The class holds no state of its own: each public getter or setter
 * pairs with one key constant and goes through the private get/set helpers for booleans or
 * getInt/setInt for ints. A few getters read the file directly so they can use a different
 * default. Writes use apply(), so a read right after a write already sees the new value, while the
 * disk write happens in the background.
 */
package com.application.vfeed.section.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.Variables;

public class SettingsShared {

    /**
     * These strings are the keys actually stored in the preferences file. Changing any of them
     * leaves values saved under the old text unreachable, and the matching getter falls back to
     * its default.
     */
    private static final String IS_PUSH_MESSAGES_ACTIVE = "isPushMessagesActive";
    private static final String IS_PUSH_CHAT_MESSAGES_ACTIVE = "isPushChatMessagesActive";
    private static final String IS_SOUND_PUSH_MESSAGES = "isSoundPushMessages";
    private static final String IS_VIBRATE_PUSH_MESSAGES = "isVibratePushMessages";
    private static final String IS_TEXT_IN_PUSH_MESSAGES = "isTextInPushMessages";

    private static final String IS_APP_MESSAGES_ACTIVE = "isAppMessagesActive";
    private static final String IS_SOUND_APP_MESSAGES = "isSoundAppMessages";
    private static final String IS_VIBRATE_APP_MESSAGES = "isVibrateAppMessages";

    /**
     * Every SHOW_ key is read through get, so each of these options counts as on until the user
     * stores false.
     */
    private static final String SHOW_LIKES = "showLikes";
    private static final String SHOW_SHARE = "showShare";
    private static final String SHOW_COMMENTS = "showComments";
    private static final String SHOW_REPLY = "showReply";
    private static final String SHOW_MENTION = "showMention";
    private static final String SHOW_NEW_WALL = "showNewWall";
    private static final String SHOW_FRIENDS_ADD = "showFriendsAdd";
    private static final String SHOW_GROUP_INVITE = "showGroupInvite";
    private static final String SHOW_PHOTO_MARK = "showPhotoMark";
    private static final String SHOW_B_DAY = "showBDay";
    private static final String SHOW_EVENTS = "showEvents";

    /**
     * The PUSH_ keys hold ints written by setInt, unlike the boolean keys above. SharedPreferences
     * throws ClassCastException when a key stored as one type is read as another, so each key must
     * keep the same type in both its getter and its setter.
     */
    private static final String PUSH_LIKES = "pushLikes";
    private static final String PUSH_SHARE = "pushShare";
    private static final String PUSH_COMMENTS = "pushComments";
    private static final String PUSH_REPLY = "pushReply";
    private static final String PUSH_MENTION = "pushMention";
    private static final String PUSH_NEW_WALL = "pushNewWall";
    private static final String PUSH_FRIENDS_ADD = "pushFriendsAdd";
    private static final String PUSH_GROUP_INVITE = "pushGroupInvite";
    private static final String PUSH_PHOTO_MARK = "pushPhotoMark";
    private static final String PUSH_B_DAY = "pushBDay";
    private static final String PUSH_EVENTS = "pushEvents";

    private static final String BROWSER_INSIDE_APP = "browserInsideApp";
    private static final String UPLOAD_RESIZE = "uploadResize";

    private static final String GIF_AUTO_PLAY = "gifAutoPlay";
    private static final String GIF_AUTO_PLAY_WI_FI = "gifAutoPlayWiFi";
    private static final String COMMENT_GROUP_OWNER = "commentGroupOwner";

    /**
     * The persisted key text is spelled differently from the constant's name. The text is what
     * matters on disk and must stay exactly as written, or a saved choice reads back as 0.
     */
    private static final String MARK_MESSAGES_AS_READ = "markMessagesAsReaIint";
    private static final String READ_REPLY = "read_reply";
    private static final String SHOW_WRITE_MESSAGE = "showWriteMessage";

    private static final String SHOW_BUTTON_CLOSE_UNREAD = "show_button_close_unread";
    private static final String SHOW_BUTTON_READ = "show_button_read";

    private static final String MENU_BIG_IMAGE = "menuBigImage";

    private static final String MENU_CUSTOM_BACKGROUND = "menuCustomBackground";
    private static final String MESSENGER_CUSTOM_BACKGROUND = "messengerCustomBackground";

    /**
     * These three values are plain ints with no type checking. 0 is the value
     * getMarkMessagesAsRead returns when nothing has been stored, so an unset preference reads the
     * same as READ_WHEN_DIALOG_OPEN.
     */
    public static final int READ_WHEN_DIALOG_OPEN = 0;
    public static final int READ_WHEN_DIALOG_CLOSE = 1;
    public static final int NOT_READ = 2;

    /**
     * Each call looks up the preferences file again, then stages the value and applies it. apply()
     * reports no failure, so a write that never reaches disk is not seen by the caller.
     */
    private static void set(String key, boolean value){
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();

    }

    /**
     * The default of true applies to every boolean getter that calls this helper. For example, on
     * a fresh install isPushMessagesActive() returns true until setIsPushMessagesActive(false)
     * stores a value.
     */
    private static boolean get(String key){
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(key, true);
    }

    /**
     * Stores the int exactly as given. The range of values is left to callers.
     */
    private static void setInt(String key, int value){
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns 0 for any key that was never written. Callers cannot tell an unset key from an
     * explicit 0.
     */
    private static int getInt(String key){
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    /**
     * Both the setting and its default come from get. After setIsPushMessagesActive(false), this
     * returns false, and a later true restores it.
     */
    public static boolean isPushMessagesActive() {
        return get(IS_PUSH_MESSAGES_ACTIVE);
    }

    public static void setIsPushMessagesActive(boolean isPushMessagesActive) {
        set(IS_PUSH_MESSAGES_ACTIVE, isPushMessagesActive);
    }

    public static boolean isPushChatMessagesActive() {
        return get(IS_PUSH_CHAT_MESSAGES_ACTIVE);
    }

    public static void setIsPushChatMessagesActive(boolean isPushChatMessagesActive) {
        set(IS_PUSH_CHAT_MESSAGES_ACTIVE, isPushChatMessagesActive);
    }

    public static boolean isSoundPushMessages() {
        return get(IS_SOUND_PUSH_MESSAGES);
    }

    public static void setIsSoundPushMessages(boolean isSoundPushMessages) {
        set(IS_SOUND_PUSH_MESSAGES, isSoundPushMessages);
    }

    /**
     * Reads the file directly instead of calling get so the default is false. With nothing stored,
     * vibration for push messages reads as off, while the neighbouring sound and text flags read
     * as on.
     */
    public static boolean isVibratePushMessages() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(IS_VIBRATE_PUSH_MESSAGES, false);
    }

    public static void setIsVibratePushMessages(boolean isVibratePushMessages) {
        set(IS_VIBRATE_PUSH_MESSAGES, isVibratePushMessages);
    }

    public static boolean isTextInPushMessages() {
        return get(IS_TEXT_IN_PUSH_MESSAGES);
    }

    public static void setIsTextInPushMessages(boolean isTextInPushMessages) {
        set(IS_TEXT_IN_PUSH_MESSAGES, isTextInPushMessages);
    }

    public static boolean isAppMessagesActive() {
        return get(IS_APP_MESSAGES_ACTIVE);
    }

    public static void setIsAppMessagesActive(boolean isAppMessagesActive) {
        set(IS_APP_MESSAGES_ACTIVE, isAppMessagesActive);
    }

    public static boolean isSoundAppMessages() {
        return get(IS_SOUND_APP_MESSAGES);
    }

    public static void setIsSoundAppMessages(boolean isSoundAppMessages) {
        set(IS_SOUND_APP_MESSAGES, isSoundAppMessages);
    }

    /**
     * Uses the same direct read with a false default as isVibratePushMessages, so vibration for
     * in-app messages is off until it is stored as true.
     */
    public static boolean isVibrateAppMessages() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(IS_VIBRATE_APP_MESSAGES, false);
    }

    public static void setIsVibrateAppMessages(boolean isVibrateAppMessages) {
        set(IS_VIBRATE_APP_MESSAGES, isVibrateAppMessages);
    }

    /**
     * Each show getter and its setter share one key. The two methods must keep using the same
     * constant, or values written by the setter are never read back.
     */
    public static boolean isShowLikes() {
        return get(SHOW_LIKES);
    }

    public static void setShowLikes(boolean showLikes) {
        set(SHOW_LIKES, showLikes);
    }

    public static boolean isShowShare() {
        return get(SHOW_SHARE);
    }

    public static void setShowShare(boolean showShare) {
        set(SHOW_SHARE, showShare);
    }

    public static boolean isShowComments() {
        return get(SHOW_COMMENTS);
    }

    public static void setShowComments(boolean showComments) {
        set(SHOW_COMMENTS, showComments);
    }

    public static boolean isShowReply() {
        return get(SHOW_REPLY);
    }

    public static void setShowReply(boolean showReply) {
        set(SHOW_REPLY, showReply);
    }

    public static boolean isShowMention() {
        return get(SHOW_MENTION);
    }

    public static void setShowMention(boolean showMention) {
        set(SHOW_MENTION, showMention);
    }

    public static boolean isShowNewWall() {
        return get(SHOW_NEW_WALL);
    }

    public static void setShowNewWall(boolean showNewWall) {
        set(SHOW_NEW_WALL, showNewWall);
    }

    public static boolean isShowFriendsAdd() {
        return get(SHOW_FRIENDS_ADD);
    }

    public static void setShowFriendsAdd(boolean showFriendsAdd) {
        set(SHOW_FRIENDS_ADD, showFriendsAdd);
    }

    public static boolean isShowGroupInvite() {
        return get(SHOW_GROUP_INVITE);
    }

    public static void setShowGroupInvite(boolean showGroupInvite) {
        set(SHOW_GROUP_INVITE, showGroupInvite);
    }

    public static boolean isShowPhotoMark() {
        return get(SHOW_PHOTO_MARK);
    }

    public static void setShowPhotoMark(boolean showPhotoMark) {
        set(SHOW_PHOTO_MARK, showPhotoMark);
    }

    public static boolean isShowBDay() {
        return get(SHOW_B_DAY);
    }

    public static void setShowBDay(boolean showBDay) {
        set(SHOW_B_DAY, showBDay);
    }

    public static boolean isShowEvents() {
        return get(SHOW_EVENTS);
    }

    public static void setShowEvents(boolean showEvents) {
        set(SHOW_EVENTS, showEvents);
    }

    /**
     * The push getters return the stored int, and 0 when the key was never set. Values are passed
     * through with no range check.
     */
    public static int getPushShare() {
        return getInt(PUSH_SHARE);
    }

    public static void setPushShare(int pushShare) {
        setInt(PUSH_SHARE, pushShare);
    }

    public static int getPushComments() {
        return getInt(PUSH_COMMENTS);
    }

    public static void setPushComments(int pushComments) {
        setInt(PUSH_COMMENTS, pushComments);
    }

    public static int getPushReply() {
        return getInt(PUSH_REPLY);
    }

    public static void setPushReply(int pushReply) {
        setInt(PUSH_REPLY, pushReply);
    }

    public static int getPushMention() {
        return getInt(PUSH_MENTION);
    }

    public static void setPushMention(int pushMention) {
        setInt(PUSH_MENTION, pushMention);
    }

    public static int getPushNewWall() {
        return getInt(PUSH_NEW_WALL);
    }

    public static void setPushNewWall(int pushNewWall) {
        setInt(PUSH_NEW_WALL, pushNewWall);
    }

    public static int getPushFriendsAdd() {
        return getInt(PUSH_FRIENDS_ADD);
    }

    public static void setPushFriendsAdd(int pushFriendsAdd) {
        setInt(PUSH_FRIENDS_ADD, pushFriendsAdd);
    }

    public static int getPushGroupInvite() {
        return getInt(PUSH_GROUP_INVITE);
    }

    public static void setPushGroupInvite(int pushGroupInvite) {
        setInt(PUSH_GROUP_INVITE, pushGroupInvite);
    }

    public static int getPushPhotoMark() {
        return getInt(PUSH_PHOTO_MARK);
    }

    public static void setPushPhotoMark(int pushPhotoMark) {
        setInt(PUSH_PHOTO_MARK, pushPhotoMark);
    }

    public static int getPushBDay() {
        return getInt(PUSH_B_DAY);
    }

    public static void setPushBDay(int pushBDay) {
        setInt(PUSH_B_DAY, pushBDay);
    }

    public static int getPushEvents() {
        return getInt(PUSH_EVENTS);
    }

    public static void setPushEvents(int pushEvents) {
        setInt(PUSH_EVENTS, pushEvents);
    }

    /**
     * Reads through get, so with nothing stored this returns true.
     */
    public static boolean isBrowserInsideApp() {
        return get(BROWSER_INSIDE_APP);
    }

    public static void setBrowserInsideApp(boolean browserInsideApp) {
        set(BROWSER_INSIDE_APP, browserInsideApp);
    }

    /**
     * The default here is false, so resizing on upload stays off until setUploadResize(true) has
     * been called.
     */
    public static boolean isUploadResize() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(UPLOAD_RESIZE, false);
    }

    public static void setUploadResize(boolean uploadResize) {
        set(UPLOAD_RESIZE, uploadResize);
    }

    public static boolean isGifAutoPlay() {
        return get(GIF_AUTO_PLAY);
    }

    public static void setGifAutoPlay(boolean gifAutoPlay) {
        set(GIF_AUTO_PLAY, gifAutoPlay);
    }

    /**
     * Reads its own key with a false default, apart from isGifAutoPlay, whose default is true. On
     * a fresh install the two flags therefore differ, and this class never combines them.
     */
    public static boolean isGifAutoPlayWiFi() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(GIF_AUTO_PLAY_WI_FI, false);
    }

    public static void setGifAutoPlayWiFi(boolean gifAutoPlayWiFi) {
        set(GIF_AUTO_PLAY_WI_FI, gifAutoPlayWiFi);
    }

    /**
     * The default is true through get. A stored false is the only way this returns false.
     */
    public static boolean isCommentGroupOwner() {
        return get(COMMENT_GROUP_OWNER);
    }

    public static void setCommentGroupOwner(boolean commentGroupOwner) {
        set(COMMENT_GROUP_OWNER, commentGroupOwner);
    }

    /**
     * Reads the key directly with a default of 0, the same default getInt would give. A value
     * stored with setMarkMessagesAsRead(2) comes back as 2, and an unset key comes back as 0.
     */
    public static int getMarkMessagesAsRead() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getInt(MARK_MESSAGES_AS_READ, 0);
    }

    /**
     * Any int is accepted and stored unchanged, including values other than the three constants
     * declared above.
     */
    public static void setMarkMessagesAsRead(int markMessagesAsRead) {
        setInt(MARK_MESSAGES_AS_READ, markMessagesAsRead);
    }

    /**
     * A plain boolean read through get, so it defaults to true.
     */
    public static boolean isReadReply() {
        return get(READ_REPLY);
    }

    public static void setReadReply(boolean readReply) {
        set(READ_REPLY, readReply);
    }

    /**
     * The key comes from SHOW_WRITE_MESSAGE, and the default is true through get.
     */
    public static boolean isShowWriteMessage(){
        return  get(SHOW_WRITE_MESSAGE);
    }

    public static void setShowWriteMessage(boolean showWriteMessage){
        set(SHOW_WRITE_MESSAGE,showWriteMessage);
    }

    /**
     * Both button flags read through get, so each defaults to true independently of the other.
     */
    public static boolean isShowButtonCloseUnread() {
        return get(SHOW_BUTTON_CLOSE_UNREAD);
    }

    public static void setShowButtonCloseUnread(boolean showButtonCloseUnread) {
        set(SHOW_BUTTON_CLOSE_UNREAD, showButtonCloseUnread);
    }

    public static boolean isShowButtonRead() {
        return get(SHOW_BUTTON_READ);
    }

    public static void setShowButtonRead(boolean showButtonRead) {
        set(SHOW_BUTTON_READ, showButtonRead);
    }

    /**
     * The default is true through get. Setting it to false only changes what later reads return.
     */
    public static boolean isMenuBigImage() {
        return get(MENU_BIG_IMAGE);
    }

    public static void setMenuBigImage(boolean menuBigImage) {
        set(MENU_BIG_IMAGE, menuBigImage);
    }

    /**
     * Reads directly with a false default, so the custom menu background stays off until it is
     * stored as true.
     */
    public static boolean isMenuCustomBackground() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(MENU_CUSTOM_BACKGROUND, false);
    }

    public static void setMenuCustomBackground(boolean menuCustomBackground) {
        set(MENU_CUSTOM_BACKGROUND, menuCustomBackground);
    }

    /**
     * Same pattern as isMenuCustomBackground but with its own key. The menu and messenger
     * background flags are stored and defaulted independently.
     */
    public static boolean isMessengerCustomBackground() {
        Context context = DisplayMetrics.getContext();
        SharedPreferences sp = context.getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
        return sp.getBoolean(MESSENGER_CUSTOM_BACKGROUND, false);
    }

    public static void setMessengerCustomBackground(boolean messengerCustomBackground) {
        set(MESSENGER_CUSTOM_BACKGROUND, messengerCustomBackground);
    }

    /**
     * Behaves like the other push getters, returning the stored int or 0 when unset, even though
     * it is declared apart from them.
     */
    public static int getPushLikes() {
        return getInt(PUSH_LIKES);
    }

    /**
     * Stores the given int under PUSH_LIKES through setInt, with no range check, like the other
     * push setters.
     */
    public static void setPushLikes(int pushLikes) {
        setInt(PUSH_LIKES, pushLikes);
    }
}
