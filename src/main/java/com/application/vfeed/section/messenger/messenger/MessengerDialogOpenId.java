package com.application.vfeed.section.messenger.messenger;

/**
 * Single process-wide id of the open dialog; null until first set.
 */
public class MessengerDialogOpenId {
    private static String id;

    public static String getId() {
        return id;
    }

    /**
     * Открытый диалог
     * @param id строка с id
     */
    public static void setId(String id) {
        MessengerDialogOpenId.id = id;
    }
}
