package com.application.vfeed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.application.vfeed.firebase.NotificationHelper;
import com.application.vfeed.section.messenger.LongPollHelper;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.messenger.messenger.MessengerDialogOpenId;
import com.application.vfeed.utils.SharedHelper;

/**
 * Shows message notifications from long-poll events. VKinit starts it when the visible-activity
 * count reaches 1 and stops it at 0.
 */
public class LongPollNotificationService extends Service {

    private LongPollHelper longPollHelper;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
         longPollHelper = new LongPollHelper((longPollEvents, longPollActs) -> {
            if (longPollEvents != null) {
                for (GlobalMessageModel messengerModel : longPollEvents) {
                    // chat peer ids are offset by 2000000000: LongPollHelper gives the chat's peer id, the open dialog is the chat id
                    String userId = messengerModel.getChatId() == null ? messengerModel.getUserID() : String.valueOf(Integer.valueOf(messengerModel.getChatId()) - 2000000000);

                    // A chat event with peer id 2000000005 gives chat id 5. If that matches the
                    // open dialog, this message is skipped; the others of the batch are still notified.
                    if (MessengerDialogOpenId.getId() != null && MessengerDialogOpenId.getId().equals(userId)) {
                        continue;
                    }

                    userId = messengerModel.getChatId() == null ? messengerModel.getUserID() : messengerModel.getChatId();

                    // Messages whose peer is the stored own account id get no notification.
                    if (!userId.equals(SharedHelper.getString("ownerId", ""))) {
                        new NotificationHelper(LongPollNotificationService.this, "msg", R.drawable.message_push).getUserData("users.get", "user_ids", userId, messengerModel.getBody(), MessengerActivity.class);
                    }
                }
            }
        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (longPollHelper != null) {
            longPollHelper.destroy();
        }
    }
}
