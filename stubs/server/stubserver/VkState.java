// Stand-in for the VK servers used in tests: the in-memory state (seeded from stubs/data.json),
// tokens, the long-poll event queues and the method dispatch. Start: StubServer.start() or its main.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import static stubserver.StubServer.arr;

public class VkState {
    public static final int CHAT = 2000000000;
    public static final String IMG = "https://api.vk.com/images/";

    /** One API method: does its work on the state and returns the "response" value. */
    public interface Method {
        JsonElement call(Call c) throws VkError;
    }

    public static class VkError extends Exception {
        final int code;

        public VkError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The caller (token's user) and the request parameters. */
    public class Call {
        public final int me;
        public final Map<String, String> p;

        Call(int me, Map<String, String> p) {
            this.me = me;
            this.p = p;
        }

        public String str(String k) {
            String v = p.get(k);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        public int num(String k, int def) throws VkError {
            String v = str(k);
            try {
                return v == null ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new VkError(100, "One of the parameters specified was missing or invalid: " + k + " not integer");
            }
        }

        public int need(String k) throws VkError {
            if (str(k) == null)
                throw new VkError(100, "One of the parameters specified was missing or invalid: " + k + " is undefined");
            return num(k, 0);
        }

        public Set<String> fields() {
            Set<String> f = new HashSet<>();
            if (str("fields") != null)
                for (String s : str("fields").split(","))
                    f.add(s.trim());
            return f;
        }

        public List<Integer> ids(String k) throws VkError {
            List<Integer> r = new ArrayList<>();
            if (str(k) != null)
                for (String s : str(k).split(","))
                    if (!s.trim().isEmpty())
                        r.add(resolve(s.trim()));
            return r;
        }
    }

    public final Map<String, Method> methods = new HashMap<>();
    public final int self;
    public final Map<Integer, JsonObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), chats = new LinkedHashMap<>();
    public final Set<String> friends = new HashSet<>();
    /** {from, to, message, follower}: a pending friend request; follower = declined/viewed, kept as a follower. */
    public final List<JsonObject> requests = new ArrayList<>();
    /** "photo101_1" → the attachment object. */
    public final Map<String, JsonObject> media = new HashMap<>();
    /** {id, from, to, date, text, attachments, action, read, important, deleted}; to is a user, -group or CHAT+chat id. */
    public final List<JsonObject> messages = new ArrayList<>();
    public final Map<Integer, Integer> pinned = new HashMap<>();
    /** {id, owner_id, from_id, date, text, post_type, attachments} */
    public final List<JsonObject> posts = new ArrayList<>();
    /** "post_100_1" → user ids that liked / reposted it. */
    public final Map<String, Set<Integer>> likes = new HashMap<>(), copies = new HashMap<>();
    public final Map<Integer, Integer> notifications = new HashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    /** device_id → {user, token, settings, silence: {peer: until}} */
    public final Map<String, JsonObject> devices = new HashMap<>();
    /** upload id → {user, type, size}; the bytes of uploaded docs by media key. */
    public final Map<String, JsonObject> uploads = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** invite link code → chat id */
    public final Map<String, Integer> invites = new HashMap<>();
    private final Map<String, Integer> lpKeys = new HashMap<>();
    private final Map<Integer, List<JsonArray>> events = new HashMap<>();
    private static final int TS0 = 1000;
    int lastMessageId;
    final long now0 = System.currentTimeMillis() / 1000;

    VkState(File data) throws Exception {
        JsonObject d = StubServer.readJson(data);
        self = d.get("self").getAsInt();
        for (JsonElement e : d.getAsJsonArray("users"))
            users.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("groups"))
            groups.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("chats"))
            chats.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("friends"))
            befriend(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt());
        for (JsonElement e : d.getAsJsonArray("requests"))
            requests.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("media").entrySet())
            addMedia(e.getKey(), e.getValue().getAsJsonObject());
        JsonArray ms = d.getAsJsonArray("messages");
        for (JsonElement e : ms) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("id", ++lastMessageId);
            m.addProperty("date", now0 - (ms.size() - lastMessageId + 1) * 600L);
            messages.add(m);
        }
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("pinned").entrySet())
            pinned.put(Integer.valueOf(e.getKey()), e.getValue().getAsInt());
        JsonArray ps = d.getAsJsonArray("posts");
        for (int i = 0; i < ps.size(); i++) {
            JsonObject s = ps.get(i).getAsJsonObject();
            JsonObject p = newPost(s.get("owner").getAsInt(), s.get("from").getAsInt(), s.get("text").getAsString(),
                    s.has("suggest") ? "suggest" : "post", s.get("attachments"));
            p.addProperty("date", now0 - (ps.size() - i) * 3600L);
            likes.put(key("post", p), idSet(s.get("likes")));
            copies.put(key("post", p), idSet(s.get("copies")));
        }
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("notifications").entrySet())
            notifications.put(Integer.valueOf(e.getKey()), e.getValue().getAsInt());
        VkMethods.register(this);
    }

    // --- dispatch ---
    public synchronized String issueToken(int userId) {
        String t = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    synchronized JsonElement call(String name, Map<String, String> p) {
        JsonObject out = new JsonObject();
        try {
            Integer me = tokens.get(p.get("access_token"));
            if (me == null)
                throw new VkError(5, "User authorization failed: invalid access_token (4).");
            Method m = methods.get(name);
            if (m == null)
                throw new VkError(3, "Unknown method passed");
            out.add("response", m.call(new Call(me, p)));
            notifyAll();
        } catch (VkError e) {
            JsonObject err = new JsonObject();
            err.addProperty("error_code", e.code);
            err.addProperty("error_msg", e.getMessage());
            JsonArray rp = arr(param("method", name), param("oauth", "1"));
            for (Map.Entry<String, String> en : p.entrySet())
                if (!en.getKey().equals("access_token") && !en.getKey().isEmpty())
                    rp.add(param(en.getKey(), en.getValue()));
            err.add("request_params", rp);
            out.add("error", err);
        }
        return out;
    }

    private static JsonObject param(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty("key", k);
        o.addProperty("value", v);
        return o;
    }

    // --- long poll ---
    public synchronized JsonObject lpServer(int user) {
        String key = UUID.randomUUID().toString().replace("-", "");
        lpKeys.put(key, user);
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("server", StubServer.LONG_POLL_SERVER);
        o.addProperty("ts", ts(user));
        o.addProperty("pts", ts(user));
        return o;
    }

    int ts(int user) {
        return TS0 + queue(user).size();
    }

    private List<JsonArray> queue(int user) {
        List<JsonArray> q = events.get(user);
        if (q == null)
            events.put(user, q = new ArrayList<>());
        return q;
    }

    public synchronized void event(int user, Object... items) {
        queue(user).add(arr(items));
        notifyAll();
    }

    /** Holds until an event comes or wait seconds pass (at most 20, under the app's 25 s read timeout). */
    synchronized JsonObject poll(String key, String tsStr, String waitStr) throws InterruptedException {
        JsonObject o = new JsonObject();
        Integer user = key == null ? null : lpKeys.get(key);
        if (user == null) {
            o.addProperty("failed", 2);
            return o;
        }
        int ts;
        try {
            ts = Integer.parseInt(tsStr);
        } catch (Exception e) {
            ts = -1;
        }
        if (ts < TS0 || ts > ts(user)) {
            o.addProperty("failed", 1);
            o.addProperty("ts", ts(user));
            return o;
        }
        long end = System.currentTimeMillis() + 1000L * Math.max(0, Math.min(20, waitStr == null ? 0 : Integer.parseInt(waitStr)));
        while (ts(user) == ts && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        List<JsonArray> q = queue(user);
        JsonArray updates = new JsonArray();
        for (JsonArray e : q.subList(ts - TS0, q.size()))
            updates.add(e);
        o.addProperty("ts", ts(user));
        o.add("updates", updates);
        return o;
    }

    // --- uploads: *.get*UploadServer name https://api.vk.com/upload/<type>?user=<id> ---
    public JsonObject uploadServer(int me, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("upload_url", "https://api.vk.com/upload/" + type + "?user=" + me);
        o.addProperty("album_id", -3);
        o.addProperty("user_id", me);
        return o;
    }

    synchronized JsonObject upload(String type, Map<String, String> p, byte[] file) {
        JsonObject o = new JsonObject(), u = new JsonObject();
        if (file.length == 0) {
            o.addProperty("error", "ERR_UPLOAD_FILE_NOT_UPLOADED: file not uploaded");
            return o;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        u.addProperty("user", Integer.parseInt(p.get("user")));
        u.addProperty("type", type);
        uploads.put(id, u);
        files.put(id, file);
        if (type.equals("photo")) {
            o.addProperty("server", 1);
            o.addProperty("photo", "[{\"photo\":\"" + id + "\"}]");
            o.addProperty("hash", id);
        } else
            o.addProperty("file", id);
        return o;
    }

    /** Turns an upload into a media item of its user ("photo100_2", "doc100_2") and returns its key. */
    public String saveUpload(int me, String id, String title) throws VkError {
        JsonObject u = id == null ? null : uploads.remove(id);
        if (u == null || u.get("user").getAsInt() != me)
            throw new VkError(100, "One of the parameters specified was missing or invalid: file is invalid");
        String type = u.get("type").getAsString(), kind = type.equals("photo") ? "photo" : "doc";
        int n = 1;
        while (media.containsKey(kind + me + "_" + n))
            n++;
        String key = kind + me + "_" + n;
        byte[] data = files.remove(id);
        JsonObject def = new JsonObject();
        if (kind.equals("doc")) {
            files.put(key, data);
            def.addProperty("title", title == null ? "file" : title);
            def.addProperty("ext", title != null && title.contains(".") ? title.replaceAll(".*\\.", "") : type.equals("audio_message") ? "ogg" : "");
            def.addProperty("size", data.length);
            if (type.equals("audio_message")) {
                JsonObject am = new JsonObject(), pre = new JsonObject();
                JsonArray wave = new JsonArray();
                for (int i = 0; i < 64; i++)
                    wave.add((data[i * data.length / 64] & 0xff) >> 3);
                am.addProperty("duration", Math.max(1, data.length / 1600));
                am.add("waveform", wave);
                am.addProperty("link_ogg", "https://api.vk.com/docs/" + key);
                am.addProperty("link_mp3", "https://api.vk.com/docs/" + key);
                pre.add("audio_msg", am);
                def.addProperty("type", 5);
                def.add("preview", pre);
            }
        }
        addMedia(key, def);
        return key;
    }

    // --- users, groups, chats ---
    int resolve(String s) throws VkError {
        if (s.matches("-?\\d+"))
            return Integer.parseInt(s);
        String name = s.replaceFirst("^(id|club|public)(?=\\d+$)", "");
        if (name.matches("\\d+"))
            return s.startsWith("id") ? Integer.parseInt(name) : -Integer.parseInt(name);
        for (JsonObject u : users.values())
            if (s.equals(str(u, "screen_name")))
                return u.get("id").getAsInt();
        for (JsonObject g : groups.values())
            if (s.equals(str(g, "screen_name")))
                return -g.get("id").getAsInt();
        throw new VkError(113, "Invalid user id");
    }

    public JsonObject user(int id) throws VkError {
        JsonObject u = users.get(id);
        if (u == null)
            throw new VkError(113, "Invalid user id");
        return u;
    }

    public JsonObject userJson(int me, int id, Set<String> fields, String nameCase) throws VkError {
        JsonObject u = user(id), o = new JsonObject();
        String c = nameCase == null || nameCase.equals("nom") ? "" : "_" + nameCase;
        o.addProperty("id", id);
        o.add("first_name", u.has("first_name" + c) ? u.get("first_name" + c) : u.get("first_name"));
        o.add("last_name", u.has("last_name" + c) ? u.get("last_name" + c) : u.get("last_name"));
        o.addProperty("is_closed", false);
        o.addProperty("can_access_closed", true);
        for (String f : fields) {
            if (f.startsWith("photo_")) {
                o.addProperty(f, IMG + "u" + id + "_" + (f.matches("photo_\\d+") ? f.substring(6) : "400") + ".png");
            } else if (f.equals("online")) {
                o.addProperty("online", num(u, "online"));
                if (num(u, "online") == 1 && num(u, "online_mobile") == 1)
                    o.addProperty("online_mobile", 1);
            } else if (f.equals("last_seen")) {
                JsonObject ls = new JsonObject();
                ls.addProperty("time", num(u, "online") == 1 ? now() : now0 - 3600 * (id % 24 + 1));
                ls.addProperty("platform", num(u, "online_mobile") == 1 ? 4 : 7);
                o.add("last_seen", ls);
            } else if (f.equals("crop_photo")) {
                JsonObject cp = new JsonObject(), rect = new JsonObject();
                cp.add("photo", photo(id, 0, null));
                rect.addProperty("x", 0);
                rect.addProperty("y", 0);
                rect.addProperty("x2", 100);
                rect.addProperty("y2", 100);
                cp.add("crop", rect);
                cp.add("rect", rect);
                o.add("crop_photo", cp);
            } else if (f.equals("friend_status")) {
                o.addProperty("friend_status", friendStatus(me, id));
            } else if (f.equals("is_friend")) {
                o.addProperty("is_friend", friendStatus(me, id) == 3 ? 1 : 0);
            } else if (f.equals("common_count")) {
                o.addProperty("common_count", mutual(me, id).size());
            } else if (f.equals("domain")) {
                o.add("domain", u.get("screen_name"));
            } else if (u.has(f) && !f.startsWith("first_name") && !f.startsWith("last_name")) {
                o.add(f, u.get(f));
            }
        }
        return o;
    }

    public JsonObject groupJson(int me, int id, Set<String> fields) throws VkError {
        JsonObject g = groups.get(id), o = new JsonObject();
        if (g == null)
            throw new VkError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
        for (String k : new String[]{"id", "name", "screen_name", "type"})
            o.add(k, g.get(k));
        o.addProperty("is_closed", 0);
        o.addProperty("is_admin", has(g, "admins", me) ? 1 : 0);
        o.addProperty("is_member", has(g, "members", me) ? 1 : 0);
        for (String s : new String[]{"50", "100", "200"})
            o.addProperty("photo_" + s, IMG + "g" + id + "_" + s + ".png");
        for (String f : fields)
            if (f.equals("members_count"))
                o.addProperty("members_count", g.getAsJsonArray("members").size());
            else if (g.has(f) && !o.has(f) && !f.equals("members") && !f.equals("admins") && !f.equals("invited"))
                o.add(f, g.get(f));
        return o;
    }

    /** users and groups (negative ids) that a list of owner ids names, for "profiles"/"groups". */
    public void owners(int me, Set<Integer> ids, Set<String> fields, String nameCase, JsonArray profiles, JsonArray gs) throws VkError {
        for (int id : ids)
            if (id > 0 && users.containsKey(id))
                profiles.add(userJson(me, id, fields, nameCase));
            else if (id < 0 && groups.containsKey(-id) && gs != null)
                gs.add(groupJson(me, -id, fields));
    }

    public JsonObject chat(int me, int chatId) throws VkError {
        JsonObject c = chats.get(chatId);
        if (c == null || !(has(c, "users", me) || has(c, "left", me) || has(c, "kicked", me)))
            throw new VkError(917, "You don't have access to this chat");
        return c;
    }

    public String chatState(JsonObject c, int me) {
        return has(c, "users", me) ? "in" : has(c, "kicked", me) ? "kicked" : "left";
    }

    // --- friends ---
    static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    public void befriend(int a, int b) {
        friends.add(pair(a, b));
    }

    public List<Integer> friendsOf(int u) {
        List<Integer> r = new ArrayList<>();
        for (int id : users.keySet())
            if (friends.contains(pair(u, id)))
                r.add(id);
        return r;
    }

    public List<Integer> mutual(int a, int b) {
        List<Integer> r = friendsOf(a);
        r.retainAll(friendsOf(b));
        return r;
    }

    public JsonObject request(int from, int to) {
        for (JsonObject r : requests)
            if (r.get("from").getAsInt() == from && r.get("to").getAsInt() == to)
                return r;
        return null;
    }

    /** 0 none, 1 request sent, 2 incoming request, 3 friends. */
    public int friendStatus(int me, int id) {
        return friends.contains(pair(me, id)) ? 3 : request(me, id) != null ? 1 : request(id, me) != null ? 2 : 0;
    }

    public int pendingRequests(int me) {
        int n = 0;
        for (JsonObject r : requests)
            if (r.get("to").getAsInt() == me && !bool(r, "follower"))
                n++;
        return n;
    }

    // --- messages ---
    public boolean visible(JsonObject m, int me) {
        int to = m.get("to").getAsInt(), from = m.get("from").getAsInt();
        if (has(m, "deleted", me))
            return false;
        if (to >= CHAT) {
            JsonObject c = chats.get(to - CHAT);
            return c != null && (has(c, "users", me) || has(c, "left", me) || has(c, "kicked", me));
        }
        return from == me || to == me;
    }

    public int peer(JsonObject m, int me) {
        int to = m.get("to").getAsInt(), from = m.get("from").getAsInt();
        return to >= CHAT || from != me ? (to >= CHAT ? to : from) : to;
    }

    public List<JsonObject> conversation(int me, int peer) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : messages)
            if (visible(m, me) && peer(m, me) == peer)
                r.add(0, m);
        return r;
    }

    public JsonObject message(int me, int id) {
        for (JsonObject m : messages)
            if (m.get("id").getAsInt() == id && visible(m, me))
                return m;
        return null;
    }

    public boolean unread(JsonObject m, int me) {
        return m.get("from").getAsInt() != me && !bool(m, "read");
    }

    public int unreadDialogs(int me) {
        Set<Integer> peers = new HashSet<>();
        for (JsonObject m : messages)
            if (visible(m, me) && unread(m, me))
                peers.add(peer(m, me));
        return peers.size();
    }

    public JsonObject messageJson(JsonObject m, int me) {
        JsonObject o = new JsonObject();
        int from = m.get("from").getAsInt();
        o.add("id", m.get("id"));
        o.add("date", m.get("date"));
        o.addProperty("peer_id", peer(m, me));
        o.addProperty("from_id", from);
        o.addProperty("out", from == me ? 1 : 0);
        o.addProperty("read_state", bool(m, "read") ? 1 : 0);
        o.addProperty("text", str(m, "text") == null ? "" : str(m, "text"));
        o.add("conversation_message_id", m.get("id"));
        o.addProperty("important", bool(m, "important"));
        o.addProperty("random_id", 0);
        o.addProperty("is_hidden", false);
        o.add("attachments", attachments(m.get("attachments")));
        JsonArray fwd = new JsonArray();
        if (m.has("fwd"))
            for (JsonElement e : m.getAsJsonArray("fwd")) {
                JsonObject f = message(me, e.getAsInt());
                if (f != null) {
                    JsonObject fj = messageJson(f, me);
                    fj.remove("peer_id");
                    fj.remove("out");
                    fwd.add(fj);
                }
            }
        o.add("fwd_messages", fwd);
        if (m.has("action"))
            o.add("action", m.get("action"));
        if (m.has("update_time"))
            o.add("update_time", m.get("update_time"));
        return o;
    }

    /** Stores a message and raises the long-poll events of every member who sees it. */
    public JsonObject addMessage(int from, int to, String text, JsonArray attachments, JsonObject action) {
        JsonObject m = new JsonObject();
        m.addProperty("id", ++lastMessageId);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("date", now());
        m.addProperty("text", text == null ? "" : text);
        m.add("attachments", attachments);
        if (action != null)
            m.add("action", action);
        messages.add(m);
        for (int u : audience(m)) {
            JsonObject extra = new JsonObject();
            extra.addProperty("title", to >= CHAT ? chats.get(to - CHAT).get("title").getAsString() : " ... ");
            if (to >= CHAT)
                extra.addProperty("from", String.valueOf(from));
            if (action != null)
                extra.add("source_act", action.get("type"));
            for (int i = 0; attachments != null && i < attachments.size(); i++) {
                String k = attachments.get(i).getAsString();
                extra.addProperty("attach" + (i + 1) + "_type", k.replaceAll("-?\\d.*", ""));
                extra.addProperty("attach" + (i + 1), k.replaceAll("^\\D+", ""));
            }
            String t = m.get("text").getAsString().replace("\"", "&quot;").replace("\n", "<br>");
            event(u, 4, m.get("id").getAsInt(), 1 | (from == u ? 2 : 0), peer(m, u), now(), t, extra);
            if (u != from)
                event(u, 80, unreadDialogs(u), 0);
        }
        return m;
    }

    /** Users who see a message: chat members, or both sides of a dialog. */
    public Set<Integer> audience(JsonObject m) {
        Set<Integer> r = new TreeSet<>();
        int to = m.get("to").getAsInt(), from = m.get("from").getAsInt();
        if (to >= CHAT)
            for (JsonElement e : chats.get(to - CHAT).getAsJsonArray("users"))
                r.add(e.getAsInt());
        else
            r.addAll(Arrays.asList(from, to));
        r.removeIf(u -> u < 0);
        return r;
    }

    // --- media ---
    void addMedia(String key, JsonObject def) {
        java.util.regex.Matcher k = java.util.regex.Pattern.compile("([a-z_]+)(-?\\d+)_(\\d+)").matcher(key);
        k.matches();
        int owner = Integer.parseInt(k.group(2)), id = Integer.parseInt(k.group(3));
        JsonObject a = new JsonObject();
        a.addProperty("type", k.group(1));
        if (k.group(1).equals("photo")) {
            a.add("photo", photo(owner, id, str(def, "text")));
        } else {
            JsonObject o = def.deepCopy();
            o.addProperty("id", id);
            o.addProperty("owner_id", owner);
            o.addProperty("date", now0);
            if (k.group(1).equals("doc")) {
                o.addProperty("url", "https://api.vk.com/docs/" + key);
                if (!o.has("type"))
                    o.addProperty("type", 1);
            }
            a.add(k.group(1), o);
        }
        media.put(key, a);
    }

    JsonObject photo(int owner, int id, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("album_id", id == 0 ? -6 : -3);
        p.addProperty("owner_id", owner);
        p.addProperty("date", now0);
        p.addProperty("text", text == null ? "" : text);
        p.addProperty("width", 604);
        p.addProperty("height", 604);
        JsonArray sizes = new JsonArray();
        String base = IMG + (id == 0 ? "u" + owner : "photo" + owner + "_" + id) + "_";
        String[][] s = {{"s", "75"}, {"m", "130"}, {"x", "604"}, {"y", "807"}};
        for (String[] sz : s) {
            JsonObject o = new JsonObject();
            o.addProperty("type", sz[0]);
            o.addProperty("url", base + sz[1] + ".png");
            o.addProperty("width", Integer.parseInt(sz[1]));
            o.addProperty("height", Integer.parseInt(sz[1]));
            sizes.add(o);
            p.addProperty("photo_" + sz[1], base + sz[1] + ".png");
        }
        p.add("sizes", sizes);
        return p;
    }

    public JsonArray attachments(JsonElement keys) {
        JsonArray r = new JsonArray();
        if (keys != null && keys.isJsonArray())
            for (JsonElement k : keys.getAsJsonArray())
                if (media.containsKey(k.getAsString()))
                    r.add(media.get(k.getAsString()).deepCopy());
        return r;
    }

    /** "photo101_1_key,doc102_1" → known media keys; unknown ones are an error, as on VK. */
    public JsonArray attachmentKeys(String s) throws VkError {
        JsonArray r = new JsonArray();
        if (s != null)
            for (String a : s.split(",")) {
                String k = a.trim().replaceFirst("^([a-z_]+-?\\d+_\\d+).*", "$1");
                if (k.isEmpty())
                    continue;
                if (!media.containsKey(k))
                    throw new VkError(100, "One of the parameters specified was missing or invalid: attachment is invalid");
                r.add(k);
            }
        return r;
    }

    // --- posts, likes ---
    public JsonObject newPost(int owner, int from, String text, String type, JsonElement attachments) {
        int id = 0;
        for (JsonObject p : posts)
            if (p.get("owner_id").getAsInt() == owner)
                id = Math.max(id, p.get("id").getAsInt());
        JsonObject p = new JsonObject();
        p.addProperty("id", id + 1);
        p.addProperty("owner_id", owner);
        p.addProperty("from_id", from);
        p.addProperty("date", now());
        p.addProperty("text", text);
        p.addProperty("post_type", type);
        p.add("attachments", attachments == null ? new JsonArray() : attachments);
        posts.add(p);
        return p;
    }

    public JsonObject post(int owner, int id) {
        for (JsonObject p : posts)
            if (p.get("owner_id").getAsInt() == owner && p.get("id").getAsInt() == id)
                return p;
        return null;
    }

    public static String key(String type, JsonObject p) {
        return type + "_" + p.get("owner_id").getAsInt() + "_" + p.get("id").getAsInt();
    }

    public Set<Integer> likeSet(Map<String, Set<Integer>> map, String key) {
        Set<Integer> s = map.get(key);
        if (s == null)
            map.put(key, s = new LinkedHashSet<>());
        return s;
    }

    public boolean canManage(int me, int owner) {
        return owner == me || owner < 0 && groups.containsKey(-owner) && has(groups.get(-owner), "admins", me);
    }

    public JsonObject postJson(JsonObject p, int me) {
        JsonObject o = p.deepCopy();
        o.add("attachments", attachments(p.get("attachments")));
        Set<Integer> l = likeSet(likes, key("post", p)), c = likeSet(copies, key("post", p));
        JsonObject lj = new JsonObject(), cj = new JsonObject(), cm = new JsonObject(), v = new JsonObject();
        lj.addProperty("count", l.size());
        lj.addProperty("user_likes", l.contains(me) ? 1 : 0);
        lj.addProperty("can_like", l.contains(me) ? 0 : 1);
        lj.addProperty("can_publish", 1);
        cj.addProperty("count", c.size());
        cj.addProperty("user_reposted", c.contains(me) ? 1 : 0);
        cm.addProperty("count", 0);
        cm.addProperty("can_post", 1);
        v.addProperty("count", l.size() * 7 + 3);
        o.add("likes", lj);
        o.add("reposts", cj);
        o.add("comments", cm);
        o.add("views", v);
        boolean mine = p.get("from_id").getAsInt() == me || canManage(me, p.get("owner_id").getAsInt());
        o.addProperty("can_delete", mine ? 1 : 0);
        o.addProperty("can_edit", p.get("from_id").getAsInt() == me ? 1 : 0);
        return o;
    }

    // --- small helpers ---
    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    static boolean has(JsonObject o, String arr, int id) {
        if (o == null || !o.has(arr))
            return false;
        for (JsonElement e : o.getAsJsonArray(arr))
            if (e.getAsInt() == id)
                return true;
        return false;
    }

    static void addTo(JsonObject o, String arr, int id) {
        if (!o.has(arr))
            o.add(arr, new JsonArray());
        if (!has(o, arr, id))
            o.getAsJsonArray(arr).add(id);
    }

    static void removeFrom(JsonObject o, String arr, int id) {
        if (o.has(arr))
            o.getAsJsonArray(arr).remove(new JsonPrimitive(id));
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !(o.get(k) instanceof JsonNull) ? o.get(k).getAsString() : null;
    }

    static int num(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    static Set<Integer> idSet(JsonElement a) {
        Set<Integer> s = new LinkedHashSet<>();
        if (a != null)
            for (JsonElement e : a.getAsJsonArray())
                s.add(e.getAsInt());
        return s;
    }
}
