// Stand-in for the VK servers used in tests: the API methods, each a small handler working on VkState.
// Start: StubServer.start() (tests) or StubServer's main. Add a method with s.methods.put(name, c -> ...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.VkState.Call;
import stubserver.VkState.VkError;

import static stubserver.VkState.CHAT;
import static stubserver.VkState.addTo;
import static stubserver.VkState.bool;
import static stubserver.VkState.has;
import static stubserver.VkState.removeFrom;
import static stubserver.StubServer.arr;

class VkMethods {
    private static final JsonPrimitive ONE = new JsonPrimitive(1);

    static void register(VkState s) {
        Map<String, VkState.Method> m = s.methods;

        // --- users, account ---
        m.put("users.get", c -> {
            JsonArray r = new JsonArray();
            List<Integer> ids = new ArrayList<>(new LinkedHashSet<>(c.ids("user_ids")));
            if (ids.isEmpty())
                ids.add(c.me);
            for (int id : ids)
                if (s.users.containsKey(id))
                    r.add(s.userJson(c.me, id, c.fields(), c.str("name_case")));
            if (r.size() == 0)
                throw new VkError(113, "Invalid user id");
            return r;
        });
        m.put("users.search", c -> {
            List<Integer> ids = new ArrayList<>();
            String q = c.str("q") == null ? "" : c.str("q").toLowerCase();
            for (JsonObject u : s.users.values())
                if ((u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()).toLowerCase().contains(q))
                    ids.add(u.get("id").getAsInt());
            return page(s, c, ids);
        });
        m.put("users.getFollowers", c -> {
            int uid = c.num("user_id", c.me);
            s.user(uid);
            List<Integer> ids = new ArrayList<>();
            for (JsonObject r : s.requests)
                if (r.get("to").getAsInt() == uid)
                    ids.add(r.get("from").getAsInt());
            return page(s, c, ids);
        });
        m.put("utils.resolveScreenName", c -> {
            int id;
            try {
                id = s.resolve(c.str("screen_name") == null ? "" : c.str("screen_name"));
            } catch (VkError e) {
                return new JsonArray();
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", id > 0 ? "user" : "group");
            o.addProperty("object_id", Math.abs(id));
            return o;
        });
        m.put("account.getCounters", c -> {
            JsonObject o = new JsonObject();
            Set<String> filter = new HashSet<>();
            if (c.str("filter") != null)
                for (String f : c.str("filter").split(","))
                    filter.add(f.trim());
            int invites = 0;
            for (JsonObject g : s.groups.values())
                if (has(g, "invited", c.me))
                    invites++;
            Integer notes = s.notifications.get(c.me);
            int[] values = {s.unreadDialogs(c.me), s.pendingRequests(c.me), invites, notes == null ? 0 : notes};
            String[] names = {"messages", "friends", "groups", "notifications"};
            for (int i = 0; i < names.length; i++)
                if (values[i] > 0 && (filter.isEmpty() || filter.contains(names[i])))
                    o.addProperty(names[i], values[i]);
            // VK answers an empty array when every counter is zero.
            return o.size() == 0 ? new JsonArray() : o;
        });
        m.put("account.registerDevice", c -> {
            JsonObject d = new JsonObject();
            d.addProperty("user", c.me);
            d.addProperty("token", c.str("token"));
            d.addProperty("settings", c.str("settings"));
            d.add("silence", new JsonObject());
            s.devices.put(c.str("device_id") == null ? "" : c.str("device_id"), d);
            return ONE;
        });
        m.put("account.unregisterDevice", c -> {
            s.devices.remove(c.str("device_id") == null ? "" : c.str("device_id"));
            return ONE;
        });
        m.put("account.setSilenceMode", c -> {
            JsonObject d = s.devices.get(c.str("device_id") == null ? "" : c.str("device_id"));
            if (d == null)
                throw new VkError(100, "One of the parameters specified was missing or invalid: device_id is undefined");
            int time = c.num("time", -1);
            JsonObject v = new JsonObject();
            v.addProperty("disabled_until", time <= 0 ? time : s.now() + time);
            v.addProperty("sound", c.num("sound", 1));
            d.getAsJsonObject("silence").add(String.valueOf(c.need("peer_id")), v);
            return ONE;
        });
        m.put("account.getPushSettings", c -> {
            JsonObject d = s.devices.get(c.str("device_id") == null ? "" : c.str("device_id"));
            JsonObject o = new JsonObject(), conv = new JsonObject();
            JsonArray items = new JsonArray();
            if (d != null)
                for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("silence").entrySet()) {
                    JsonObject i = e.getValue().getAsJsonObject().deepCopy();
                    i.addProperty("peer_id", Integer.parseInt(e.getKey()));
                    items.add(i);
                }
            o.addProperty("disabled", 0);
            conv.addProperty("count", items.size());
            conv.add("items", items);
            o.add("conversations", conv);
            return o;
        });

        // --- groups ---
        m.put("groups.getById", c -> {
            JsonArray r = new JsonArray();
            List<Integer> ids = c.ids("group_ids");
            ids.addAll(c.ids("group_id"));
            for (int id : ids)
                r.add(s.groupJson(c.me, Math.abs(id), c.fields()));
            if (r.size() == 0)
                throw new VkError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
            return r;
        });
        m.put("groups.get", c -> {
            int uid = c.num("user_id", c.me);
            List<Integer> ids = new ArrayList<>();
            for (JsonObject g : s.groups.values())
                if (has(g, "members", uid))
                    ids.add(g.get("id").getAsInt());
            JsonObject o = new JsonObject();
            JsonArray items = new JsonArray();
            for (int id : slice(ids, c.num("offset", 0), c.num("count", 1000)))
                items.add(c.num("extended", 0) == 1 ? s.groupJson(c.me, id, c.fields()) : new JsonPrimitive(id));
            o.addProperty("count", ids.size());
            o.add("items", items);
            return o;
        });

        // --- friends ---
        m.put("execute.friends_get", c -> {
            int uid = c.num("user_id", c.me);
            s.user(uid);
            List<Integer> ids = s.friendsOf(uid);
            if ("hints".equals(c.str("order"))) {
                Map<Integer, Integer> talk = new LinkedHashMap<>();
                for (int id : ids)
                    talk.put(id, s.conversation(c.me, id).size());
                ids.sort((a, b) -> talk.get(b) - talk.get(a));
            } else
                ids.sort(Comparator.comparing((Integer id) -> s.users.get(id).get("first_name").getAsString() + " " + s.users.get(id).get("last_name").getAsString()));
            JsonObject o = page(s, c, ids);
            int out = 0;
            for (JsonObject r : s.requests)
                if (r.get("from").getAsInt() == c.me)
                    out++;
            o.addProperty("requests_count", uid == c.me ? s.pendingRequests(c.me) : 0);
            o.addProperty("out_requests", uid == c.me ? out : 0);
            Integer target = c.str("target_uid") == null ? null : c.num("target_uid", 0);
            if (target != null && target != c.me)
                o.addProperty("mutual_count", s.mutual(c.me, target).size());
            return o;
        });
        m.put("friends.getRequests", c -> {
            boolean out = c.num("out", 0) == 1, ext = c.num("extended", 0) == 1;
            JsonArray items = new JsonArray();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : s.requests)
                if (out ? r.get("from").getAsInt() == c.me
                        : r.get("to").getAsInt() == c.me && (!bool(r, "follower") || c.num("need_viewed", 0) == 1))
                    list.add(r);
            for (JsonObject r : slice(list, c.num("offset", 0), c.num("count", 100))) {
                int other = r.get(out ? "to" : "from").getAsInt();
                if (!ext) {
                    items.add(other);
                    continue;
                }
                JsonObject i = new JsonObject(), mu = new JsonObject();
                i.addProperty("user_id", other);
                if (r.has("message"))
                    i.add("message", r.get("message"));
                List<Integer> mutual = s.mutual(c.me, other);
                mu.addProperty("count", mutual.size());
                mu.add("users", new com.google.gson.Gson().toJsonTree(mutual));
                i.add("mutual", mu);
                items.add(i);
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", list.size());
            o.add("items", items);
            return o;
        });
        m.put("friends.getMutual", c -> {
            int source = c.num("source_uid", c.me);
            return new com.google.gson.Gson().toJsonTree(s.mutual(source, c.need("target_uid")));
        });
        m.put("friends.add", c -> {
            int uid = c.need("user_id");
            if (uid == c.me)
                throw new VkError(174, "Cannot add user himself as friend");
            if (!s.users.containsKey(uid))
                throw new VkError(177, "Cannot add this user to friends as user not found");
            JsonObject in = s.request(uid, c.me);
            if (s.friendStatus(c.me, uid) == 3)
                return new JsonPrimitive(2);
            if (in != null) {
                if (c.num("follow", 0) == 1) {
                    in.addProperty("follower", true);
                    return ONE;
                }
                s.requests.remove(in);
                s.befriend(c.me, uid);
                return new JsonPrimitive(2);
            }
            if (s.request(c.me, uid) != null)
                return new JsonPrimitive(4);
            JsonObject r = new JsonObject();
            r.addProperty("from", c.me);
            r.addProperty("to", uid);
            if (c.str("text") != null)
                r.addProperty("message", c.str("text"));
            s.requests.add(r);
            return ONE;
        });
        m.put("friends.delete", c -> {
            int uid = c.need("user_id");
            JsonObject o = new JsonObject();
            o.addProperty("success", 1);
            if (s.friends.remove(VkState.pair(c.me, uid))) {
                // The former friend stays as a follower, as on VK.
                JsonObject r = new JsonObject();
                r.addProperty("from", uid);
                r.addProperty("to", c.me);
                r.addProperty("follower", true);
                s.requests.add(r);
                o.addProperty("friend_deleted", 1);
            } else if (s.request(c.me, uid) != null) {
                s.requests.remove(s.request(c.me, uid));
                o.addProperty("out_request_deleted", 1);
            } else if (s.request(uid, c.me) != null) {
                s.request(uid, c.me).addProperty("follower", true);
                o.addProperty("in_request_deleted", 1);
            } else
                throw new VkError(100, "One of the parameters specified was missing or invalid: user_id is not a friend");
            return o;
        });

        // --- likes, wall ---
        m.put("likes.add", c -> like(s, c, true));
        m.put("likes.delete", c -> like(s, c, false));
        m.put("execute.likes_getWIthPhotos", c -> {
            String key = c.str("type") + "_" + c.need("owner_id") + "_" + c.need("item_id");
            Set<Integer> ids = new LinkedHashSet<>(s.likeSet("copies".equals(c.str("filter")) ? s.copies : s.likes, key));
            if (c.num("friends_only", 0) == 1)
                ids.retainAll(s.friendsOf(c.me));
            JsonArray r = new JsonArray();
            Set<String> f = new HashSet<>(java.util.Arrays.asList("photo_100", "online"));
            for (int id : ids)
                if (s.users.containsKey(id))
                    r.add(s.userJson(c.me, id, f, null));
            return r;
        });
        m.put("wall.get", c -> {
            int owner = c.str("domain") != null ? s.resolve(c.str("domain")) : c.num("owner_id", c.me);
            String filter = c.str("filter") == null ? "all" : c.str("filter");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : s.posts) {
                int from = p.get("from_id").getAsInt();
                boolean suggest = p.get("post_type").getAsString().equals("suggest");
                if (p.get("owner_id").getAsInt() != owner || suggest != filter.equals("suggests"))
                    continue;
                if (suggest && !s.canManage(c.me, owner) && from != c.me)
                    continue;
                if (filter.equals("owner") && from != owner || filter.equals("others") && from == owner)
                    continue;
                list.add(0, p);
            }
            JsonObject o = new JsonObject();
            JsonArray items = new JsonArray();
            Set<Integer> owners = new LinkedHashSet<>();
            for (JsonObject p : slice(list, c.num("offset", 0), Math.min(100, c.num("count", 20)))) {
                items.add(s.postJson(p, c.me));
                owners.add(p.get("from_id").getAsInt());
                owners.add(p.get("owner_id").getAsInt());
            }
            o.addProperty("count", list.size());
            o.add("items", items);
            if (c.num("extended", 0) == 1) {
                JsonArray profiles = new JsonArray(), groups = new JsonArray();
                Set<String> f = new HashSet<>(java.util.Arrays.asList("photo_50", "photo_100", "online", "sex", "screen_name"));
                f.addAll(c.fields());
                s.owners(c.me, owners, f, null, profiles, groups);
                o.add("profiles", profiles);
                o.add("groups", groups);
            }
            return o;
        });
        m.put("wall.delete", c -> {
            JsonObject p = s.post(c.num("owner_id", c.me), c.need("post_id"));
            if (p == null)
                throw new VkError(100, "One of the parameters specified was missing or invalid: post_id is invalid");
            if (p.get("from_id").getAsInt() != c.me && !s.canManage(c.me, p.get("owner_id").getAsInt()))
                throw new VkError(15, "Access denied");
            s.posts.remove(p);
            return ONE;
        });

