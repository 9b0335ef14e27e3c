/*
 * Builds a bottom sheet whose three buttons each act on the attachment string taken from the
 * fragment's tag and then dismiss the sheet. Sending in a message sets FvdFlag, wraps the string
 * in an AttachmentModel and starts MainActivity on the dialog list. Posting fires wall.post
 * asynchronously, and copying puts a vk.com link on the clipboard.
 */
package com.application.vfeed.share_controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.section.messenger.dialogsList.FvdFlag;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Share sheet for one VK object. The fragment's tag is the object as an attachment string, e.g.
 * "doc5_7": send it in a message (the dialog list in pick-a-recipient mode), post it on the own
 * wall (wall.post) or copy its vk.com link.
 */
public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.custom_bottom_sheet, container, false);
        final String attachment = getTag();
        // The application context outlives the sheet, so the wall.post toasts can still show after
        // dismiss() has run.
        final Context context = getContext().getApplicationContext();

        v.findViewById(R.id.button_repost_in_message).setOnClickListener(view -> {
            AttachmentModel attachmentModel = new AttachmentModel();
            attachmentModel.setAttachment(attachment);
            // Set before the activity starts so the dialog list it opens sees the flag already on.
            FvdFlag.setIsFvd(true);
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("fragment", "fragment_dialog");
            intent.putExtra("attachmentModel", attachmentModel);
            startActivity(intent);
            dismiss();
        });

        v.findViewById(R.id.button_repost_in_wall).setOnClickListener(view -> {
            new VKRequest("wall.post", VKParameters.from("attachments", attachment))
                    .executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            Toast.makeText(context, "Опубликовано на стене", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(VKError error) {
                            Toast.makeText(context, "Не удалось опубликовать", Toast.LENGTH_SHORT).show();
                        }
                    });
            // Dismissed at once, not in the callbacks, so the outcome reaches the user only as a
            // toast.
            dismiss();
        });

        v.findViewById(R.id.copy_link).setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The tag is appended unchanged to the vk.com base, so "doc5_7" becomes the path
            // doc5_7.
            clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://vk.com/" + attachment));
            Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
            dismiss();
        });
        return v;
    }
}
