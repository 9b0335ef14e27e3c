/*
 * Stores messages that are waiting to be sent or have failed, keyed per recipient, in
 * SharedPreferences. Each public call reads the whole list with get(), filters or changes it by
 * recipient and sendParcelId, writes it back with set(), and reports through one of the callback
 * interfaces. changeErrorStatus and deleteAll report nothing and only print failures. addMessage
 * runs getLastId first and makes its own write inside that callback.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

import android.content.Context;
import android.content.SharedPreferences;

import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.Variables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

/**
 * Keeps unsent messages as one JSON list in SharedPreferences. Entries are matched by recipient
 * plus sendParcelId. Every write rewrites the whole list, and every call runs on the main thread in
 * the order the calls were made, so no change overwrites another.
 */
public class ParcelSharedSentMessage {

    private static final String PREF_SENT_MESSAGES = "pref_sent_messages";

    /**
     * Every instance opens the same preference file, named by Variables, and all of them use the
     * one key above.
     */
    private SharedPreferences prefs = DisplayMetrics.getContext().getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
    private Gson gson = new GsonBuilder().create();

    /**
     * Reports, in stored order, only the entries whose recipient equals getRecipient(chatId,
     * userId); an empty store gives an empty list, and failures reach onError as the throwable's
     * text.
     */
    public void getMessages(String chatId, String userId, ResultList result){
        Single.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> get())
                .map(sentMessageList -> {
                    ArrayList<SentMessageModel> sentMessageModels = sentMessageList.getSentMessageModels();
                    ArrayList<SentMessageModel> newList = new ArrayList<>();

                    for (int i = 0; i < sentMessageModels.size(); i++) {
                        if (sentMessageModels.get(i).getRecipient().equals(getRecipient(chatId, userId))){
                            newList.add(sentMessageModels.get(i));
                        }
                    }

                    return newList;
                })
                .subscribe(newList -> result.onSuccess(newList), throwable -> result.onError(throwable.toString()));
    }

    /**
     * The new id is one more than the last stored id for the same recipient. For example, a last
     * id of 4 gives 5, and an empty list gives 1. The last id is read and the message stored in the
     * same main-thread step, so two messages added in a row get different ids, in that order.
     */
    public void addMessage(SentMessageModel message, ResultId resultId){
        getLastId(message.getRecipient(), new ResultId() {
            @Override
            public void onSuccess(int id) {
                Single.just(id)
                        .map(integer -> {
                            // The id is set before the list is read, so the JSON written below
                            // already contains it.
                            message.getGlobalMessageModel().setSendParcelId(integer + 1);
                            return get();
                        })
                        .map(sentMessageListModel -> {
                            ArrayList<SentMessageModel> sentMessageModels = sentMessageListModel.getSentMessageModels();
                            sentMessageModels.add(message);
                            sentMessageListModel.setSentMessageModels(sentMessageModels);

                            // set always returns true, so resultId receives the new id once the
                            // write has been committed.
                            return set(sentMessageListModel);
                        })
                        .subscribe(aBoolean -> resultId.onSuccess(message.getGlobalMessageModel().getSendParcelId()),
                                throwable -> resultId.onError(throwable.toString()));
            }

            @Override
            public void onError(String error) {
                resultId.onError(error);
            }
        });
    }

    /**
     * Removes only the first entry matching both recipient and messageId, then stops. With no
     * match nothing is written and false is returned, and onSuccess is still called because the
     * boolean is never checked.
     */
    public void deleteMessage(String chatId, String userId, int messageId, Result result) {
        Single.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> get())
                .map(model -> {
                    ArrayList<SentMessageModel> list = model.getSentMessageModels();

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getRecipient().equals(getRecipient(chatId, userId))){
                            if (list.get(i).getGlobalMessageModel().getSendParcelId() == messageId){
                                list.remove(i);

                                model.setSentMessageModels(list);

                                return set(model);
                            }
                        }
                    }

                    return false;
                })
                .subscribe(aBoolean -> result.onSuccess(),
                        throwable -> result.onError(throwable.toString()));
    }

    /**
     * Runs on the main thread, whichever thread calls it.
     */
    public void changeErrorStatus(String chatId, String userId, int id, boolean statusError){
        Single.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> get())
                .map(model -> {
                    ArrayList<SentMessageModel> list = model.getSentMessageModels();

                    // Only the first entry matching both recipient and id is changed; with no
                    // match the store is left untouched.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getRecipient().equals(getRecipient(chatId, userId))) {
                            if (list.get(i).getGlobalMessageModel().getSendParcelId() == id) {
                                // Both the entry's own flag and its message model's sending-error
                                // flag are set, so readers of either see the same status.
                                list.get(i).setStatusError(statusError);
                                list.get(i).getGlobalMessageModel().setSendingError(statusError);

                                model.setSentMessageModels(list);

                                return set(model);
                            }
                        }
                    }

                    return false;
                }).subscribe(aBoolean -> {

                }, throwable -> throwable.printStackTrace());
    }

    /**
     * Storing null removes the key in SharedPreferences, so the next get() starts from an empty
     * list.
     */
    public void deleteAll(){
        Single.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> set(null))
                .subscribe(aBoolean -> {

                }, throwable -> throwable.printStackTrace());
    }

    /**
     * Gives the id of the last matching entry in list order, not the largest: ids 3 then 2 for the
     * recipient give 2, and no match gives 0.
     */
    private void getLastId(String recipient, ResultId result){
        Single.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> get())
                .map(model -> {
                    ArrayList<SentMessageModel> list = model.getSentMessageModels();

                    int resultId = 0;

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getRecipient().equals(recipient)){
                            resultId = list.get(i).getGlobalMessageModel().getSendParcelId();
                        }
                    }

                    return resultId;
                })
                .subscribe(integer -> result.onSuccess(integer),
                        throwable -> result.onError(throwable.toString()));
    }

    /**
     * A missing or empty value gives a fresh empty list; otherwise Gson rebuilds the list from the
     * stored JSON.
     */
    private SentMessageListModel get(){
        SentMessageListModel sentMessageListModel = new SentMessageListModel();
        String savedValue = prefs.getString(PREF_SENT_MESSAGES, "");
        if (!savedValue.equals("")){
            sentMessageListModel = gson.fromJson(savedValue, SentMessageListModel.class);
        }
        return sentMessageListModel;
    }

    /**
     * commit() writes synchronously on the calling thread, here the main thread; its result is not
     * checked and true is always returned.
     */
    private boolean set(Object obj){
        if (obj == null){
            prefs.edit().putString(PREF_SENT_MESSAGES, null).commit();
        }else{
            prefs.edit().putString(PREF_SENT_MESSAGES, gson.toJson(obj)).commit();
        }
        return true;
    }

    /**
     * A non-empty chat id is the recipient, otherwise the user id: chat "" with user "42" gives
     * "42".
     */
    private String getRecipient(String chatId, String userId){
        return chatId != null && chatId.length() > 0 ? chatId : userId;
    }

    /**
     * Wrapper written to and read from the preference value as JSON; the list starts empty, so a
     * new model has no entries.
     */
    public class SentMessageListModel{
        private ArrayList<SentMessageModel> sentMessageModels = new ArrayList<>();

        public ArrayList<SentMessageModel> getSentMessageModels() {
            return sentMessageModels;
        }

        public void setSentMessageModels(ArrayList<SentMessageModel> sentMessageModels) {
            this.sentMessageModels = sentMessageModels;
        }
    }

    /**
     * Callback for addMessage and getLastId: the new or last sendParcelId, or the error text.
     */
    public interface ResultId{
        void onSuccess(int id);
        void onError(String error);
    }

    /**
     * Callback for deleteMessage, called on success whether or not an entry was removed.
     */
    public interface Result{
        void onSuccess();
        void onError(String error);
    }

    /**
     * Callback for getMessages with the entries for one recipient.
     */
    public interface ResultList{
        void onSuccess(ArrayList<SentMessageModel> list);
        void onError(String error);
    }
}