        // --- uploads, docs ---
        for (String name : new String[]{"photos.getMessagesUploadServer", "photos.getWallUploadServer", "photos.getUploadServer"})
            m.put(name, c -> s.uploadServer(c.me, "photo"));
        for (String name : new String[]{"docs.getUploadServer", "docs.getWallUploadServer", "docs.getMessagesUploadServer"})
            m.put(name, c -> s.uploadServer(c.me, c.str("type") == null ? "doc" : c.str("type")));
        VkState.Method savePhoto = c -> arr(s.media.get(s.saveUpload(c.me, c.str("hash"), null)).get("photo"));
        m.put("photos.saveMessagesPhoto", savePhoto);
        m.put("photos.saveWallPhoto", savePhoto);
        m.put("docs.save", c -> {
            String type = c.str("file") != null && s.uploads.containsKey(c.str("file")) ? s.uploads.get(c.str("file")).get("type").getAsString() : "doc";
            JsonObject doc = s.media.get(s.saveUpload(c.me, c.str("file"), c.str("title"))).getAsJsonObject("doc");
            if (!type.equals("audio_message"))
                return arr(doc); // the app's UploadAttaches reads docs.save as an array of docs
            JsonObject am = doc.getAsJsonObject("preview").getAsJsonObject("audio_msg").deepCopy(), o = new JsonObject();
            am.add("id", doc.get("id"));
            am.add("owner_id", doc.get("owner_id"));
            o.addProperty("type", "audio_message");
            o.add("audio_message", am);
            return o;
        });
        m.put("docs.add", c -> {
            String from = "doc" + c.need("owner_id") + "_" + c.need("doc_id");
            if (!s.media.containsKey(from))
                throw new VkError(1150, "Invalid document id");
            for (JsonObject d : s.media.values())
                if (d.has("doc") && from.equals(VkState.str(d.getAsJsonObject("doc"), "copy_of")) && d.getAsJsonObject("doc").get("owner_id").getAsInt() == c.me)
                    throw new VkError(100, "One of the parameters specified was missing or invalid: document already added");
            int n = 1;
            while (s.media.containsKey("doc" + c.me + "_" + n))
                n++;
            JsonObject def = s.media.get(from).getAsJsonObject("doc").deepCopy();
            def.addProperty("copy_of", from);
            s.addMedia("doc" + c.me + "_" + n, def);
            if (s.files.containsKey(from))
                s.files.put("doc" + c.me + "_" + n, s.files.get(from));
            return new JsonPrimitive(n);
        });

