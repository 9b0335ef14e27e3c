/*
 * Static holder for the item whose likes or reposts the list fragments display. It is set before
 * those fragments open and read when they create their views.
 */
package com.application.vfeed.section.likelist;

public class LikesData {
    private static String type;
    private static String ownerId;
    private static String itemId;

    public static String getOwnerId() {
        return ownerId;
    }

    public static void setOwnerId(String ownerId) {
        LikesData.ownerId = ownerId;
    }

    public static String getItemId() {
        return itemId;
    }

    public static void setItemId(String itemId) {
        LikesData.itemId = itemId;
    }

    public static String getType() {
        return type;
    }

    public static void setType(String type) {
        // A null type falls back to "post". Any other value, including an empty string, is stored
        // as given.
        if (type == null) {
            LikesData.type = "post";
        } else {
            LikesData.type = type;
        }
    }
}
