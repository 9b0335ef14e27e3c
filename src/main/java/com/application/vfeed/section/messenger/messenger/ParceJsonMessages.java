/*
 * Converts VK message JSON into GlobalMessageModel rows, with attachments converted into
 * AttachmentModel lists. globalMessageModels reads each message item, looks up the sender's name
 * and photo in the passed profile and community arrays, collects attachments through parseAttaches
 * and parseGeo, and decodes chat actions. It then calls itself on forwarded messages or the
 * replied message. The same users, groups and genitive-profile arrays are handed down through
 * every level of recursion.
 */
package com.application.vfeed.section.messenger.messenger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns VK message objects (API 5.92: id, date, from_id, peer_id, text, out, read_state,
 * attachments, fwd_messages, reply_message, geo, action) into GlobalMessageModel rows, and VK
 * attachment objects into this package's AttachmentModel.
 */
public class ParceJsonMessages {

    /**
     * @param items    сообщения
     * @param users    профили (имя, фото отправителя)
     * @param groups   сообщества (отправитель с отрицательным id)
     * @param usersGen профили в родительном падеже (участник в действиях беседы)
     */
    public ArrayList<GlobalMessageModel> globalMessageModels(JSONArray items, JSONArray users, JSONArray groups, JSONArray usersGen) throws JSONException {
        // One model per item, kept in the order of the input array.
        ArrayList<GlobalMessageModel> messageModels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            GlobalMessageModel model = new GlobalMessageModel();
            model.setId(item.optInt("id"));
            model.setDate(item.optLong("date"));
            // A missing text becomes an empty body, not null.
            model.setBody(item.optString("text", ""));
            String fromId = item.optString("from_id", "");
            model.setFromID(fromId);
            // Chat peers are 2000000000 + chat id; for a chat the row is stored by the plain chat id
            // and userID is the sender, for a dialog userID is the other side.
            long peerId = item.optLong("peer_id");
            // For example, peer_id 2000000005 gives chatId "5" and userID = from_id; a plain
            // peer_id 123 gives userID "123" with no chatId.
            if (peerId > 2000000000L) {
                model.setChatId(String.valueOf(peerId - 2000000000L));
                model.setUserID(fromId);
            } else if (peerId != 0) {
                model.setUserID(String.valueOf(peerId));
            } else {
                model.setUserID(fromId);
            }
            // out is stored as "0" or "1". read_state defaults to "1" when the field is absent.
            model.setOut(String.valueOf(item.optInt("out")));
            model.setReadState(String.valueOf(item.optInt("read_state", 1)));

            // Both fields end up null when the sender appears in neither lookup array.
            String[] sender = findNameAndPhoto(fromId, users, groups);
            model.setUserName(sender[0]);
            model.setUserPhoto(sender[1]);

            ArrayList<AttachmentModel> attachmentModels = new ArrayList<>();
            // A JSON null or missing attachments field leaves the list empty; geo is then appended
            // after any real attachments.
            if (!item.isNull("attachments"))
                attachmentModels = parseAttaches(item.getJSONArray("attachments"), attachmentModels, model.getId());
            if (!item.isNull("geo"))
                attachmentModels.add(parseGeo(item.getJSONObject("geo"), model.getId()));

            if (!item.isNull("action")) {
                JSONObject action = item.getJSONObject("action");
                // The action type is required: if it is missing, getString throws and the whole
                // parse fails.
                model.setAction(action.getString("type"));
                switch (model.getAction()) {
                    case "chat_title_update":
                    case "chat_create":
                        model.setActionText(action.optString("text"));
                        break;
                    case "chat_invite_user":
                    case "chat_kick_user":
                        // The member's own id means he came back or left by himself.
                        String memberId = action.optString("member_id", fromId);
                        // When the member is the sender, no action text is set, so readers must
                        // handle a null actionText here.
                        if (!memberId.equals(fromId))
                            model.setActionText(findNameAndPhoto(memberId, usersGen.length() > 0 ? usersGen : users, groups)[0]);
                        break;
                    case "chat_photo_update":
                        if (!action.isNull("photo")) {
                            AttachmentModel photo = new AttachmentModel();
                            photo.setType("photo");
                            photo.setMessageId(model.getId());
                            // photo_200 falls back to photo_100. The photo is inserted at index 0
                            // so it precedes any other attachment of the message.
                            photo.setPhotoUrl(action.getJSONObject("photo").optString("photo_200", action.getJSONObject("photo").optString("photo_100")));
                            attachmentModels.add(0, photo);
                        }
                        break;
                }
            }
            model.setAttachmentModels(attachmentModels);

            // A non-empty fwd_messages list wins; an empty one falls through to reply_message.
            // Either way the child messages are parsed by this same method, so they come back as
            // full models.
            if (!item.isNull("fwd_messages") && item.getJSONArray("fwd_messages").length() > 0) {
                model.setFvdMessage(globalMessageModels(item.getJSONArray("fwd_messages"), users, groups, usersGen));
            } else if (!item.isNull("reply_message")) {
                // The single reply is wrapped in a one-element array so the same recursive parse
                // applies.
                model.setFvdMessage(globalMessageModels(new JSONArray().put(item.getJSONObject("reply_message")), users, groups, usersGen));
            }
            messageModels.add(model);
        }
        return messageModels;
    }

    /**
     * Adds the parsed attachments to list and returns it. Voice messages become "doc" with doc type
     * 5, like in the adapter.
     */
    public ArrayList<AttachmentModel> parseAttaches(JSONArray attachments, ArrayList<AttachmentModel> list, int messageId) throws JSONException {
        // Appends to the caller's list and returns that same list. Every entry's "type" key is
        // required and names the key of its body object.
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            String type = attachment.getString("type");
            // An entry whose body under its type key is null or absent is skipped without adding
            // anything.
            if (attachment.isNull(type)) continue;
            JSONObject obj = attachment.getJSONObject(type);
            AttachmentModel model = new AttachmentModel();
            model.setType(type);
            model.setMessageId(messageId);
            model.setId(obj.optString("id"));
            model.setOwnerId(obj.optString("owner_id"));
            model.setDate(obj.optLong("date"));
            // access_key is set only when present, so it stays unset for public objects.
            if (!obj.isNull("access_key")) model.setAccesKey(obj.getString("access_key"));
            switch (type) {
                case "photo":
                    model.setAlbum_id(obj.optString("album_id"));
                    model.setDescription(obj.optString("text"));
                    // Photo sizes carry their address under "url"; doc previews below use "src".
                    setBiggestSize(model, obj.optJSONArray("sizes"), "url");
                    break;
                case "video":
                    model.setTitle(obj.optString("title"));
                    model.setDescription(obj.optString("description"));
                    model.setDuration(obj.optInt("duration"));
                    model.setViews(obj.optInt("views"));
                    model.setComments(obj.optInt("comments"));
                    model.setPhotoUrl(obj.optString("photo_320", obj.optString("photo_130")));
                    break;
                case "doc":
                    model.setTitle(obj.optString("title"));
                    model.setSize(obj.optInt("size"));
                    model.setExt(obj.optString("ext"));
                    model.setDocUrl(obj.optString("url"));
                    model.setDocType(obj.optInt("type"));
                    if (!obj.isNull("preview")) {
                        JSONObject preview = obj.getJSONObject("preview");
                        if (!preview.isNull("photo"))
                            setBiggestSize(model, preview.getJSONObject("photo").optJSONArray("sizes"), "src");
                        // A doc with an audio_msg preview is rewritten as a voice message (doc
                        // type 5), and its link_mp3 replaces the doc url only when present.
                        if (!preview.isNull("audio_msg")) {
                            JSONObject audioMsg = preview.getJSONObject("audio_msg");
                            model.setDocType(5);
                            model.setDuration(audioMsg.optInt("duration"));
                            model.setWaveform(audioMsg.optJSONArray("waveform") == null ? null : audioMsg.getJSONArray("waveform").toString());
                            model.setDocUrl(audioMsg.optString("link_mp3", model.getDocUrl()));
                        }
                    }
                    break;
                case "audio_message":
                    // The newer audio_message type is folded into "doc" with doc type 5, so
                    // downstream code sees a single voice shape.
                    model.setType("doc");
                    model.setDocType(5);
                    model.setDuration(obj.optInt("duration"));
                    model.setWaveform(obj.optJSONArray("waveform") == null ? null : obj.getJSONArray("waveform").toString());
                    model.setDocUrl(obj.optString("link_mp3", obj.optString("link_ogg")));
                    break;
                case "sticker":
                    // For stickers the generic id read above is replaced by sticker_id.
                    model.setId(obj.optString("sticker_id"));
                    setBiggestSize(model, obj.optJSONArray("images"), "url");
                    break;
                case "graffiti":
                    model.setDocUrl(obj.optString("url"));
                    model.setWidth(obj.optInt("width"));
                    model.setHeight(obj.optInt("height"));
                    break;
                case "gift":
                    model.setPhotoUrl(obj.optString("thumb_256", obj.optString("thumb_96")));
                    break;
                case "link":
                    model.setTitle(obj.optString("title"));
                    model.setCaption(obj.optString("caption", obj.optString("url")));
                    model.setDescription(obj.optString("description"));
                    model.setDocUrl(obj.optString("url"));
                    break;
                case "market":
                    model.setTitle(obj.optString("title"));
                    model.setDescription(obj.optString("description"));
                    model.setPhotoUrl(obj.optString("thumb_photo"));
                    break;
                case "wall":
                    model.setPostId(obj.optString("id"));
                    // Posts that lack owner_id use to_id as the owner.
                    model.setOwnerId(obj.optString("owner_id", obj.optString("to_id")));
                    model.setDescription(obj.optString("text"));
                    break;
                case "audio":
                    model.setArtist(obj.optString("artist"));
                    model.setTitle(obj.optString("title"));
                    model.setDuration(obj.optInt("duration"));
                    model.setDocUrl(obj.optString("url"));
                    break;
            }
            // Types not covered by the switch are still added, carrying only id, owner, date and
            // access key.
            list.add(model);
        }
        return list;
    }

    /**
     * geo is a message field, not an attachment; the adapter reads it as a "geo" attachment with
     * coordinates "latitude longitude".
     */
    private AttachmentModel parseGeo(JSONObject geo, int messageId) throws JSONException {
        // Coordinates are required; a geo without them throws and aborts the parse.
        AttachmentModel model = new AttachmentModel();
        model.setType("geo");
        model.setMessageId(messageId);
        JSONObject coordinates = geo.getJSONObject("coordinates");
        // Stored as one string, latitude then longitude separated by a space.
        model.setCoordinates(coordinates.getString("latitude") + " " + coordinates.getString("longitude"));
        if (!geo.isNull("place")) {
            model.setTitle(geo.getJSONObject("place").optString("title"));
            model.setCountry(geo.getJSONObject("place").optString("country"));
            model.setCity(geo.getJSONObject("place").optString("city"));
        }
        return model;
    }

    /**
     * Takes the widest entry of a VK sizes/images array.
     */
    private void setBiggestSize(AttachmentModel model, JSONArray sizes, String urlKey) throws JSONException {
        if (sizes == null) return;
        int best = -1;
        for (int i = 0; i < sizes.length(); i++) {
            // Picks the first entry with the largest width; ties keep the earlier one. For widths
            // [130, 604, 604, 75] index 1 is chosen. A null or empty array leaves the model
            // unchanged.
            if (best < 0 || sizes.getJSONObject(i).optInt("width") > sizes.getJSONObject(best).optInt("width"))
                best = i;
        }
        if (best < 0) return;
        model.setPhotoUrl(sizes.getJSONObject(best).optString(urlKey));
        model.setWidth(sizes.getJSONObject(best).optInt("width"));
        model.setHeight(sizes.getJSONObject(best).optInt("height"));
    }

    /**
     * @return имя и фото (photo_100) по id: профиль, либо сообщество для отрицательного id
     */
    private String[] findNameAndPhoto(String id, JSONArray users, JSONArray groups) throws JSONException {
        // A leading minus marks a community, e.g. "-42" is matched against group id "42" and
        // returns the group name.
        if (id.startsWith("-")) {
            String groupId = id.substring(1);
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).optString("id").equals(groupId))
                    return new String[]{groups.getJSONObject(i).optString("name"), groups.getJSONObject(i).optString("photo_100", null)};
            }
        } else {
            // Profiles are matched by string id and named "first_name last_name".
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("id").equals(id))
                    return new String[]{users.getJSONObject(i).optString("first_name") + " " + users.getJSONObject(i).optString("last_name"),
                            users.getJSONObject(i).optString("photo_100", null)};
            }
        }
        // An id found in neither array yields a name and photo of null.
        return new String[]{null, null};
    }
}
