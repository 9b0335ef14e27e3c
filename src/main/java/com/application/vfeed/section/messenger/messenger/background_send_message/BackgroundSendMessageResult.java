/*
 * Callback for the outcome of a background message send.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

public interface BackgroundSendMessageResult {
    void onResult(String id);
    void onError();
}
