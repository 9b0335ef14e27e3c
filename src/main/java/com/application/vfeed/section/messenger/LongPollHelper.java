package com.application.vfeed.section.messenger;

import com.application.vfeed.api.Provider;
import com.application.vfeed.section.messenger.messenger.AttachmentModel;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.section.messenger.messenger.ParceJsonMessages;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a long-poll loop running. It fetches key, server and ts, then polls again with the new ts
 * after every successful reply. Any failure restarts from getLongPoll, and destroy ends the loop.
 */
public class LongPollHelper {
    private LongPollResult longPollResult;
    private Disposable longPollDisposable;
    private boolean isDestroy;

    public LongPollHelper(LongPollResult longPollResult) {
        this.longPollResult = longPollResult;
        isDestroy = false;
        getLongPoll();
    }

    /**
     * Errors and malformed replies retry at once, with no limit, until destroy. A reply whose key
     * is null ends the loop without any callback.
     */
    public void getLongPoll() {
        VKRequest request = new VKRequest("messages.getLongPollServer", VKParameters.from("lp_version", 2, "need_pts", "1"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    if (response.json.getJSONObject("response").isNull("key") || isDestroy)
                        return;
                    String key = response.json.getJSONObject("response").getString("key");
                    String server = response.json.getJSONObject("response").getString("server");
                    int ts = response.json.getJSONObject("response").getInt("ts");
                    longPollRequest(key, server, ts);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isDestroy)
                        return;
                    getLongPoll();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (isDestroy)
                    return;
                getLongPoll();
            }
        });
    }

    private void longPollRequest(String key, String server, int ts) {
        try {
            // The server value has no scheme. https is prefixed so URL can split it into the base
            // host for Provider and the path for the request.
            URL url = new URL("https://" + server);
            longPollDisposable = Provider.get(url.getProtocol() + "://" + url.getHost()).getLongPoll(url.getPath() + "?act=a_check", key, ts, 25, 2, 2)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resp -> {
                        if (isDestroy)
                            return;
                        if (resp.isSuccessful()) {
                            JSONObject object = new JSONObject(resp.body().string());

                            JSONArray updates = object.getJSONArray("updates");
                            for (int i = 0; i < updates.length(); i++) {
                                ArrayList<GlobalMessageModel> messengerModels = new ArrayList<>();
                                ArrayList<LongPollAct> longPollActs = new ArrayList<>();
                                // Each update is a JSON array. Its brackets are stripped, then
                                // commas outside the first quoted string become the separator, so
                                // commas in the text survive. Example: [4,12,3,7,99,"a,b"] gives
                                // the tokens 4, 12, 3, 7, 99 and "a,b". The separator is a control
                                // character, which the JSON text always escapes, so no text holds it.
                                int sizeStr = updates.get(i).toString().length();
                                String arrStr = updates.get(i).toString().substring(1, sizeStr - 1);
                                arrStr = findStringInArr(arrStr);
                                String[] tokens = arrStr.split("\u0000");
                                String id = "";
                                if (tokens.length > 0)
                                    switch (tokens[0]) {
                                        default: //не обрабатываем события
                                            break;
                                        case "4": //добавление нового сообщения
                                            String attach = "{}";
                                            JSONObject attachJson = new JSONObject();
                                            // The extra object from token 6 on was split at its
                                            // own commas. Joining the tokens with commas restores
                                            // it as one JSON object.
                                            if (tokens.length > 5) {
                                                attach = "";
                                                for (int j = 6; j < tokens.length; j++) {
                                                    attach += tokens[j];
                                                    if (j < tokens.length - 1)
                                                        attach += ",";
                                                }

                                                attachJson = new JSONObject(attach);
                                                // Pin, unpin, kick and invite service messages are
                                                // reported only as code 2 acts carrying the message
                                                // id, never as messages.
                                                if (!attachJson.isNull("source_act") && (attachJson.getString("source_act").equals("chat_pin_message") ||
                                                        attachJson.getString("source_act").equals("chat_unpin_message") ||
                                                        attachJson.getString("source_act").equals("chat_kick_user") ||
                                                        attachJson.getString("source_act").equals("chat_invite_user"))) {
                                                    LongPollAct act = new LongPollAct();
                                                    act.setCode(2);
                                                    act.setId(Integer.valueOf(tokens[1]));
                                                    longPollActs.add(act);
                                                    longPollResult.onResult(new ArrayList<>(), longPollActs);
                                                    continue;
                                                }
                                            }
                                            if (!id.equals(tokens[1])) {
                                                messengerModels.add(new GlobalMessageModel());
                                                int position = messengerModels.size() - 1;
                                                messengerModels.get(position).setId(Integer.valueOf(tokens[1]));
                                                messengerModels.get(position).setUserID(tokens[3]);
                                                messengerModels.get(position).setDate(Long.valueOf(tokens[4]));
                                                // All double quotes are removed first, then &quot;
                                                // becomes a literal quote. Example: "say
                                                // &quot;hi&quot;" becomes say "hi".
                                                messengerModels.get(position).setBody(tokens[5].replaceAll("\"", "").replaceAll("&quot;", "\""));
                                                messengerModels.set(position, checkFlags(Integer.valueOf(tokens[2]), messengerModels.get(position)));
                                                if (tokens.length > 5) {
                                                    // A "from" field means a chat message. Token 3
                                                    // becomes the chat id and the sender comes from
                                                    // "from". out is recomputed against the stored owner
                                                    // id, overriding the flag bit.
                                                    if (!attachJson.isNull("from")) {
                                                        messengerModels.get(position).setFromID(attachJson.getString("from"));
                                                        messengerModels.get(position).setUserID(attachJson.getString("from"));
                                                        messengerModels.get(position).setChatId(tokens[3]);

                                                        String ownerAppId = SharedHelper.getString("ownerId", "");
                                                        if (messengerModels.get(position).getFromID().equals(ownerAppId))
                                                            messengerModels.get(position).setOut("1");
                                                        else
                                                            messengerModels.get(position).setOut("0");
                                                    }
                                                    // The callback may run after a network request. It
                                                    // attaches to this event's model. Forwarded and geo
                                                    // messages give null, and then onResult gets null for
                                                    // both lists.
                                                    findAttaches(attach, Integer.valueOf(tokens[1]), attachment -> {
                                                        if (attachment == null)
                                                            longPollResult.onResult(null, null);
                                                        else {
                                                            messengerModels.get(position).setAttachmentModels(attachment);
                                                            longPollResult.onResult(messengerModels, longPollActs);
                                                        }
                                                    });
                                                } else
                                                    longPollResult.onResult(messengerModels, longPollActs);
                                            }
                                            break;
                                        case "2":
                                            LongPollAct changedAct = new LongPollAct();
                                            changedAct.setCode(Integer.valueOf(tokens[0]));
                                            changedAct.setId(Integer.valueOf(tokens[1]));
                                            longPollActs.add(changedAct);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                        case "6":
                                        case "7":
                                            LongPollAct act = new LongPollAct();
                                            act.setCode(Integer.valueOf(tokens[0]));
                                            act.setId(Integer.valueOf(tokens[1]));
                                            longPollActs.add(act);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                        case "8":
                                            LongPollAct onlineAct = new LongPollAct();
                                            onlineAct.setCode(Integer.valueOf(tokens[0]));
                                            // Codes 8 and 9 report the id token negated and take
                                            // token 3 as the date.
                                            onlineAct.setId(Integer.valueOf(tokens[1]) * -1);
                                            onlineAct.setDate(Long.valueOf(tokens[3]));
                                            longPollActs.add(onlineAct);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                        case "9":
                                            LongPollAct offlineAct = new LongPollAct();
                                            offlineAct.setCode(Integer.valueOf(tokens[0]));
                                            offlineAct.setId(Integer.valueOf(tokens[1]) * -1);
                                            offlineAct.setDate(Long.valueOf(tokens[3]));
                                            longPollActs.add(offlineAct);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                        case "61":
                                        case "62":
                                            LongPollAct typingAct = new LongPollAct();
                                            typingAct.setCode(Integer.valueOf(tokens[0]));
                                            typingAct.setId(Integer.valueOf(tokens[1]));
                                            // Only code 62 takes a chat id from token 2.
                                            if (tokens[0].equals("62"))
                                                typingAct.setChatId(tokens[2]);
                                            longPollActs.add(typingAct);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                        case "80": //код 80
                                            LongPollAct counterAct = new LongPollAct();
                                            counterAct.setCode(Integer.valueOf(tokens[0]));
                                            // Code 80 carries a count in token 1 rather than an
                                            // id.
                                            counterAct.setCount(Integer.valueOf(tokens[1]));
                                            longPollActs.add(counterAct);
                                            longPollResult.onResult(new ArrayList<>(), longPollActs);
                                            break;
                                    }
                            }
                            // The next poll starts once this batch is parsed and uses the ts from
                            // this reply. A batch that fails to parse restarts from getLongPoll.
                            longPollRequest(key, server, object.getInt("ts"));
                        } else if (!isDestroy)
                            getLongPoll();
                    }, throwable -> {
                        if (isDestroy)
                            return;
                        throwable.printStackTrace();
                        if (!isDestroy)
                            getLongPoll();
                    });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (!isDestroy)
                getLongPoll();
        }
    }

    /**
     * A "fwd" or "geo" key reports null. An "attach1" key fetches the message and parses the
     * attachments of its first item. Anything else reports an empty list. A malformed attachStr
     * calls no callback at all.
     */
    private void findAttaches(String attachStr, int messageId, AttachResult attachResult) {
        JSONObject json;
        try {
            json = new JSONObject(attachStr);
            if (!json.isNull("fwd")) {
                attachResult.onSuccess(null);
            } else if (!json.isNull("geo")) {
                attachResult.onSuccess(null);
            } else if (!json.isNull("attach1")) {
                VKRequest request = new VKRequest("messages.getById", VKParameters.from("message_ids", messageId));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            ArrayList<AttachmentModel> attachmentModels = new ArrayList<>();
                            JSONArray attachments = response.json.getJSONObject("response").getJSONArray("items").getJSONObject(0).getJSONArray("attachments");
                            attachmentModels = new ParceJsonMessages().parseAttaches(attachments, attachmentModels, messageId);
                            attachResult.onSuccess(attachmentModels);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed still completes the callback, with an
                            // empty list.
                            attachResult.onSuccess(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        // A failed request still completes the callback, with an empty list.
                        attachResult.onSuccess(new ArrayList<>());
                    }
                });
            } else {
                attachResult.onSuccess(new ArrayList<>());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private interface AttachResult {
        void onSuccess(ArrayList<AttachmentModel> attachments);
    }

    /**
     * Replaces commas with the separator everywhere except inside the first quoted substring.
     * Quotes after that substring are not protected.
     */
    private String findStringInArr(String s) {
        int quoteStart = s.indexOf("\"");
        if (quoteStart >= 0) {
            int quoteEnd = s.indexOf("\"", quoteStart + 1);
            return s.substring(0, quoteStart).replaceAll(",", "\u0000") +
                    s.substring(quoteStart, quoteEnd + 1) +
                    s.substring(quoteEnd + 1).replaceAll(",", "\u0000");
        } else
            return s.replaceAll(",", "\u0000");
    }

    /**
     * Subtracts known flag values from high to low so that only the values 2 and 1 decide out and
     * read state. Example: 19 minus 16 leaves 3, giving out "1" and read state "0".
     */
    private GlobalMessageModel checkFlags(int flag, GlobalMessageModel messengerModel) {
        // Higher flag bits (65536 and up) are stripped without being used
        flag %= 65536;
        if (flag >= 512)
            flag -= 512;
        if (flag >= 256)
            flag -= 256;
        if (flag >= 128)
            flag -= 128;
        if (flag >= 64)
            flag -= 64;
        if (flag >= 32)
            flag -= 32;
        if (flag >= 16)
            flag -= 16;
        if (flag >= 8)
            flag -= 8;
        if (flag >= 4)
            flag -= 4;
        //2 - исходящее. Является исходящим (в противоположность входящий).
        if (flag >= 2) {
            flag -= 2;
            messengerModel.setOut("1");
        } else messengerModel.setOut("0");
        //1 - сообщение не прочитанно.
        if (flag >= 1) {
            flag -= 1;
            messengerModel.setReadState("0");
        } else messengerModel.setReadState("1");

        return messengerModel;
    }

    /**
     * Besides disposing the current poll, the flag stops pending VK callbacks from starting a new
     * loop.
     */
    public void destroy() {
        if (longPollDisposable != null)
            longPollDisposable.dispose();
        isDestroy = true;
    }

    public interface LongPollResult {
        void onResult(ArrayList<GlobalMessageModel> messengerModels, ArrayList<LongPollAct> longPollActs);
    }

    /**
     * id is a message id, negated for codes 8 and 9. date is set only for codes 8 and 9, chatId
     * only for code 62, and count only for code 80.
     */
    public class LongPollAct {
        private int code, id, count;
        private long date;
        private String chatId;

        public String getChatId() {
            return chatId;
        }

        public void setChatId(String chatId) {
            this.chatId = chatId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }
    }
}
