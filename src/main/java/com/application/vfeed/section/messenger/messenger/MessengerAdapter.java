/*
 * Shows a chat's messages in a RecyclerView and picks one of three bubble layouts for each item:
 * outgoing on the right, incoming in a group chat on the left with the sender's photo and name, or
 * incoming in a one-to-one dialog on the left. Callers replace the list with showMessages, put
 * messages in front with addMessages or addLongPollMessages, or append them, and long-press
 * selection is carried over by id when the list is replaced. One shared dateViewType decides, on
 * every bind, whether the read-time column is hidden, shown, or slid in or out. onBindViewHolder
 * clears each reused holder and then fills it with text, service-action lines, forwarded messages
 * and each kind of attachment.
 */
package com.application.vfeed.section.messenger.messenger;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.activity.GifActivity;
import com.application.vfeed.browser.Browser;
import com.application.vfeed.post.util.DurationChange;
import com.application.vfeed.post.util.SizeChange;
import com.application.vfeed.section.messenger.messenger.background_send_message.ParcelSharedSentMessage;
import com.application.vfeed.section.music.deezer.DeezerHelper;
import com.application.vfeed.section.newsFeed.gif.ImageLoadProgressBar;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.ClickPost;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.ClickVideo;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.GoogleMapUrl;
import com.application.vfeed.utils.OnlineCheck;
import com.application.vfeed.utils.PxToDp;
import com.application.vfeed.utils.SharedHelper;
import com.application.vfeed.utils.TextHelper;
import com.application.vfeed.utils.TimeFormatter;
import com.application.vfeed.utils.UserLink;
import com.application.vfeed.utils.WrapWidthTextView;
import com.application.vfeed.viewer.InitImage;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessengerAdapter extends RecyclerView.Adapter<MessengerAdapter.ViewHolder> {

    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder maps to layouts. Any
     * value other than 0 or 1 falls through to the chat-left layout.
     */
    private final int TYPE_RIGHT = 1;
    private final int TYPE_LEFT = 0;
    private final int TYPE_CHAT_LEFT = 2;
    /**
     * The one list behind every method here, so an index in it equals the adapter position. It
     * starts empty so that updateSelected and getItemCount work before the first showMessages
     * call.
     */
    private ArrayList<GlobalMessageModel> messengerModels = new ArrayList<>();
    private DateViewChanges dateViewChanges;
    private DestroyListener destroyListener;
    private CLickListener clickListener;
    private LongCLickListener longClickListener;
    /**
     * Public codes for dateViewType. An ANIM value stays set until the next setDateViewType call,
     * so every bind until then replays the 250 ms slide and calls dateViewChanges again.
     */
    public static final int CLOSE = 0;
    public static final int OPEN = 1;
    public static final int ANIM_CLOSE = 2;
    public static final int ANIM_OPEN = 3;
    private int dateViewType;
    /**
     * False means the screen opened at startMessageId. The first bind of that message flashes its
     * background and sets this to true, so the flash runs at most once per adapter.
     */
    private boolean isSimpleMessage;
    /**
     * Compared as text with String.valueOf of each message id. It must not be null while
     * isSimpleMessage is false, because equals is called on it.
     */
    private String startMessageId;
    private ErrorReSend errorReSend;

    public MessengerAdapter(boolean isSimpleMessage, String startMessageId) {
        this.isSimpleMessage = isSimpleMessage;
        this.startMessageId = startMessageId;
    }

    /**
     * updateSelected runs before the field is replaced, because it reads the selection flags from
     * the old list.
     */
    public void showMessages(ArrayList<GlobalMessageModel> messengerModels) {
        this.messengerModels = updateSelected(messengerModels);
        notifyDataSetChanged();
    }

    /*
    переносим выделение долгим нажатием из текущего списка в новый список сообщений
     */
    private ArrayList<GlobalMessageModel> updateSelected(ArrayList<GlobalMessageModel> messengerModels) {


        /*
        получаем выбранные шаблоны (я беру id)
         */
        ArrayList<Integer> selectedIds = new ArrayList<>();
        // First pass: collect the ids of every message that is selected in the current list.
        for (int i = 0; i < this.messengerModels.size(); i++) {
            if (this.messengerModels.get(i).isLongClicked()) {
                selectedIds.add(this.messengerModels.get(i).getId());
            }
        }
        /*
        помечаем выбранными шаблоны нового списка с теми же id
         */
        for (int i = 0; i < messengerModels.size(); i++) {
            for (int j = 0; j < selectedIds.size(); j++) {
                if (selectedIds.get(j) == messengerModels.get(i).getId()) {
                    messengerModels.get(i).setLongClicked(true);
                }
            }
        }
        return messengerModels;

    }

    /**
     * @param inbox - входящие сообщения
     */
    public void setReadAllMessages(boolean inbox) {
        for (int i = 0; i < messengerModels.size(); i++) {
            if (inbox) {
                if (messengerModels.get(i).getOut().equals("0")) {
                    messengerModels.get(i).setReadState("1");
                }
            } else if (messengerModels.get(i).getOut().equals("1")) {
                messengerModels.get(i).setReadState("1");
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first model with that id. The full refresh runs even when no id matched.
     */
    public void deleteMessage(int id) {
        for (int i = 0; i < messengerModels.size(); i++) {
            if (messengerModels.get(i).getId() == id) {
                messengerModels.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void addLongPollMessages(ArrayList<GlobalMessageModel> _messengerModels) {
        // Closes the read-time column without a refresh of its own; the merge below refreshes when
        // it changes the list.
        setDateViewType(CLOSE, false);
        if (_messengerModels.size() > 0) {
            // When the new batch starts with a real id, every entry with id 0 is dropped from the
            // current list. The i-- makes the loop check the element that slid into the freed
            // index, so [0, 0, 12] becomes [12] and the second 0 is not skipped.
            if (_messengerModels.get(0).getId() != 0) {
                for (int i = 0; i < messengerModels.size(); i++) {
                    if (messengerModels.get(i).getId() == 0) {
                        messengerModels.remove(i--);
                    }
                }
            }
        }

        /*
        В этой проверке происходит фильтр шаблонов, добавление через лонгПул не добавится если первый шаблон есть и равен тому что есть
         */
        if (_messengerModels.size() > 0 && messengerModels.size() > 0) {
            // The old list is appended after the new batch, so the batch ends up in front: new
            // [15, 14] and old [13, 12] give [15, 14, 13, 12]. The merge is skipped when the first
            // ids match (unless the current first id is 0), and nothing happens at all when either
            // list is empty, including when the removal above emptied the current list. The
            // caller's list object is also extended.
            if (_messengerModels.get(0).getId() != messengerModels.get(0).getId() || messengerModels.get(0).getId() == 0) {
                _messengerModels.addAll(_messengerModels.size(), messengerModels);
                this.messengerModels = new ArrayList<>(_messengerModels);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * When up is true, the batch goes on the end with a full refresh. Otherwise each item is
     * inserted at index i, so the batch keeps its order ahead of the old items, with one insert
     * animation per item; the old items are then rebound, since their listeners hold the position
     * of their bind. addDataResult is required and is called synchronously.
     */
    public void addMessages(ArrayList<GlobalMessageModel> messengerModels, boolean up, AddDataResult addDataResult) {
        setDateViewType(CLOSE, false);
        if (up) {
            this.messengerModels.addAll(messengerModels);
            notifyDataSetChanged();
        } else {
            //добавляем каждое сообщение отдельно для анимации

            for (int i = 0; i < messengerModels.size(); i++) {
                this.messengerModels.add(i, messengerModels.get(i));
                notifyItemInserted(i);
            }
            // Rebinds the old items, which now start right after the batch. With 3 new items on 10
            // old ones, items go in at 0, 1 and 2, and then the range starting at 3 with 10 items
            // is rebound.
            notifyItemRangeChanged(messengerModels.size(), this.messengerModels.size() - messengerModels.size());
        }
        addDataResult.onSuccess();
    }

    /**
     * Every message still in the sending state is switched to the error state. The refresh then
     * shows the error icon and the resend dialog for each of them.
     */
    public void lastMessagesError() {
        for (int i = 0; i < messengerModels.size(); i++) {
            if (messengerModels.get(i).isSendingMsg()) {
                messengerModels.get(i).setSendingError(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @param errorReSend - слушатель повторной отправки сообщения с ошибкой
     */
    public void setErrorReSend(ErrorReSend errorReSend) {
        this.errorReSend = errorReSend;
    }

    /**
     * @param type   CLOSE - пропадает время прочтение,
     *               OPEN открывает меню с временем прочтение,
     *               ANIM_CLOSE - закрывает меню с временем прочтение с анимацией
     *               ANIM_OPEN - открывает меню с временем прочтение с анимацией
     * @param update - обновить адаптер или нет
     */
    public void setDateViewType(int type, boolean update) {
        // Callers that refresh the list themselves, such as longClick and the add methods, pass
        // update false so that no second notifyDataSetChanged happens.
        dateViewType = type;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public int getDateViewType() {
        return dateViewType;
    }


    @Override
    public int getItemViewType(int position) {
        /*
        messageType 1 - исходящее сообщение справа
        messageType 2 - сообщение слева в чате
        messageType 0 - сообщение слева в диалоге
         */
        int messageType;
        if (messengerModels.get(position).getOut().equals("1"))
            messageType = TYPE_RIGHT;
        else if (messengerModels.get(position).getChatId() != null)
            messageType = TYPE_CHAT_LEFT;
        else
            messageType = TYPE_LEFT;
        return messageType;
    }

    public ArrayList<GlobalMessageModel> getMessages() {
        return messengerModels;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        View v;
        switch (viewType) {
            case TYPE_LEFT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_messenger_left, parent, false);
                vh = new ViewHolder(v);
                break;
            case TYPE_RIGHT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_messenger_right, parent, false);
                vh = new ViewHolder(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_messenger_chat_left, parent, false);
                vh = new ViewHolder(v);
                break;
        }
        return vh;
    }

    /**
     * The negative check stops a NO_POSITION (-1) from getAdapterPosition, which a holder reports
     * while it is being removed.
     */
    private void longClick(int i) {
        if (i >= 0) {
            messengerModels.get(i).setLongClicked(!messengerModels.get(i).isLongClicked());

            // The listener gets every selected message in list order, not only the toggled one. It
            // gets an empty list when the last selection is cleared, so it can leave selection
            // mode.
            ArrayList<GlobalMessageModel> gmChecked = new ArrayList<>();
            for (int j = 0; j < messengerModels.size(); j++) {
                if (messengerModels.get(j).isLongClicked()) {
                    gmChecked.add(messengerModels.get(j));
                }
            }
            if (longClickListener != null)
                longClickListener.onClick(gmChecked);

            // The read-time column is closed with every selection change; the refresh below then
            // rebinds all items.
            setDateViewType(CLOSE, false);
            notifyDataSetChanged();
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //  viewType сообщения справа или слева
        int viewType = getItemViewType(position);
        final Context context = holder.body.getContext();
        // Only night mode swaps the bubble drawable. Outgoing messages get one drawable, and both
        // left-hand types share the other.
        if (DisplayMetrics.isNightMode()) {
            switch (viewType) {
                case TYPE_RIGHT:
                    holder.cellLayout.setBackground(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.textview_night));
                    break;
                default:
                    holder.cellLayout.setBackground(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.textviewleft_night));
                    break;

            }

        }
        // Animates from the highlight color to transparent over 2000 ms on mainLayout. The
        // animator's updates run on later frames, so for this item they override the plain color
        // that is set just below.
        if (!isSimpleMessage) {
            if (startMessageId.equals(String.valueOf(messengerModels.get(position).getId()))) {
                isSimpleMessage = true;

                int colorFrom = ContextCompat.getColor(context, R.color.long_click_messenger);
                int colorTo = ContextCompat.getColor(context, R.color.transparent);
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(2000);
                colorAnimation.addUpdateListener(animation -> holder.mainLayout.setBackgroundColor((int) animation.getAnimatedValue()));

                colorAnimation.start();
            }
        }
        //выделение элемента при долгом нажатии
        if (messengerModels.get(position).isLongClicked()) {
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.long_click_messenger));
        } else {
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }

        // The service-action views are hidden first for the right and chat-left types; the action
        // branch below shows them again when the message has an action.
        if (viewType != TYPE_LEFT) {
            holder.actionChatLayout.setVisibility(View.GONE);
            holder.changedChatPhoto.setVisibility(View.GONE);
        }

        holder.mainLayoutChat.setVisibility(View.VISIBLE);
        // A service action, such as a rename or an invite, replaces the whole bubble with one line
        // of text. In a group chat the sender photo is hidden too, and the photo of the first
        // attachment, if it has one, is shown as the new chat picture.
        if (messengerModels.get(position).getAction() != null) {
            if (viewType == TYPE_CHAT_LEFT) {
                holder.senderPhoto.setVisibility(View.GONE);
            }
            holder.mainLayoutChat.setVisibility(View.GONE);
            holder.actionChatLayout.setVisibility(View.VISIBLE);

            if ((messengerModels.get(position).getAttachmentModels().size() > 0) && (messengerModels.get(position).getAttachmentModels().get(0).getPhotoUrl() != null)) {
                holder.changedChatPhoto.setVisibility(View.VISIBLE);
                Picasso.with(context).load(messengerModels.get(position).getAttachmentModels().get(0).getPhotoUrl()).into(holder.changedChatPhoto);
            }
            switch (messengerModels.get(position).getAction()) {
                case "chat_photo_update":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + " обновил фотографию беседы");

                    break;
                case "chat_title_update":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + " изменил название беседы на   "
                            + "\"" + messengerModels.get(position).getActionText() + "\"");

                    break;
                case "chat_photo_remove":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + " удалил фотографию беседы");

                    break;
                case "chat_invite_user":

                    if (messengerModels.get(position).getActionText() != null)
                        holder.actionText.setText(messengerModels.get(position).getUserName() + " пригласил в беседу " + messengerModels.get(position).getActionText());
                    else
                        holder.actionText.setText(messengerModels.get(position).getUserName() + " вернулся в беседу");

                    break;
                case "chat_kick_user":

                    String text = " покинул беседу";
                    if (messengerModels.get(position).getActionText() != null)
                        text = "исключил из беседы " + messengerModels.get(position).getActionText();
                    holder.actionText.setText(messengerModels.get(position).getUserName() + text);

                    break;
                case "chat_create":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + " создал беседу   "
                            + "\"" + messengerModels.get(position).getActionText() + "\"");

                    break;
                case "chat_pin_message":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + " закрепил сообщение");

                    break;

                case "chat_unpin_message":

                    holder.actionText.setText(messengerModels.get(position).getUserName() + "  открепил сообщение");

                    break;
            }
        } else if (viewType == TYPE_CHAT_LEFT) {
            holder.senderPhoto.setVisibility(View.VISIBLE);
            holder.mainLayoutChat.setVisibility(View.VISIBLE);


            // The sender's photo and name are not in every message. The loop copies them from the
            // first other message with the same user id, and then sets i to the last index so that
            // the loop ends. For example, if message 3 by user 7 has no photo and message 0 by
            // user 7 does, binding 3 copies them from 0. The copy is stored in the model, so later
            // binds skip the search.
            if (messengerModels.get(position).getUserPhoto() == null) {
                //фото и имя отправителя приходят не в каждом сообщении, берем их из другого сообщения этого же пользователя
                for (int i = 0; i < messengerModels.size(); i++) {
                    if (messengerModels.get(i).getUserID() == null || messengerModels.get(position).getUserID() == null)
                        continue;

                    if (messengerModels.get(i).getUserID().equals(messengerModels.get(position).getUserID())) {
                        if (i != position) {
                            messengerModels.get(position).setUserPhoto(messengerModels.get(i).getUserPhoto());
                            messengerModels.get(position).setUserName(messengerModels.get(i).getUserName());
                            i = messengerModels.size() - 1;
                        }
                    }
                }
            }

            Picasso.with(context).load(messengerModels.get(position).getUserPhoto()).into(holder.senderPhoto);
            holder.senderName.setText(messengerModels.get(position).getUserName());
            // Both listeners capture the position from this bind and read the model at that index
            // when tapped.
            holder.senderPhoto.setOnClickListener(v -> new ClickUser(context, messengerModels.get(position).getUserID()));
            holder.senderName.setOnClickListener(v -> new ClickUser(context, messengerModels.get(position).getUserID()));
            if (DisplayMetrics.isNightMode()) {
                holder.senderName.setTextColor(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.night_mode_blue_text));
            }
        }

        // The forwarded-message block is hidden by default and shown only when the model has one.
        // Its container is emptied first, because FvdMessage adds views into it; its callback
        // toggles the selection of this message.
        holder.fvdMessageLayout.setVisibility(View.GONE);

        holder.fvdMessageLayout.setOnLongClickListener(v -> {
            longClick(position);
            return true;
        });

        if (messengerModels.get(position).getFvdMessage() != null) {
            holder.fvdMessageLayout.setVisibility(View.VISIBLE);
            holder.fvdMessageLayoutLV.removeAllViews();
            new FvdMessage(holder.fvdMessageLayoutLV, messengerModels.get(position).getFvdMessage(), () -> longClick(position));
        }
        holder.date.setText(new TimeFormatter(Long.valueOf(messengerModels.get(position).getDate())).getTimeStringDialogsList());


        // Reset on every bind: the error and sending branches below swap the icon and add a click
        // listener, so a reused holder would otherwise keep them. The empty listener replaces any
        // error-dialog listener from the last bind.
        holder.unreadLayout.setVisibility(View.GONE);
        holder.unread.setVisibility(View.GONE);
        holder.unread.setOnClickListener(v -> {

        });

        holder.unread.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_messages_not_read));

        // CLOSE and ANIM_CLOSE show the unread dot only when the read state is "0". OPEN and
        // ANIM_OPEN leave the unread block hidden. A duration of 0 makes animate jump straight to
        // the end position. The ANIM cases slide over 250 ms and report the final state through
        // dateViewChanges on each bind.
        switch (dateViewType) {
            case CLOSE:
                holder.marginLeftView.setVisibility(View.VISIBLE);
                holder.unreadLayout.setVisibility(View.VISIBLE);
                if (messengerModels.get(position).getReadState().equals("0"))
                    holder.unread.setVisibility(View.VISIBLE);


                holder.dateView.setVisibility(View.GONE);
                animate(holder.dateView, holder.big, false, 0);
                break;
            case OPEN:
                holder.dateView.setVisibility(View.VISIBLE);

                animate(holder.dateView, holder.big, true, 0);

                break;
            case ANIM_CLOSE:
                holder.marginLeftView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);

                animate(holder.dateView, holder.big, false, 250);
                holder.unreadLayout.setVisibility(View.VISIBLE);
                if (messengerModels.get(position).getReadState().equals("0"))
                    holder.unread.setVisibility(View.VISIBLE);
                if (this.dateViewChanges != null)
                    dateViewChanges.onChange(CLOSE);
                break;
            case ANIM_OPEN:
                holder.dateView.setVisibility(View.VISIBLE);

                animate(holder.dateView, holder.big, true, 250);
                if (this.dateViewChanges != null)
                    dateViewChanges.onChange(OPEN);
                break;
        }

        holder.body.setVisibility(View.GONE);

        // The body is shown only for non-empty text. "<br>" tags are turned into line breaks
        // before UserLink scans the text for mentions and links.
        if (messengerModels.get(position).getBody() != null && messengerModels.get(position).getBody().length() > 0) {
            holder.body.setVisibility(View.VISIBLE);

            String bodyText = messengerModels.get(position).getBody();
            if (bodyText != null)
                bodyText = bodyText.replaceAll("<br>", "\n");

            //проверяем нужно вытащить ссылки найти там упоминания и обработать ссылки
            new UserLink().set(holder.body, bodyText);

            // While any message is selected, a tap toggles this message instead of opening it.
            // Otherwise the tap goes to clickListener, but only when the body has no URL, so that
            // taps on link text stay with the link handling. The bounds checks cover a list that
            // shrank after this bind.
            holder.body.setOnClickListener(v -> {

                boolean longCLick = false;

                for (int i = 0; i < messengerModels.size(); i++) {
                    if (messengerModels.get(i).isLongClicked()) {

                        longClick(position);
                        longCLick = true;

                        break;
                    }
                }

                if (messengerModels.size() > position) {
                    if (!TextHelper.isTextContainsUrl(messengerModels.get(position).getBody()) && !longCLick) {
                        if (clickListener != null) {

                            if (position < messengerModels.size() && position >= 0) {
                                clickListener.onClick(messengerModels.get(position));
                            }
                        }
                    }
                }

            });
            setLongCLick(holder.body, position);
        }


        // Every attachment container is emptied and hidden, because holders are reused. The loop
        // below shows only the containers that this message uses.
        holder.attachLayout.removeAllViews();
        holder.attachDocNoPreviewLayout.removeAllViews();
        holder.attachDocWithPreviewLayout.removeAllViews();

        holder.attachLayout.setVisibility(View.GONE);
        holder.attachDocNoPreviewLayout.setVisibility(View.GONE);
        holder.attachDocWithPreviewLayout.setVisibility(View.GONE);

        holder.cellLayout.setVisibility(View.VISIBLE);

        holder.sticker.setVisibility(View.GONE);
        holder.giftLayout.setVisibility(View.GONE);
        holder.graffiti.setVisibility(View.GONE);


        // Tapping the error icon opens a dialog with three choices. Resend shows a toast when
        // offline. Otherwise it clears the error flag, removes the row, deletes the stored pending
        // copy, and passes the message to errorReSend whether or not that deletion succeeds.
        // Delete removes the row and the stored copy and ignores the result.
        if (messengerModels.get(position).isSendingError()) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_messages_sending_error));
            holder.unread.setOnClickListener(v -> {

                new DialogSendingError(context, new DialogSendingError.DialogResult() {
                    @Override
                    public void onSend() {

                        if (!OnlineCheck.isOnline()) {
                            Toast.makeText(context, R.string.check_internet, Toast.LENGTH_SHORT).show();
                        } else {

                            // The model is read before removeAt, because the removal shifts later
                            // items into this index.
                            GlobalMessageModel message = messengerModels.get(position);
                            message.setSendingError(false);
                            removeAt(position);

                            new ParcelSharedSentMessage().deleteMessage(message.getChatId(), message.getUserID(), message.getSendParcelId(), new ParcelSharedSentMessage.Result() {
                                @Override
                                public void onSuccess() {
                                    if (errorReSend != null) {
                                        errorReSend.onSend(message);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (errorReSend != null) {
                                        errorReSend.onSend(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onDelete() {
                        GlobalMessageModel message = messengerModels.get(position);
                        removeAt(position);
                        new ParcelSharedSentMessage().deleteMessage(message.getChatId(), message.getUserID(), message.getSendParcelId(), new ParcelSharedSentMessage.Result() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(String error) {
                            }
                        });

                    }

                    @Override
                    public void onCopyText() {

                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", messengerModels.get(position).getBody());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show();

                    }
                });
            });
        } else if (messengerModels.get(position).isSendingMsg()) {

            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_messages_sending_clock));
            if (messengerModels.get(position).isSendingAttach()) {

                holder.attachLayout.setVisibility(View.VISIBLE);
                RoundedImageView roundImageView = new RoundedImageView(context);
                holder.attachLayout.addView(roundImageView);

                int width = new PxToDp().dpToPx(context, 270);
                if (viewType == TYPE_CHAT_LEFT)
                    width = new PxToDp().dpToPx(context, 230);

                setRoundedImageParam(roundImageView, width, new PxToDp().dpToPx(context, 135));

                setLongCLick(roundImageView, position);
            }
        }

        // Attachments are laid out in their list order. The index i goes to setMarginTop, so each
        // inline attachment after the first gets a 4 dp spacer, even when the attachment before it
        // went into a different container.
        if (messengerModels.get(position).getAttachmentModels() != null) {
            int gifCount = 0;
            ArrayList<AttachmentModel> attaches = messengerModels.get(position).getAttachmentModels();
            // Parallel lists that grow by one entry per photo attachment. Each InitImage call gets
            // the shared lists and the index of the photo just added.
            ArrayList<String> urls = new ArrayList<>(1);
            ArrayList<String> desc = new ArrayList<>(1);
            ArrayList<String> owners = new ArrayList<>(1);
            ArrayList<String> ids = new ArrayList<>(1);
            ArrayList<String> albums = new ArrayList<>(1);


            for (int i = 0; i < attaches.size(); i++) {
                switch (attaches.get(i).getType()) {
                    case "video":


                        setMarginTop(context, holder.attachLayout, i);

                        holder.attachLayout.setVisibility(View.VISIBLE);

                        RelativeLayout rlVideo = new RelativeLayout(context);
                        holder.attachLayout.addView(rlVideo);

                        setVideoView(rlVideo, attaches.get(i).getPhotoUrl(), attaches.get(i).getDuration(), position);
                        int finalI = i;
                        rlVideo.setOnClickListener(v -> new ClickVideo().goToActivity(attaches.get(finalI).getOwnerId(), attaches.get(finalI).getId(), attaches.get(finalI).getAccesKey()));

                        setLongCLick(rlVideo, position);
                        break;
                    case "doc":

                        // Document subtypes are routed by number: 5 goes to the voice-message row,
                        // 3 to the GIF path, 4 to a preview row when it has a photo URL, and any
                        // other value to a plain row with size and extension.
                        switch (attaches.get(i).getDocType()) {
                            case 5:
                                setVoiceMessage(holder.attachDocNoPreviewLayout, attaches.get(i), position, i);
                                break;
                            case 3:

                                // Only the first GIF of a message plays inline. Any further GIFs
                                // get small preview rows that open GifActivity when tapped.
                                gifCount += 1;
                                //НА текущий момент сделана поддержка 1 автоПлей гифки
                                if (gifCount == 1) {

                                    setMarginTop(context, holder.attachLayout, i);
                                    holder.attachLayout.setVisibility(View.VISIBLE);

                                    setGifAutoPlayView(holder.attachLayout, attaches.get(i), position);

                                } else {
                                    setDocSmallPreview(holder.attachDocWithPreviewLayout, attaches.get(i), true, position);
                                }
                                break;
                            case 4:
                                if (attaches.get(i).getPhotoUrl() != null) {
                                    setDocSmallPreview(holder.attachDocWithPreviewLayout, attaches.get(i), false, position);
                                } else {
                                    setDocNoPreview(holder.attachDocNoPreviewLayout, attaches.get(i).getTitle(), new SizeChange().get(attaches.get(i).getSize()) + " " + attaches.get(i).getExt(), R.drawable.ic_messages_attachment_doc, attaches.get(i).getDocUrl(), position);
                                }
                                break;
                            default:
                                String subText = new SizeChange().get(attaches.get(i).getSize()) + " " + attaches.get(i).getExt();
                                setDocNoPreview(holder.attachDocNoPreviewLayout, attaches.get(i).getTitle(), subText, R.drawable.ic_messages_attachment_doc, attaches.get(i).getDocUrl(), position);
                                break;

                        }


                        break;
                    case "photo":

                        setMarginTop(context, holder.attachLayout, i);
                        holder.attachLayout.setVisibility(View.VISIBLE);
                        RoundedImageView roundImageView = new RoundedImageView(context);
                        holder.attachLayout.addView(roundImageView);

                        int widthPhoto = new PxToDp().dpToPx(context, 270);
                        if (viewType == TYPE_CHAT_LEFT)
                            widthPhoto = new PxToDp().dpToPx(context, 230);

                        // A width of 0 is replaced in the model by 480, so the division below
                        // never divides by zero. A height of 0 then gives heightPhoto 0, and the
                        // view keeps the size it got from addView.
                        if (attaches.get(i).getWidth() == 0) {
                            attaches.get(i).setWidth(480);
                        }
                        // Scales the photo height so it keeps its aspect ratio at the bubble
                        // width. Example: a 1280x720 photo at a 540 px width gives 720*540/1280 =
                        // 303 px.
                        int heightPhoto = attaches.get(i).getHeight() * widthPhoto / attaches.get(i).getWidth();

                        if (heightPhoto > 0) {
                            setRoundedImageParam(roundImageView, widthPhoto, heightPhoto);
                        }
                        urls.add(attaches.get(i).getPhotoUrl());
                        desc.add(attaches.get(i).getDescription());
                        owners.add(attaches.get(i).getOwnerId());
                        String id = attaches.get(i).getId();
                        // A non-empty access key is appended to the id, so id "10" with key "ab"
                        // becomes "10_ab". Without a key, the id stays as it is.
                        if (attaches.get(i).getAccesKey() != null && !attaches.get(i).getAccesKey().isEmpty()) {
                            id += "_" + attaches.get(i).getAccesKey();
                        }
                        ids.add(id);
                        albums.add(attaches.get(i).getAlbum_id());

                        new InitImage().initImage(roundImageView, urls, urls.size() - 1, desc, owners, ids, albums);


                        setLongCLick(roundImageView, position);
                        break;

                    // Stickers, graffiti and gifts hide the text bubble and use their own views.
                    // Any body text of a gift is shown under the gift image instead.
                    case "sticker":
                        holder.cellLayout.setVisibility(View.GONE);
                        holder.sticker.setVisibility(View.VISIBLE);

                        Picasso.with(context).load(attaches.get(i).getPhotoUrl()).into(holder.sticker);

                        break;
                    case "graffiti":
                        holder.cellLayout.setVisibility(View.GONE);
                        holder.graffiti.setVisibility(View.VISIBLE);
                        int width = new PxToDp().dpToPx(context, 172);
                        // Same aspect-ratio rule as photos, but at a fixed 172 dp width. Example:
                        // a 344x172 graffiti at 344 px width gives 172*344/344 = 172 px. A zero
                        // or missing width leaves it square.
                        int height = attaches.get(i).getWidth() > 0 ? attaches.get(i).getHeight() * width / attaches.get(i).getWidth() : width;
                        holder.graffiti.getLayoutParams().width = width;
                        holder.graffiti.getLayoutParams().height = height;

                        Picasso.with(context).load(attaches.get(i).getDocUrl()).placeholder(R.drawable.placeholder).into(holder.graffiti);

                        break;
                    case "gift":
                        holder.cellLayout.setVisibility(View.GONE);
                        holder.giftLayout.setVisibility(View.VISIBLE);
                        // The gift image is loaded at 384 by 384 pixels. The gift text is hidden
                        // when the body is empty, so a reused holder does not show old text.
                        Picasso.with(context).load(attaches.get(i).getPhotoUrl()).resize(384, 384).into(holder.giftImage);
                        if (messengerModels.get(position).getBody() != null && !messengerModels.get(position).getBody().isEmpty()) {
                            holder.giftText.setVisibility(View.VISIBLE);
                            holder.giftText.setText(messengerModels.get(position).getBody());
                        } else {
                            holder.giftText.setVisibility(View.GONE);
                        }

                        break;
                    case "link":
                        // Link, market and wall attachments become rows in the non-inline
                        // containers, so they never get the 4 dp spacer.
                        setDocNoPreview(holder.attachDocNoPreviewLayout, attaches.get(i).getTitle(), attaches.get(i).getCaption(), R.drawable.ic_messages_attachment_link, attaches.get(i).getDocUrl(), position);
                        break;
                    case "market":
                        setDocSmallPreview(holder.attachDocWithPreviewLayout, attaches.get(i), false, position);
                        break;
                    case "wall":
                        setWallPost(holder.attachDocNoPreviewLayout, attaches.get(i).getDescription(), attaches.get(i).getOwnerId(), attaches.get(i).getPostId(), position);
                        break;
                    case "geo":
                        setMarginTop(context, holder.attachLayout, i);
                        holder.attachLayout.setVisibility(View.VISIBLE);
                        RoundedImageView geoImageView = new RoundedImageView(context);
                        holder.attachLayout.addView(geoImageView);

                        int geoWidth = new PxToDp().dpToPx(DisplayMetrics.getContext(), 272);
                        int geoHeight = new PxToDp().dpToPx(DisplayMetrics.getContext(), 130);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(geoWidth, geoHeight);
                        geoImageView.setAdjustViewBounds(true);
                        geoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        geoImageView.setCornerRadius((float) 10.0);
                        geoImageView.setLayoutParams(params);


                        // The coordinates must be a non-null "latitude longitude" string split at
                        // the first space; "55.75 37.61" gives "55.75" and "37.61". The same two
                        // strings build the static map image URL and the geo: URI that opens on
                        // tap.
                        int space = attaches.get(i).getCoordinates().indexOf(" ");

                        String latitude = attaches.get(i).getCoordinates().substring(0, space);
                        String longitude = attaches.get(i).getCoordinates().substring(space + 1);

                        String url = GoogleMapUrl.getUrl(latitude, longitude, geoWidth, geoHeight);
                        Picasso.with(context).load(url).into(geoImageView);

                        geoImageView.setOnClickListener(v -> {
                            Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // The view intent is limited to one maps package, so startActivity
                            // needs that app to be installed.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            context.startActivity(mapIntent);
                        });

                        setLongCLick(geoImageView, position);
                        break;
                    case "audio":
                        // The artist and title go in as title and subtitle with a null URL.
                        // Combined with the music icon, this makes setDocNoPreview play the track
                        // by search on tap.
                        setDocNoPreview(holder.attachDocNoPreviewLayout, attaches.get(i).getArtist(), attaches.get(i).getTitle(), R.drawable.ic_messages_attachment_music, null, position);
                        break;
                    default:
                        break;
                }
            }

            // The spacer under the attachments appears only when the message has inline media and
            // no small preview rows.
            if (holder.attachDocWithPreviewLayout.getVisibility() == View.GONE && holder.attachLayout.getVisibility() == View.VISIBLE) {
                holder.attachMarginView.setVisibility(View.VISIBLE);
            } else {
                holder.attachMarginView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messengerModels.size();
    }


    /**
     * Adds a 4 dp high, zero-width spacer, and only when the index is above 0, so the first
     * attachment sits flush.
     */
    private void setMarginTop(Context context, LinearLayout linearLayout, int position) {
        if (position > 0) {
            View view = new View(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, new PxToDp().dpToPx(context, 4));
            view.setLayoutParams(params);

            linearLayout.addView(view);
        }
    }

    /**
     * icon is a drawable id. A non-null url opens as a file. With no url, the music
     * icon makes the row search and play the track, using titleStr as artist and subtitleStr as
     * title.
     */
    private void setDocNoPreview(LinearLayout ll, String titleStr, String subtitleStr, int icon, String url, int position) {

        ll.setVisibility(View.VISIBLE);

        LayoutInflater vi = (LayoutInflater) ll.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and added afterwards, so the row takes the default layout
        // params of the container.
        View v = vi.inflate(R.layout.item_messenger_attach_no_preview, null);

        ll.addView(v);

        ImageView image = v.findViewById(R.id.image);
        TextView title = v.findViewById(R.id.title);
        TextView subtitle = v.findViewById(R.id.subtitle);

        image.setImageDrawable(ContextCompat.getDrawable(ll.getContext(), icon));
        title.setText(titleStr);
        subtitle.setText(subtitleStr);

        if (url != null) {
            v.setOnClickListener(view -> openFile(view.getContext(), url));
        } else {
            if (icon == R.drawable.ic_messages_attachment_music) {
                v.setOnClickListener(view -> DeezerHelper.playSearchedTrack(titleStr, subtitleStr, true));
            }
        }
        setLongCLick(v, position);
    }

    /**
     * Shows a shared wall post as a row with a fixed title and the post text, in which UserLink
     * marks mentions and links. The subtitle gets its own click listener as well, so taps on the
     * text also open the post.
     */
    private void setWallPost(LinearLayout ll, String subtitleStr, String ownerId, String postId, int position) {

        ll.setVisibility(View.VISIBLE);

        LayoutInflater vi = (LayoutInflater) ll.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.item_messenger_attach_no_preview, null);

        ll.addView(v);

        ImageView image = v.findViewById(R.id.image);
        TextView title = v.findViewById(R.id.title);
        TextView subtitle = v.findViewById(R.id.subtitle);

        image.setImageDrawable(ContextCompat.getDrawable(ll.getContext(), R.drawable.ic_messages_attachment_post));
        title.setText("Запись со стены");
        new UserLink().set(subtitle, subtitleStr);

        v.setOnClickListener(v1 -> new ClickPost(v.getContext(), ownerId, postId, null));

        subtitle.setOnClickListener(v1 -> new ClickPost(v.getContext(), ownerId, postId, null));

        setLongCLick(v, position);
    }

    /**
     * adapterPosition is the message index, used for clicks and selection; position is the
     * attachment index, which VoiceLayouts gets to build this recording's bars.
     */
    private void setVoiceMessage(LinearLayout ll, AttachmentModel attach, int adapterPosition, int position) {

        ll.setVisibility(View.VISIBLE);

        LayoutInflater vi = (LayoutInflater) ll.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.item_message_voice, null);


        // A tap on the row follows the same rule as a tap on the body: while anything is selected
        // it toggles this message, otherwise it goes to clickListener.
        v.setOnClickListener(_v -> {
            boolean longClick = false;
            for (int i = 0; i < messengerModels.size(); i++) {
                if (messengerModels.get(i).isLongClicked()) {
                    longClick(adapterPosition);

                    longClick = true;
                    break;
                }
            }
            if (!longClick) {
                if (clickListener != null) {
                    if (adapterPosition < messengerModels.size() && adapterPosition >= 0) {
                        clickListener.onClick(messengerModels.get(adapterPosition));
                    }
                }
            }
        });


        setLongCLick(v, adapterPosition);


        ll.addView(v);
        TextView textVIewDuration = v.findViewById(R.id.duration);
        // A duration of 0 is stored as 1 in the model, so the progress division in onTime never
        // divides by zero.
        if (attach.getDuration() == 0)
            attach.setDuration(1);
        textVIewDuration.setText(new DurationChange().get(attach.getDuration()));

        // VoiceLayouts fills this list with the bar views, which onTime later recolors as playback
        // advances.
        ArrayList<RoundedImageView> views = new ArrayList<>(68);

        new VoiceLayouts().set(messengerModels.get(adapterPosition), position, v, views);


        ImageView playButton = v.findViewById(R.id.image);
        if (DisplayMetrics.isNightMode()) {
            playButton.setColorFilter(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.night_mode_blue_text));
            for (RoundedImageView view : views) {
                view.setColorFilter(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.night_mode_blue_text));
            }
        }

        // Offline taps do nothing. A URL the player has not loaded yet is set with a new status
        // listener, and the icon switches to pause right away. playButton is then called whether
        // the URL is new or not.
        playButton.setOnClickListener(v1 -> {

            if (OnlineCheck.isOnline()) {
                if (CustomMediaPLayer.isNewUrl(attach.getDocUrl())) {
                    CustomMediaPLayer.setUrl(attach.getDocUrl(), new CustomMediaPLayer.MediaPlayerStatusListener() {
                        @Override
                        public void onPause() {
                            playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(), R.drawable.ic_messages_attachment_audio));
                        }

                        @Override
                        public void onPLay() {
                            playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(), R.drawable.ic_messages_attachment_audio_pause));
                            // Registered on the first play, so that destroy() on the adapter tears
                            // the shared player down.
                            setDestroyListener(() -> CustomMediaPLayer.destroy());
                        }

                        @Override
                        public void onTime(long time) {

                            long duration = attach.getDuration();
                            if (duration == 0)
                                duration = 1;

                            // Number of bars to color. Example: time 5000 with duration 10 gives
                            // 5000*6800/10/100/1000 = 34, and 1 + 34 = 35 bars are colored. The
                            // long arithmetic rounds down at each division.
                            long count = time * (6800) / duration / 100 / 1000;

                            setVoiceViewsColor(views, 1 + count);

                            // time/1000 is integer division before rounding, so 2500 shows as 2.
                            textVIewDuration.setText(new DurationChange().get(Math.round(time / 1000)));
                        }
                    });


                    playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(), R.drawable.ic_messages_attachment_audio_pause));
                }
                CustomMediaPLayer.playButton();
            }

        });

        setLongCLick(v, adapterPosition);
    }

    /**
     * Colors the first count bars with the accent color and the rest with the voice color. With
     * count 35, indices 0 to 34 get the accent color.
     */
    private void setVoiceViewsColor(ArrayList<RoundedImageView> roundedImageViews, long count) {
        for (int i = 0; i < roundedImageViews.size(); i++) {
            if (i < count) {
                roundedImageViews.get(i).setImageResource(R.color.colorAccent);
            } else {
                roundedImageViews.get(i).setImageResource(R.color.voice_message);
            }
        }
    }

    /*
    Добавляем маленькие линии к голосовой записи
     */
    private void addVoiceItem(LinearLayout ll, RoundedImageView view, int size, int position) {
        int paramsWidth = new PxToDp().dpToPx(ll.getContext(), 2);
        int paramsHeight = new PxToDp().dpToPx(ll.getContext(), (size + 2));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paramsWidth, paramsHeight, 1.0f);

        params.setMargins(0, 0, paramsWidth / 2, 0);
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeAllViews();
        ll.setOrientation(LinearLayout.HORIZONTAL);
        view.setLayoutParams(params);
        ll.addView(view);
        view.setImageResource(R.color.colorAccent);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setCornerRadius((float) 10.0);

        setLongCLick(view, position);
    }

    /*
       Добавляем док с превью и подписью
        */
    private void setDocSmallPreview(LinearLayout ll, AttachmentModel attach, boolean isGif, int pos) {

        ll.setVisibility(View.VISIBLE);

        LayoutInflater vi = (LayoutInflater) ll.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.item_messenger_attach_small_preview, null);

        ll.addView(v);

        RoundedImageView roundImageView = v.findViewById(R.id.image);
        TextView title = v.findViewById(R.id.title);
        TextView subtitle = v.findViewById(R.id.subtitle);

        if (!isGif) {
            if (attach.getType().equals("market")) {

                Picasso.with(ll.getContext()).load(attach.getPhotoUrl()).into(roundImageView);

                String marketUrl = "https://vk.com/market?w=product" + attach.getOwnerId() + "_" + attach.getId();
                v.setOnClickListener(view -> new Browser((Activity) ll.getContext(), marketUrl));

            } else {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(attach.getPhotoUrl());
                boolean isOwner = false;
                if (attach.getOwnerId().equals(SharedHelper.getString("ownerId", "")))
                    isOwner = true;

                new InitImage().initImageDoc(v, roundImageView, urls, 0, attach.getTitle(), isOwner, attach.getOwnerId(), attach.getId());
            }

        } else {

            Picasso.with(ll.getContext()).load(attach.getPhotoUrl()).into(roundImageView);
            roundImageView.setOnClickListener((view -> {
                Intent intent = new Intent(v.getContext(), GifActivity.class);
                intent.putExtra("gifUrl", attach.getDocUrl());
                intent.putExtra("gifImage", attach.getPhotoUrl());
                intent.putExtra("gifTitle", "");
                intent.putExtra("ownerId", attach.getOwnerId());
                intent.putExtra("gifId", attach.getId());
                if (attach.getWidth() > 0) {
                    intent.putExtra("gif_width", attach.getWidth());
                    intent.putExtra("gif_height", attach.getHeight());
                }
                v.getContext().startActivity(intent);
            }));
        }


        title.setText(attach.getTitle());

        // The subtitle is the size and the extension, or only the extension when the size is 0.
        String subText = new SizeChange().get(attach.getSize()) + " " + attach.getExt();
        if (attach.getSize() == 0)
            subText = attach.getExt();
        subtitle.setText(subText);

        setLongCLick(v, pos);

    }


    /**
     * Plays a GIF inline with Fresco. It autoplays when the autoplay setting is on, except when
     * the Wi-Fi-only setting is on and Wi-Fi is not connected. The spinner is hidden once the
     * final image is set or the load fails, and the progress image is added only when autoplay is
     * on. A tap opens GifActivity with the same extras as the preview rows.
     */
    private void setGifAutoPlayView(LinearLayout ll, AttachmentModel attach, int pos) {

        View view = LayoutInflater.from(ll.getContext()).inflate(R.layout.gif_layout, null);
        ll.addView(view);
        SimpleDraweeView viewGif = view.findViewById(R.id.gif);
        View progressBarGif = view.findViewById(R.id.pb_gif);


        ConnectivityManager connManager = (ConnectivityManager) DisplayMetrics.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean autoPlay = false;
        if (SettingsShared.isGifAutoPlay()) {
            autoPlay = true;
            if (SettingsShared.isGifAutoPlayWiFi() && !mWifi.isConnected()) {
                autoPlay = false;
            }
        }


        progressBarGif.setVisibility(View.VISIBLE);

        DraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setUri(attach.getDocUrl())
                        .setAutoPlayAnimations(autoPlay)
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(
                                    String id,
                                    @Nullable ImageInfo imageInfo,
                                    @Nullable Animatable animatable) {
                                progressBarGif.setVisibility(View.GONE);
                            }


                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                progressBarGif.setVisibility(View.GONE);
                            }
                        })
                        .build();


        if (autoPlay) {
            viewGif.getHierarchy().setProgressBarImage(new ImageLoadProgressBar());
        }
        viewGif.setController(controller);
        viewGif.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), GifActivity.class);
            intent.putExtra("gifUrl", attach.getDocUrl());
            intent.putExtra("gifImage", attach.getPhotoUrl());
            intent.putExtra("gifTitle", "");
            intent.putExtra("ownerId", attach.getOwnerId());
            intent.putExtra("gifId", attach.getId());
            if (attach.getWidth() > 0) {
                intent.putExtra("gif_width", attach.getWidth());
                intent.putExtra("gif_height", attach.getHeight());
            }
            v.getContext().startActivity(intent);

        });
        setLongCLick(viewGif, pos);
    }


    /**
     * Builds the video thumbnail with its duration label, and uses the placeholder both while
     * loading and on failure. The caller sets the tap and long-press handlers on the container.
     */
    private void setVideoView(RelativeLayout rl, String url, int duration, int position) {
        LayoutInflater vi = (LayoutInflater) rl.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.messenger_video_attach_item, null);
        rl.addView(v);

        RoundedImageView image = v.findViewById(R.id.image);
        TextView durationTV = v.findViewById(R.id.duration);

        Picasso.with(rl.getContext()).load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);
        durationTV.setText(new DurationChange().get(duration));

    }


    /**
     * The view must already have layout params, meaning it was added to a parent, because the
     * width and height are set on getLayoutParams. The final width and height assignments win over
     * the MATCH_PARENT set before them.
     */
    private void setRoundedImageParam(RoundedImageView roundedImageView, int width, int height) {


        roundedImageView.setCornerRadius((float) 10.0);
        roundedImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        roundedImageView.setAdjustViewBounds(true);
        roundedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        roundedImageView.getLayoutParams().width = width;
        roundedImageView.getLayoutParams().height = height;
    }


    //сдвигаем время прочтения и тело сообщения по оси x
    private void animate(RelativeLayout view, View messageBody, boolean start, long time) {
        // start true slides the read-time view from 47 dp to 0 and the bubble from 0 to -47 dp, so
        // the time comes in from the right while the bubble moves left. false runs both slides
        // backwards. A time of 0 jumps straight to the end.
        int pixelX = new PxToDp().dpToPx(DisplayMetrics.getContext(), 47);
        if (start) {
            ObjectAnimator.ofFloat(view, "x", pixelX, 0).setDuration(time).start();

            if (messageBody != null) {
                ObjectAnimator.ofFloat(messageBody, "x", 0, 0 - pixelX).setDuration(time).start();
            }
        } else {


            ObjectAnimator.ofFloat(view, "x", 0, pixelX).setDuration(time).start();

            if (messageBody != null) {
                ObjectAnimator.ofFloat(messageBody, "x", 0 - pixelX, 0).setDuration(time).start();
            }
        }
    }


    /**
     * Called synchronously by addMessages once the batch is in the list.
     */
    public interface AddDataResult {
        void onSuccess();
    }

    /**
     * Gets all selected messages after each toggle, and an empty list once none are left.
     */
    public interface LongCLickListener {
        void onClick(ArrayList<GlobalMessageModel> models);
    }

    /**
     * Gets the tapped message when nothing is selected.
     */
    public interface CLickListener {
        void onClick(GlobalMessageModel model);
    }

    /**
     * Holds the voice player teardown, registered on the first voice playback.
     */
    private interface DestroyListener {
        void onDestroy();
    }

    /**
     * Gets CLOSE or OPEN each time a bind runs one of the animated read-time states.
     */
    public interface DateViewChanges {
        void onChange(int type);
    }

    public void setDateViewChanges(DateViewChanges dateViewChanges) {
        this.dateViewChanges = dateViewChanges;
    }

    /**
     * Does nothing until a voice message has started playing; after that it tears down the shared
     * player.
     */
    public void destroy() {
        if (destroyListener != null) {
            destroyListener.onDestroy();
        }
    }

    private void setDestroyListener(DestroyListener destroyListener) {
        this.destroyListener = destroyListener;
    }

    public void setLongClickListener(LongCLickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setClickListener(CLickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * очистить шаблоны которые помечены долгим нажатием
     */
    public void resetLongClicked() {
        for (int i = 0; i < messengerModels.size(); i++) {
            messengerModels.get(i).setLongClicked(false);
        }
        notifyDataSetChanged();
    }

    /*
   я использую для открытия файлов, музыки и тд
    */
    public void openFile(Context context, String url) {
        if (!SettingsShared.isBrowserInsideApp()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "text/html");
            context.startActivity(intent);
        } else {
            new Browser((Activity) context, url);
        }
    }


    /**
     * The index must be valid. The full refresh rebinds every row, so the positions captured in
     * the listeners match the shifted list again.
     */
    public void removeAt(int position) {
        messengerModels.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The listener keeps the position from this bind and toggles selection at that index when
     * held.
     */
    private void setLongCLick(View view, int position) {
        view.setOnLongClickListener(v -> {
            longClick(position);
            return true;
        });
    }

    public interface ErrorReSend {
        void onSend(GlobalMessageModel messageModel);
    }

    /**
     * Looks up every child view once per holder. Taps and long presses on the whole item use
     * getAdapterPosition, so they read the current index instead of the position captured at bind
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private WrapWidthTextView body;

        private ImageView unread;
        private RelativeLayout unreadLayout;
        private LinearLayout attachLayout;
        private LinearLayout attachDocNoPreviewLayout;
        private LinearLayout attachDocWithPreviewLayout;
        private View attachMarginView;
        private ImageView sticker;
        private View giftLayout;
        private ImageView giftImage;
        private TextView giftText;
        private ImageView graffiti;
        private LinearLayout cellLayout;
        private RelativeLayout dateView;
        private TextView date;
        private View marginLeftView;

        private LinearLayout fvdMessageLayout;
        private LinearLayout fvdMessageLayoutLV;
        //Chat

        private RoundedImageView senderPhoto;
        private TextView senderName;

        private RelativeLayout mainLayoutChat;
        private RelativeLayout actionChatLayout;
        private RoundedImageView changedChatPhoto;
        private WrapWidthTextView actionText;
        private RelativeLayout mainLayout;
        private View big;


        public ViewHolder(View itemView) {
            super(itemView);

            body = itemView.findViewById(R.id.body);
            unread = itemView.findViewById(R.id.unread);
            unreadLayout = itemView.findViewById(R.id.unread_layout);
            attachLayout = itemView.findViewById(R.id.attach_layout);
            attachDocNoPreviewLayout = itemView.findViewById(R.id.attach_doc_no_preview_layout);
            attachDocWithPreviewLayout = itemView.findViewById(R.id.attach_doc_with_preview_layout);
            attachMarginView = itemView.findViewById(R.id.attach_margin_view);
            sticker = itemView.findViewById(R.id.sticker);
            giftLayout = itemView.findViewById(R.id.gift_layout);
            giftImage = itemView.findViewById(R.id.gift_image);
            giftText = itemView.findViewById(R.id.gift_text);
            graffiti = itemView.findViewById(R.id.graffiti);
            cellLayout = itemView.findViewById(R.id.cell_layout_right);
            dateView = itemView.findViewById(R.id.date_view);
            date = itemView.findViewById(R.id.date);
            marginLeftView = itemView.findViewById(R.id.margin_left_view);
            fvdMessageLayout = itemView.findViewById(R.id.fvd_message_layout);
            fvdMessageLayoutLV = itemView.findViewById(R.id.fvd_lv);

            senderPhoto = itemView.findViewById(R.id.chat_image);
            senderName = itemView.findViewById(R.id.chat_sender_name);

            mainLayoutChat = itemView.findViewById(R.id.main);
            actionChatLayout = itemView.findViewById(R.id.action_layout);
            changedChatPhoto = itemView.findViewById(R.id.changed_chat_photo);
            actionText = itemView.findViewById(R.id.action_text);
            mainLayout = itemView.findViewById(R.id.message_layout);
            big = itemView.findViewById(R.id.big);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public boolean onLongClick(View v) {
            // longClick ignores the -1 that a holder being removed returns.
            longClick(getAdapterPosition());
            return true;
        }

        @Override
        public void onClick(View v) {

            boolean longCLick = false;

            // While any message is selected, the tap toggles this one instead of opening it.
            // Otherwise it goes to clickListener after the index is checked against the list
            // bounds.
            for (int i = 0; i < messengerModels.size(); i++) {
                if (messengerModels.get(i).isLongClicked()) {
                    longClick(getAdapterPosition());
                    longCLick = true;
                    break;
                }
            }

            if (!longCLick) {
                if (clickListener != null) {
                    if (getAdapterPosition() >= 0) {
                        if (getAdapterPosition() < messengerModels.size()) {
                            clickListener.onClick(messengerModels.get(getAdapterPosition()));
                        }
                    }
                }
            }
        }
    }

}
