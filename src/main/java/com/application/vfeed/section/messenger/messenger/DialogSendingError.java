/*
 * Shows an error dialog for a message that failed to send, offering retry, delete and copy-text
 * actions. It reuses a shared alert layout, hides its title and OK and cancel buttons, and
 * relabels three buttons. Each of those buttons calls the matching DialogResult method and then
 * cancels the dialog.
 */
package com.application.vfeed.section.messenger.messenger;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.application.vfeed.R;

public class DialogSendingError {


    public DialogSendingError(Context context, DialogResult dialogResult) {

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.alert_dialog_view, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        mDialogBuilder.setView(promptsView);
        // Because the dialog is cancelable, back or an outside tap closes it with no DialogResult
        // call.
        mDialogBuilder.setCancelable(true);
        final AlertDialog alert = mDialogBuilder.create();
        alert.show();

        promptsView.findViewById(R.id.title_alert).setVisibility(View.GONE);


        TextView send = promptsView.findViewById(R.id.button_repost_in_wall);
        TextView delete = promptsView.findViewById(R.id.button_repost_in_message);
        TextView copy = promptsView.findViewById(R.id.button_repost);
        promptsView.findViewById(R.id.button_cancel_alert).setVisibility(View.GONE);
        promptsView.findViewById(R.id.button_ok_alert).setVisibility(View.GONE);
        send.setText("Повторить отправку");
        send.setOnClickListener(v -> {
            dialogResult.onSend();
            alert.cancel();
        });
        delete.setText("Удалить");
        delete.setOnClickListener(v -> {
            dialogResult.onDelete();
            alert.cancel();
        });
        // Only this third button is made visible explicitly; the other two are used as the layout
        // shows them.
        copy.setVisibility(View.VISIBLE);
        copy.setText("Скопировать текст");
        copy.setOnClickListener(v -> {
            dialogResult.onCopyText();
            alert.cancel();
        });
        alert.show();

    }

    public interface DialogResult {
        void onSend();

        void onDelete();

        void onCopyText();
    }
}
