package com.application.vfeed.section.messenger.dialogsList;

/**
 * Shared state of the dialog list: whether it is open to pick a recipient for forwarded messages,
 * and which list is shown (0 - messages, 1 - important, 2 - unanswered).
 */
public class FvdFlag {
    private static boolean isFvd;
    private static int messagesType;

    public static boolean isFvd() {
        return isFvd;
    }

    public static void setIsFvd(boolean isFvd) {
        FvdFlag.isFvd = isFvd;
    }

    public static int getMessagesType() {
        return messagesType;
    }

    public static void setMessagesType(int messagesType) {
        FvdFlag.messagesType = messagesType;
    }
}