        // --- messages ---
        m.put("messages.getInviteLink", c -> {
            int peer = peer(c);
            if (peer < CHAT || !"in".equals(s.chatState(s.chat(c.me, peer - CHAT), c.me)))
                throw new VkError(919, "You don't have access to this chat's invite link");
            String code = Integer.toHexString(("chat" + peer).hashCode());
            s.invites.put(code, peer - CHAT);
            JsonObject o = new JsonObject();
            o.addProperty("link", "https://vk.me/join/" + code);
            return o;
        });
        m.put("execute.joinChatByInviteLink", c -> {
            String link = c.str("link") == null ? "" : c.str("link");
            Integer chatId = s.invites.get(link.replaceAll(".*/join/", "").replaceAll("[/?#].*", ""));
            if (chatId == null)
                throw new VkError(100, "One of the parameters specified was missing or invalid: link is invalid");
            JsonObject ch = s.chats.get(chatId);
            if (!has(ch, "users", c.me)) {
                removeFrom(ch, "left", c.me);
                addTo(ch, "users", c.me);
                JsonObject act = new JsonObject();
                act.addProperty("type", "chat_invite_user_by_link");
                s.addMessage(c.me, CHAT + chatId, "", new JsonArray(), act);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", chatId);
            o.add("title", ch.get("title"));
            o.addProperty("photo_100", VkState.IMG + "chat" + chatId + "_100.png");
            o.addProperty("members_count", ch.getAsJsonArray("users").size());
            return o;
        });
        m.put("execute.repost_users", c -> {
            JsonArray att = s.attachmentKeys(c.str("attachment")), ids = new JsonArray();
            List<Integer> peers = c.ids("user_ids");
            for (int chat : c.ids("id_chats"))
                peers.add(CHAT + chat);
            for (int peer : peers) {
                checkWrite(s, c.me, peer);
                ids.add(s.addMessage(c.me, peer, c.str("message"), att, null).get("id"));
            }
            return ids;
        });
        m.put("messages.getLongPollServer", c -> s.lpServer(c.me));
        m.put("messages.send", c -> {
            int peer = peer(c);
            checkWrite(s, c.me, peer);
            JsonArray att = s.attachmentKeys(c.str("attachment"));
            JsonArray fwd = new JsonArray();
            for (int id : c.ids("forward_messages"))
                if (s.message(c.me, id) != null)
                    fwd.add(id);
            if (c.str("message") == null && att.size() == 0 && fwd.size() == 0)
                throw new VkError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            JsonObject msg = s.addMessage(c.me, peer, c.str("message"), att, null);
            if (fwd.size() > 0)
                msg.add("fwd", fwd);
            return msg.get("id");
        });
        m.put("messages.edit", c -> {
            JsonObject msg = s.message(c.me, c.need("message_id"));
            if (msg == null || msg.get("from").getAsInt() != c.me)
                throw new VkError(909, "Can't edit this message, because it's too old");
            msg.addProperty("text", c.str("message") == null ? "" : c.str("message"));
            if (c.p.containsKey("attachment"))
                msg.add("attachments", s.attachmentKeys(c.str("attachment")));
            msg.addProperty("update_time", s.now());
            for (int u : s.audience(msg))
                s.event(u, 5, msg.get("id").getAsInt(), 0, s.peer(msg, u), s.now(), msg.get("text").getAsString());
            return ONE;
        });
        m.put("messages.markAsRead", c -> {
            int peer = peer(c), start = c.num("start_message_id", Integer.MAX_VALUE), last = 0;
            for (JsonObject msg : s.conversation(c.me, peer))
                if (msg.get("id").getAsInt() <= start && s.unread(msg, c.me)) {
                    msg.addProperty("read", true);
                    last = Math.max(last, msg.get("id").getAsInt());
                }
            if (last > 0) {
                JsonObject lastMsg = s.message(c.me, last);
                for (int u : s.audience(lastMsg))
                    s.event(u, u == c.me ? 6 : 7, s.peer(lastMsg, u), last);
                s.event(c.me, 80, s.unreadDialogs(c.me), 0);
            }
            return ONE;
        });
        m.put("messages.markAsImportant", c -> {
            JsonArray r = new JsonArray();
            for (int id : c.ids("message_ids")) {
                JsonObject msg = s.message(c.me, id);
                if (msg != null) {
                    msg.addProperty("important", c.num("important", 1) == 1);
                    s.event(c.me, c.num("important", 1) == 1 ? 2 : 3, id, 8, s.peer(msg, c.me));
                    r.add(id);
                }
            }
            return r;
        });
        m.put("messages.delete", c -> {
            JsonObject r = new JsonObject();
            for (int id : c.ids("message_ids")) {
                JsonObject msg = s.message(c.me, id);
                if (msg == null)
                    throw new VkError(924, "Can't delete this message for everybody");
                boolean all = c.num("delete_for_all", 0) == 1 && msg.get("from").getAsInt() == c.me;
                for (int u : all ? s.audience(msg) : java.util.Collections.singleton(c.me)) {
                    addTo(msg, "deleted", u);
                    s.event(u, 2, id, 128, s.peer(msg, u));
                }
                r.addProperty(String.valueOf(id), 1);
            }
            return r;
        });
        m.put("messages.deleteDialog", c -> {
            int peer = peer(c);
            for (JsonObject msg : s.conversation(c.me, peer))
                addTo(msg, "deleted", c.me);
            return ONE;
        });
        m.put("messages.getById", c -> {
            JsonArray items = new JsonArray();
            for (int id : c.ids("message_ids"))
                if (s.message(c.me, id) != null)
                    items.add(s.messageJson(s.message(c.me, id), c.me));
            JsonObject o = new JsonObject();
            o.addProperty("count", items.size());
            o.add("items", items);
            return o;
        });
        m.put("messages.setActivity", c -> {
            int peer = peer(c);
            if (peer >= CHAT) {
                for (JsonElement u : s.chat(c.me, peer - CHAT).getAsJsonArray("users"))
                    if (u.getAsInt() != c.me)
                        s.event(u.getAsInt(), 62, c.me, peer - CHAT);
            } else if (peer > 0)
                s.event(peer, 61, c.me, 1);
            return ONE;
        });
        m.put("messages.pin", c -> {
            int peer = peer(c);
            JsonObject msg = s.message(c.me, c.need("message_id"));
            if (msg == null || s.peer(msg, c.me) != peer)
                throw new VkError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
            s.pinned.put(peer, msg.get("id").getAsInt());
            return s.messageJson(msg, c.me);
        });
        m.put("messages.unpin", c -> {
            s.pinned.remove(peer(c));
            return ONE;
        });
        m.put("messages.getChat", c -> {
            Set<String> f = c.fields();
            JsonArray r = new JsonArray();
            List<Integer> ids = c.ids("chat_ids");
            if (c.str("chat_id") != null)
                ids.add(0, c.num("chat_id", 0));
            for (int id : ids) {
                JsonObject ch = s.chat(c.me, id), o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("type", "chat");
                o.add("title", ch.get("title"));
                o.add("admin_id", ch.get("admin_id"));
                JsonArray us = new JsonArray();
                for (JsonElement u : ch.getAsJsonArray("users"))
                    us.add(f.isEmpty() ? u : s.userJson(c.me, u.getAsInt(), f, c.str("name_case")));
                o.add("users", us);
                o.addProperty("members_count", us.size());
                for (String sz : new String[]{"50", "100", "200"})
                    o.addProperty("photo_" + sz, VkState.IMG + "chat" + id + "_" + sz + ".png");
                if (!s.chatState(ch, c.me).equals("in"))
                    o.addProperty(s.chatState(ch, c.me), 1);
                r.add(o);
            }
            if (r.size() == 0)
                throw new VkError(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
            return c.str("chat_id") != null && r.size() == 1 ? r.get(0) : r;
        });
        m.put("messages.removeChatUser", c -> {
            int chatId = c.need("chat_id"), uid = c.num("user_id", c.num("member_id", c.me));
            JsonObject ch = s.chat(c.me, chatId);
            if (uid != c.me && ch.get("admin_id").getAsInt() != c.me)
                throw new VkError(15, "Access denied: can't remove this user");
            if (!has(ch, "users", uid))
                throw new VkError(935, "User not found in chat");
            JsonObject act = new JsonObject();
            act.addProperty("type", "chat_kick_user");
            act.addProperty("member_id", uid);
            s.addMessage(c.me, CHAT + chatId, "", new JsonArray(), act);
            removeFrom(ch, "users", uid);
            addTo(ch, uid == c.me ? "left" : "kicked", uid);
            return ONE;
        });
        m.put("messages.addChatUser", c -> {
            int chatId = c.need("chat_id"), uid = c.need("user_id");
            JsonObject ch = s.chat(c.me, chatId);
            if (uid == c.me ? !has(ch, "left", uid) : !has(ch, "users", c.me))
                throw new VkError(15, "Access denied: can't add this user");
            s.user(uid);
            removeFrom(ch, "left", uid);
            removeFrom(ch, "kicked", uid);
            addTo(ch, "users", uid);
            JsonObject act = new JsonObject();
            act.addProperty("type", "chat_invite_user");
            act.addProperty("member_id", uid);
            s.addMessage(c.me, CHAT + chatId, "", new JsonArray(), act);
            return ONE;
        });
        m.put("messages.getConversations", c -> {
            String filter = c.str("filter") == null ? "all" : c.str("filter");
            Map<Integer, List<JsonObject>> convs = new LinkedHashMap<>();
            for (int i = s.messages.size() - 1; i >= 0; i--) {
                JsonObject msg = s.messages.get(i);
                if (s.visible(msg, c.me))
                    convs.computeIfAbsent(s.peer(msg, c.me), k -> new ArrayList<>()).add(msg);
            }
            List<JsonObject> items = new ArrayList<>();
            Set<Integer> owners = new LinkedHashSet<>();
            int unreadConvs = 0;
            for (Map.Entry<Integer, List<JsonObject>> e : convs.entrySet()) {
                JsonObject item = conversation(s, c.me, e.getKey(), e.getValue());
                JsonObject cv = item.getAsJsonObject("conversation");
                boolean unread = cv.has("unread_count"), important = false;
                for (JsonObject msg : e.getValue())
                    important |= bool(msg, "important");
                if (unread)
                    unreadConvs++;
                if (filter.equals("unread") && !unread || filter.equals("important") && !important
                        || filter.equals("unanswered") && !cv.get("unanswered").getAsBoolean())
                    continue;
                items.add(item);
            }
            JsonObject o = new JsonObject();
            JsonArray arr = new JsonArray();
            for (JsonObject item : slice(items, c.num("offset", 0), c.num("count", 20))) {
                arr.add(item);
                owners.add(item.getAsJsonObject("conversation").getAsJsonObject("peer").get("id").getAsInt());
                owners.add(item.getAsJsonObject("last_message").get("from_id").getAsInt());
            }
            o.addProperty("count", items.size());
            o.add("items", arr);
            if (unreadConvs > 0)
                o.addProperty("unread_count", unreadConvs);
            if (c.num("extended", 0) == 1) {
                JsonArray profiles = new JsonArray(), groups = new JsonArray();
                Set<String> f = new HashSet<>(java.util.Arrays.asList("photo_50", "photo_100", "online", "sex"));
                f.addAll(c.fields());
                s.owners(c.me, owners, f, null, profiles, groups);
                o.add("profiles", profiles);
                o.add("groups", groups);
            }
            return o;
        });
        m.put("execute.messages_getHistory", c -> {
            int peer = peer(c);
            List<JsonObject> conv = s.conversation(c.me, peer);
            JsonObject chat = peer >= CHAT ? s.chat(c.me, peer - CHAT) : null;
            if (peer > 0 && peer < CHAT)
                s.user(peer);
            List<JsonObject> from = new ArrayList<>(conv);
            int start = c.num("start_message_id", 0);
            if (start > 0)
                for (Iterator<JsonObject> it = from.iterator(); it.hasNext(); )
                    if (it.next().get("id").getAsInt() > start)
                        it.remove();
            JsonArray items = new JsonArray();
            Set<Integer> owners = new LinkedHashSet<>();
            owners.add(c.me);
            if (peer < CHAT)
                owners.add(peer);
            for (JsonObject msg : slice(from, c.num("offset", 0), Math.min(200, c.num("count", 20)))) {
                items.add(s.messageJson(msg, c.me));
                owners.add(msg.get("from").getAsInt());
                if (msg.has("action") && msg.getAsJsonObject("action").has("member_id"))
                    owners.add(msg.getAsJsonObject("action").get("member_id").getAsInt());
            }
            JsonObject o = new JsonObject(), history = new JsonObject();
            history.addProperty("count", conv.size());
            history.add("items", items);
            o.add("history", history);
            JsonArray users = new JsonArray(), usersGen = new JsonArray(), groups = new JsonArray();
            Set<String> f = new HashSet<>(java.util.Arrays.asList("photo_50", "photo_100", "online", "sex", "screen_name", "last_seen"));
            s.owners(c.me, owners, f, null, users, groups);
            s.owners(c.me, owners, f, "gen", usersGen, null);
            o.add("users", users);
            o.add("usersGen", usersGen);
            o.add("groups", groups);
            o.addProperty("can_write", chat == null || s.chatState(chat, c.me).equals("in") ? 1 : 0);
            Integer pin = s.pinned.get(peer);
            if (pin != null && s.message(c.me, pin) != null)
                o.add("pinned_message", s.messageJson(s.message(c.me, pin), c.me));
            if (chat != null)
                o.addProperty("chat_state", s.chatState(chat, c.me));
            return o;
        });
    }

    /** The peer a messages.* call names: peer_id, chat_id, user_id or domain. */
    static int peer(Call c) throws VkError {
        if (c.str("peer_id") != null)
            return c.num("peer_id", 0);
        if (c.str("chat_id") != null)
            return CHAT + c.num("chat_id", 0);
        if (c.str("user_id") != null)
            return c.num("user_id", 0);
        if (c.str("domain") != null)
            return c.ids("domain").get(0);
        throw new VkError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
    }

    static void checkWrite(VkState s, int me, int peer) throws VkError {
        if (peer >= CHAT ? !"in".equals(s.chatState(s.chat(me, peer - CHAT), me))
                : peer > 0 ? !s.users.containsKey(peer) : !s.groups.containsKey(-peer))
            throw new VkError(7, "Permission to perform this action is denied");
    }

    static JsonObject conversation(VkState s, int me, int peer, List<JsonObject> msgs) throws VkError {
        JsonObject cv = new JsonObject(), p = new JsonObject(), w = new JsonObject(), item = new JsonObject();
        p.addProperty("id", peer);
        p.addProperty("type", peer >= CHAT ? "chat" : peer > 0 ? "user" : "group");
        p.addProperty("local_id", peer >= CHAT ? peer - CHAT : Math.abs(peer));
        cv.add("peer", p);
        int inRead = 0, outRead = 0, unread = 0;
        for (JsonObject m : msgs) {
            int id = m.get("id").getAsInt();
            boolean out = m.get("from").getAsInt() == me;
            if (s.unread(m, me))
                unread++;
            else if (!out)
                inRead = Math.max(inRead, id);
            if (out && bool(m, "read"))
                outRead = Math.max(outRead, id);
        }
        cv.addProperty("in_read", inRead);
        cv.addProperty("out_read", outRead);
        if (unread > 0)
            cv.addProperty("unread_count", unread);
        cv.addProperty("unanswered", msgs.get(0).get("from").getAsInt() != me);
        cv.addProperty("important", false);
        boolean canWrite = true;
        if (peer >= CHAT) {
            JsonObject ch = s.chat(me, peer - CHAT), st = new JsonObject(), ph = new JsonObject();
            st.add("title", ch.get("title"));
            st.addProperty("members_count", ch.getAsJsonArray("users").size());
            st.addProperty("state", s.chatState(ch, me));
            st.add("owner_id", ch.get("admin_id"));
            st.add("active_ids", ch.get("users"));
            for (String sz : new String[]{"50", "100", "200"})
                ph.addProperty("photo_" + sz, VkState.IMG + "chat" + (peer - CHAT) + "_" + sz + ".png");
            st.add("photo", ph);
            Integer pin = s.pinned.get(peer);
            if (pin != null && s.message(me, pin) != null)
                st.add("pinned_message", s.messageJson(s.message(me, pin), me));
            cv.add("chat_settings", st);
            canWrite = s.chatState(ch, me).equals("in");
        }
        w.addProperty("allowed", canWrite);
        cv.add("can_write", w);
        item.add("conversation", cv);
        item.add("last_message", s.messageJson(msgs.get(0), me));
        return item;
    }

    static JsonElement like(VkState s, Call c, boolean add) throws VkError {
        String type = c.str("type") == null ? "post" : c.str("type");
        int owner = c.num("owner_id", c.me), item = c.need("item_id");
        JsonObject p = type.equals("post") ? s.post(owner, item) : null;
        if (type.equals("post") && p == null)
            throw new VkError(100, "One of the parameters specified was missing or invalid: object not found");
        Set<Integer> set = s.likeSet(s.likes, type + "_" + owner + "_" + item);
        if (add && set.add(c.me) && p != null && owner > 0 && owner != c.me)
            s.notifications.merge(owner, 1, Integer::sum);
        if (!add)
            set.remove(c.me);
        JsonObject o = new JsonObject();
        o.addProperty("likes", set.size());
        return o;
    }

    /** {count, items}: user objects when fields are asked, else ids. */
    static JsonObject page(VkState s, Call c, List<Integer> ids) throws VkError {
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        for (int id : slice(ids, c.num("offset", 0), c.num("count", 5000)))
            items.add(c.fields().isEmpty() ? new JsonPrimitive(id) : s.userJson(c.me, id, c.fields(), c.str("name_case")));
        o.addProperty("count", ids.size());
        o.add("items", items);
        return o;
    }

    static <T> List<T> slice(List<T> l, int offset, int count) {
        int from = Math.max(0, Math.min(offset, l.size()));
        return l.subList(from, Math.max(from, Math.min(l.size(), from + Math.max(0, count))));
    }
}
