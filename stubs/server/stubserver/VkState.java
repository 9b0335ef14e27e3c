// Stand-in for the VK servers used in tests: in-memory state seeded from stubs/data.json, tokens,
// long-poll queues, uploads and the method dispatch. Start: StubServer.start() or StubServer's main.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import static stubserver.StubServer.obj;

/**
 * Keeps an in-memory copy of VK data loaded from a JSON seed file (users, groups, chats,
 * friendships, requests, media, messages and posts) and serves API calls against it. The
 * constructor fills these maps and lists, then hands itself to VkMethods.register. Each call
 * checks the access token and a per-user calls-per-second window, runs the named method, and wraps
 * the result as a response or a VK-style error. Long-poll events are kept in a queue per user,
 * where ts is 1000 plus the queue length. The public mutators are synchronized and call notifyAll,
 * which wakes waiting polls; uploads become media keys through saveUpload.
 */
public class VkState {
	public static final int CHAT = 2000000000;
	public static final String IMG = "https://api.vk.com/images/";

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

	static VkError bad(String what) {
		return new VkError(100, "One of the parameters specified was missing or invalid: " + what);
	}

	/** to: a user, -group or CHAT + chat id; attachments: media keys; fwd: forwarded message ids. */
	public static class Msg {
		public int id, from, to;
		public long date;
		public String text = "";
		public List<String> attachments = new ArrayList<>();
		public List<Integer> fwd = new ArrayList<>();
		public JsonObject action;
		public boolean read, important;
		public Set<Integer> deleted = new HashSet<>();
		public Long update_time;
		public JsonObject geo; // lat/long sent with the message
	}

	public static class Post {
		public int id, owner_id, from_id;
		public long date;
		public String text = "", post_type = "post";
		public List<String> attachments = new ArrayList<>();
		public Set<Integer> likes = new LinkedHashSet<>(), copies = new LinkedHashSet<>();
		public Post copy; // the reposted post (copy_history), or null
	}

	/** A friend request; follower: declined (or an ex-friend), kept as a follower. */
	public static class Req {
		public int from, to;
		public String message;
		public boolean follower;
	}

	public static class Chat {
		public int id, admin_id;
		public String title;
		public Set<Integer> users = new LinkedHashSet<>(), left = new LinkedHashSet<>(), kicked = new LinkedHashSet<>();

		public boolean sees(int u) {
			return users.contains(u) || left.contains(u) || kicked.contains(u);
		}

		public String state(int u) {
			return users.contains(u) ? "in" : kicked.contains(u) ? "kicked" : "left";
		}
	}

	public static class Group {
		public int id;
		public String name, screen_name, type = "group", description;
		public Set<Integer> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
	}

	/** The caller (the token's user) and the request parameters. */
	public class Call {
		public final int me;
		public final Map<String, String> p;

		Call(int me, Map<String, String> p) {
			this.me = me;
			this.p = p;
		}

		/** null for a missing, empty or "null" value. */
		public String str(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		public int num(String k, int def) throws VkError {
			try {
				return str(k) == null ? def : Integer.parseInt(str(k).trim());
			} catch (NumberFormatException e) {
				throw bad(k + " not integer");
			}
		}

		public int need(String k) throws VkError {
			if (str(k) == null)
				throw bad(k + " is undefined");
			return num(k, 0);
		}

		public Set<String> fields() {
			return str("fields") == null ? new HashSet<>() : new HashSet<>(Arrays.asList(str("fields").split("\\s*,\\s*")));
		}

		/** A comma list of ids or screen names. */
		public List<Integer> ids(String k) throws VkError {
			List<Integer> r = new ArrayList<>();
			for (String s : str(k) == null ? new String[0] : str(k).split(","))
				if (!s.trim().isEmpty())
					r.add(resolve(s.trim()));
			return r;
		}
	}

	public final Map<String, Method> methods = new HashMap<>();
	public final int self;
	public final JsonObject seed; // the seed data, for methods that read their own part
	public final Map<Integer, JsonObject> users = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, Chat> chats = new LinkedHashMap<>();
	public final Set<String> friends = new HashSet<>();
	public final List<Req> requests = new ArrayList<>();
	public final Map<String, JsonObject> media = new HashMap<>();
	public final List<Msg> messages = new ArrayList<>();
	public final List<Post> posts = new ArrayList<>();
	/** likes of items other than posts, by "type_owner_item" */
	public final Map<String, Set<Integer>> likes = new HashMap<>();
	public final Map<Integer, Integer> pinned, notifications;
	public final Map<String, Integer> tokens = new HashMap<>();
	public final Map<String, JsonObject> devices = new HashMap<>();
	/** upload id → {user, type}; file bytes by upload id, then by doc key */
	public final Map<String, JsonObject> uploads = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> lpKeys = new HashMap<>();
	final Map<Integer, String> lastLpKey = new HashMap<>();
	public volatile int historyLoads; // execute.messages_getHistory calls so far
	/** VK's limit of a user's calls a second (3 there), -1 for no limit; a call over it fails with error 6. */
	public volatile int perSecond = -1;
	private final Map<Integer, List<Long>> calls = new HashMap<>();
	private final Set<String> polling = new HashSet<>();
	private final Map<Integer, List<JsonArray>> events = new HashMap<>();
	private static final int TS0 = 1000;
	int lastMessageId;
	final long now0 = now();

	VkState(File data) throws Exception {
		JsonObject d;
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
			d = new JsonParser().parse(r).getAsJsonObject();
		}
		Gson g = new Gson();
		self = d.get("self").getAsInt();
		seed = d;
		for (JsonElement e : d.getAsJsonArray("users"))
			users.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
		for (Group x : g.fromJson(d.get("groups"), Group[].class))
			groups.put(x.id, x);
		for (Chat x : g.fromJson(d.get("chats"), Chat[].class))
			chats.put(x.id, x);
		for (int[] f : g.fromJson(d.get("friends"), int[][].class))
			friends.add(pair(f[0], f[1]));
		requests.addAll(Arrays.asList(g.fromJson(d.get("requests"), Req[].class)));
		for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("media").entrySet())
			addMedia(e.getKey(), e.getValue().getAsJsonObject());
		Msg[] ms = g.fromJson(d.get("messages"), Msg[].class);
		for (Msg m : ms) {
			m.id = ++lastMessageId;
			m.date = now0 - (ms.length - m.id + 1) * 600L;
			messages.add(m);
		}
		Post[] ps = g.fromJson(d.get("posts"), Post[].class);
		for (int i = 0; i < ps.length; i++)
			addPost(ps[i]).date = now0 - (ps.length - i) * 3600L;
		pinned = g.fromJson(d.get("pinned"), new TypeToken<HashMap<Integer, Integer>>() {}.getType());
		notifications = g.fromJson(d.get("notifications"), new TypeToken<HashMap<Integer, Integer>>() {}.getType());
		VkMethods.register(this);
	}

	public synchronized String issueToken(int userId) {
		String t = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, userId);
		return t;
	}

	/** {"response": ...} or VK's {"error": {error_code, error_msg, request_params}}. */
	synchronized JsonObject call(String name, Map<String, String> p) {
		try {
			Integer me = tokens.get(p.get("access_token"));
			if (me == null)
				throw new VkError(5, "User authorization failed: invalid access_token (4).");
			if (!methods.containsKey(name))
				throw new VkError(3, "Unknown method passed");
			List<Long> last = calls.computeIfAbsent(me, k -> new ArrayList<>());
			last.removeIf(t -> t < millis() - 1000);
			if (perSecond >= 0 && last.size() >= perSecond)
				throw new VkError(6, "Too many requests per second");
			last.add(millis());
			JsonObject out = obj("response", methods.get(name).call(new Call(me, p)));
			notifyAll();
			return out;
		} catch (VkError e) {
			JsonArray rp = arr(obj("key", "method", "value", name), obj("key", "oauth", "value", "1"));
			for (Map.Entry<String, String> en : p.entrySet())
				if (!en.getKey().equals("access_token") && !en.getKey().isEmpty())
					rp.add(obj("key", en.getKey(), "value", en.getValue()));
			return obj("error", obj("error_code", e.code, "error_msg", e.getMessage(), "request_params", rp));
		}
	}

	// --- long poll ---
	public synchronized JsonObject lpServer(int user) {
		String key = UUID.randomUUID().toString().replace("-", "");
		lpKeys.put(key, user);
		lastLpKey.put(user, key);
		return obj("key", key, "server", StubServer.LONG_POLL_SERVER, "ts", ts(user), "pts", ts(user));
	}

	/** Whether the newest long-poll key given to the user is waiting for events (tests wait for it before acting). */
	public synchronized boolean listening(int user) {
		return polling.contains(lastLpKey.get(user));
	}

	int ts(int user) {
		return TS0 + queue(user).size();
	}

	private List<JsonArray> queue(int user) {
		return events.computeIfAbsent(user, k -> new ArrayList<>());
	}

	/** Queues a v3-style update ([4, id, flags, peer, ts, text, extra], [6, peer, id]...). */
	public synchronized void event(int user, Object... items) {
		queue(user).add(arr(items));
		notifyAll();
	}

	/** The long-poll server lost the user's events (as on its restart): polls with a later ts get "failed": 1 and the new ts. */
	public synchronized void loseHistory(int user) {
		events.remove(user);
		notifyAll();
	}

	/** Holds until an event comes or wait seconds pass (at most 20: the app's read timeout is 25 s). */
	synchronized JsonObject poll(String key, String tsStr, String waitStr) throws InterruptedException {
		Integer user = key == null ? null : lpKeys.get(key);
		if (user == null)
			return obj("failed", 2);
		int ts = tsStr != null && tsStr.matches("\\d+") ? Integer.parseInt(tsStr) : -1;
		if (ts < TS0 || ts > ts(user))
			return obj("failed", 1, "ts", ts(user));
		long end = millis() + 1000L * Math.min(20, waitStr != null && waitStr.matches("\\d+") ? Integer.parseInt(waitStr) : 0);
		polling.add(key);
		while (ts(user) == ts && millis() < end)
			wait(Math.max(1, end - millis()));
		polling.remove(key);
		if (ts > ts(user))
			return obj("failed", 1, "ts", ts(user));
		return obj("ts", ts(user), "updates", new ArrayList<>(queue(user).subList(ts - TS0, ts(user) - TS0)));
	}

	// --- uploads: *.get*UploadServer name https://api.vk.com/upload/<type>?user=<id> ---
	public JsonObject uploadServer(int me, String type) {
		return obj("upload_url", "https://api.vk.com/upload/" + type + "?user=" + me, "album_id", -3, "user_id", me);
	}

	synchronized JsonObject upload(String type, Map<String, String> p, byte[] file) {
		if (file.length == 0 || p.get("user") == null)
			return obj("error", "ERR_UPLOAD_FILE_NOT_UPLOADED: file not uploaded");
		String id = UUID.randomUUID().toString().replace("-", "");
		uploads.put(id, obj("user", Integer.parseInt(p.get("user")), "type", type));
		files.put(id, file);
		return type.equals("photo") ? obj("server", 1, "photo", "[{\"photo\":\"" + id + "\"}]", "hash", id) : obj("file", id);
	}

	/** Turns an upload into a media item of its user ("photo100_1", "doc100_1") and returns its key. */
	public String saveUpload(int me, String id, String title) throws VkError {
		JsonObject u = id == null ? null : uploads.get(id);
		if (u == null || u.get("user").getAsInt() != me)
			throw bad("file is invalid");
		uploads.remove(id);
		String type = u.get("type").getAsString(), key = newKey(type.equals("photo") ? "photo" : "doc", me);
		byte[] data = files.remove(id);
		JsonObject def = obj("title", title == null ? "file" : title, "size", data.length,
				"ext", title != null && title.contains(".") ? title.replaceAll(".*\\.", "") : type.equals("audio_message") ? "ogg" : "");
		if (type.equals("audio_message")) {
			List<Integer> wave = new ArrayList<>();
			for (int i = 0; i < 64; i++)
				wave.add((data[(int) ((long) i * data.length / 64)] & 0xff) >> 3);
			String url = "https://api.vk.com/docs/" + key;
			def.add("preview", obj("audio_msg", obj("duration", Math.max(1, data.length / 1600), "waveform", wave, "link_ogg", url, "link_mp3", url)));
			def.addProperty("type", 5);
		}
		if (!type.equals("photo"))
			files.put(key, data);
		addMedia(key, def);
		return key;
	}

	String newKey(String kind, int owner) {
		int n = 1;
		while (media.containsKey(kind + owner + "_" + n))
			n++;
		return kind + owner + "_" + n;
	}

	// --- users, groups, chats ---
	int resolve(String s) throws VkError {
		if (s.matches("-?\\d+|(id|club|public)\\d+"))
			return (s.matches("club.*|public.*") ? -1 : 1) * Integer.parseInt(s.replaceAll("[a-z]", ""));
		for (JsonObject u : users.values())
			if (u.has("screen_name") && s.equals(u.get("screen_name").getAsString()))
				return u.get("id").getAsInt();
		for (Group g : groups.values())
			if (s.equals(g.screen_name))
				return -g.id;
		throw new VkError(113, "Invalid user id");
	}

	public JsonObject user(int id) throws VkError {
		if (!users.containsKey(id))
			throw new VkError(113, "Invalid user id");
		return users.get(id);
	}

	/** A user object with the asked fields; nameCase "gen" takes first_name_gen/last_name_gen. */
	public JsonObject userJson(int me, int id, Set<String> fields, String nameCase) throws VkError {
		JsonObject u = user(id);
		String c = nameCase == null || nameCase.equals("nom") ? "" : "_" + nameCase;
		// Every user comes out with is_closed false and can_access_closed true, whereas VK reports
		// each profile's own privacy setting.
		JsonObject o = obj("id", id, "first_name", u.has("first_name" + c) ? u.get("first_name" + c) : u.get("first_name"),
				"last_name", u.has("last_name" + c) ? u.get("last_name" + c) : u.get("last_name"), "is_closed", false, "can_access_closed", true);
		boolean online = u.has("online") && u.get("online").getAsInt() == 1, mobile = online && u.has("online_mobile");
		for (String f : fields)
			if (f.startsWith("photo_"))
				o.addProperty(f, IMG + "u" + id + "_" + (f.matches("photo_\\d+") ? f.substring(6) : "400") + ".png");
			else if (f.equals("online"))
				o.addProperty(f, online ? 1 : 0);
			else if (f.equals("last_seen"))
				o.add(f, obj("time", online ? now() : now0 - 3600 * (id % 24 + 1), "platform", mobile ? 4 : 7));
			else if (f.equals("crop_photo")) {
				JsonObject rect = obj("x", 0, "y", 0, "x2", 100, "y2", 100);
				o.add(f, obj("photo", photo(id, 0, null), "crop", rect, "rect", rect));
			} else if (f.equals("counters")) {
				int followers = 0;
				for (Req r : requests)
					followers += r.to == id ? 1 : 0;
				o.add(f, obj("friends", friendsOf(id).size(), "followers", followers));
			} else if (u.has(f) && !f.matches("(first|last)_name.*|online_mobile"))
				o.add(f, u.get(f));
		if (fields.contains("online") && mobile)
			o.addProperty("online_mobile", 1);
		return o;
	}

	public JsonObject groupJson(int me, int id, Set<String> fields) throws VkError {
		Group g = groups.get(id);
		if (g == null)
			throw bad("group_ids is undefined");
		// is_closed is always 0, so every group looks open, whereas VK gives 1 or 2 for closed and
		// private groups.
		return obj("id", id, "name", g.name, "screen_name", g.screen_name, "is_closed", 0, "type", g.type,
				"is_admin", g.admins.contains(me) ? 1 : 0, "is_member", g.members.contains(me) ? 1 : 0,
				"photo_50", IMG + "g" + id + "_50.png", "photo_100", IMG + "g" + id + "_100.png", "photo_200", IMG + "g" + id + "_200.png",
				"members_count", fields.contains("members_count") ? g.members.size() : null,
				"description", fields.contains("description") ? g.description : null);
	}

	/** The users and groups (negative ids) named by ids, for "profiles"/"groups". */
	public void owners(int me, Set<Integer> ids, Set<String> fields, String nameCase, JsonArray profiles, JsonArray gs) throws VkError {
		for (int id : ids)
			if (id > 0 && users.containsKey(id))
				profiles.add(userJson(me, id, fields, nameCase));
			else if (id < 0 && groups.containsKey(-id) && gs != null)
				gs.add(groupJson(me, -id, fields));
	}

	public Chat chat(int me, int chatId) throws VkError {
		Chat c = chats.get(chatId);
		if (c == null || !c.sees(me))
			throw new VkError(917, "You don't have access to this chat");
		return c;
	}

	public JsonObject chatPhotos(int chatId, JsonObject o) {
		for (String s : new String[]{"50", "100", "200"})
			o.addProperty("photo_" + s, IMG + "chat" + chatId + "_" + s + ".png");
		return o;
	}

	// --- friends ---
	static String pair(int a, int b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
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

	public Req request(int from, int to) {
		for (Req r : requests)
			if (r.from == from && r.to == to)
				return r;
		return null;
	}

	public int pendingRequests(int me) {
		int n = 0;
		for (Req r : requests)
			n += r.to == me && !r.follower ? 1 : 0;
		return n;
	}

	// --- messages ---
	public boolean visible(Msg m, int me) {
		return !m.deleted.contains(me) && (m.to >= CHAT ? chats.get(m.to - CHAT).sees(me) : m.from == me || m.to == me);
	}

	/** The peer a message belongs to, as seen by me. */
	public int peer(Msg m, int me) {
		return m.to >= CHAT || m.from == me ? m.to : m.from;
	}

	/** Newest first. */
	public List<Msg> conversation(int me, int peer) {
		List<Msg> r = new ArrayList<>();
		for (Msg m : messages)
			if (visible(m, me) && peer(m, me) == peer)
				r.add(0, m);
		return r;
	}

	public Msg message(int me, int id) {
		for (Msg m : messages)
			if (m.id == id && visible(m, me))
				return m;
		return null;
	}

	public boolean unread(Msg m, int me) {
		return m.from != me && !m.read;
	}

	/** Conversations with unread incoming messages. */
	public int unreadDialogs(int me) {
		Set<Integer> peers = new HashSet<>();
		for (Msg m : messages)
			if (visible(m, me) && unread(m, me))
				peers.add(peer(m, me));
		return peers.size();
	}

	/** The API 5.92 message object (plus read_state). */
	public JsonObject messageJson(Msg m, int me) {
		List<JsonObject> fwd = new ArrayList<>();
		for (int id : m.fwd)
			if (message(me, id) != null) {
				JsonObject f = messageJson(message(me, id), me);
				f.remove("peer_id");
				f.remove("out");
				fwd.add(f);
			}
		// conversation_message_id reuses the global message id and random_id is always 0, while VK
		// numbers messages per conversation and returns the random_id the sender passed.
		return obj("id", m.id, "date", m.date, "peer_id", peer(m, me), "from_id", m.from, "out", m.from == me ? 1 : 0,
				"read_state", m.read ? 1 : 0, "text", m.text, "conversation_message_id", m.id, "important", m.important, "random_id", 0,
				"is_hidden", false, "attachments", attachments(m.attachments), "fwd_messages", fwd, "action", m.action, "update_time", m.update_time, "geo", m.geo);
	}

	/** Stores a message and raises the long-poll events of everyone who sees it. */
	public Msg addMessage(int from, int to, String text, List<String> att, JsonObject action) {
		Msg m = new Msg();
		m.id = ++lastMessageId;
		m.from = from;
		m.to = to;
		m.date = now();
		m.text = text == null ? "" : text;
		m.attachments = att;
		m.action = action;
		messages.add(m);
		for (int u : audience(m)) {
			JsonObject extra = obj("title", to >= CHAT ? chats.get(to - CHAT).title : " ... ", "from", to >= CHAT ? String.valueOf(from) : null,
					"source_act", action == null ? null : action.get("type"));
			for (int i = 0; i < att.size(); i++) {
				extra.addProperty("attach" + (i + 1) + "_type", att.get(i).replaceAll("-?\\d.*", ""));
				extra.addProperty("attach" + (i + 1), att.get(i).replaceAll("^\\D+", ""));
			}
			event(u, 4, m.id, 1 | (from == u ? 2 : 0), peer(m, u), m.date, m.text.replace("\"", "&quot;").replace("\n", "<br>"), extra);
			if (u != from)
				event(u, 80, unreadDialogs(u), 0);
		}
		return m;
	}

	/** Users who see a message: the chat's members, or both sides of a dialog. */
	public Set<Integer> audience(Msg m) {
		Set<Integer> r = new TreeSet<>(m.to >= CHAT ? chats.get(m.to - CHAT).users : Arrays.asList(m.from, m.to));
		r.removeIf(u -> u < 0);
		return r;
	}

	// --- media: photos get generated image urls, docs keep their definition ---
	void addMedia(String key, JsonObject def) {
		String type = key.replaceAll("-?\\d.*", "");
		int owner = Integer.parseInt(key.replaceAll("^\\D+|_.*", "")), id = Integer.parseInt(key.replaceAll(".*_", ""));
		JsonObject o = type.equals("photo") ? photo(owner, id, def.has("text") ? def.get("text").getAsString() : null) : def.deepCopy();
		if (!type.equals("photo")) {
			o.addProperty("id", id);
			o.addProperty("owner_id", owner);
			o.addProperty("date", now0);
			o.addProperty("url", !type.equals("doc") ? "https://api.vk.com/docs/" + key
					: "https://vk.com/" + key + "?hash=" + UUID.randomUUID().toString().replace("-", "").substring(0, 18) + "&api=1&no_preview=1");
			if (!o.has("type"))
				o.addProperty("type", 1);
		}
		media.put(key, obj("type", type, type, o));
	}

	JsonObject photo(int owner, int id, String text) {
		String base = IMG + (id == 0 ? "u" + owner : "photo" + owner + "_" + id) + "_";
		// Every photo is 604 by 604 and each listed size is square, whatever the uploaded bytes
		// were, unlike VK, which reports each image's real dimensions.
		JsonObject p = obj("id", id, "album_id", id == 0 ? -6 : -3, "owner_id", owner, "date", now0, "text", text == null ? "" : text,
				"width", 604, "height", 604);
		JsonArray sizes = new JsonArray();
		for (String[] s : new String[][]{{"s", "75"}, {"m", "130"}, {"x", "604"}, {"y", "807"}}) {
			sizes.add(obj("type", s[0], "url", base + s[1] + ".png", "width", Integer.valueOf(s[1]), "height", Integer.valueOf(s[1])));
			p.addProperty("photo_" + s[1], base + s[1] + ".png");
		}
		p.add("sizes", sizes);
		return p;
	}

	public JsonArray attachments(List<String> keys) {
		JsonArray r = new JsonArray();
		for (String k : keys)
			if (media.containsKey(k))
				r.add(media.get(k).deepCopy());
		return r;
	}

	/** "photo101_1_accesskey,doc102_1" → known media keys; an unknown one is an error, as on VK. */
	public List<String> attachmentKeys(String s) throws VkError {
		List<String> r = new ArrayList<>();
		for (String a : s == null ? new String[0] : s.split(",")) {
			String k = a.trim().replaceFirst("^([a-z_]+-?\\d+_\\d+).*", "$1");
			if (!k.isEmpty() && !media.containsKey(k))
				throw bad("attachment is invalid");
			if (!k.isEmpty())
				r.add(k);
		}
		return r;
	}

	// --- posts, likes ---
	public Post addPost(Post p) {
		for (Post o : posts)
			p.id = o.owner_id == p.owner_id ? Math.max(p.id, o.id) : p.id;
		p.id++;
		p.date = now();
		posts.add(p);
		return p;
	}

	public Post post(int owner, int id) {
		for (Post p : posts)
			if (p.owner_id == owner && p.id == id)
				return p;
		return null;
	}

	/** Who liked (or, with copies, reposted) an item: a post's own sets, else the likes map. */
	public Set<Integer> likers(String type, int owner, int item, boolean copies) {
		Post p = type.equals("post") ? post(owner, item) : null;
		return p != null ? (copies ? p.copies : p.likes) : likes.computeIfAbsent(type + owner + "_" + item + copies, k -> new LinkedHashSet<>());
	}

	/** The owner's wall is mine, or I administer the group. */
	public boolean canManage(int me, int owner) {
		return owner == me || owner < 0 && groups.containsKey(-owner) && groups.get(-owner).admins.contains(me);
	}

	public JsonObject postJson(Post p, int me) {
		// The comments count is always 0 and views is derived from likes (3 likes give 3 * 7 + 3 =
		// 24 views), not counted as VK counts them.
		return obj("id", p.id, "owner_id", p.owner_id, "from_id", p.from_id, "date", p.date, "text", p.text, "post_type", p.post_type,
				"attachments", attachments(p.attachments),
				"likes", obj("count", p.likes.size(), "user_likes", p.likes.contains(me) ? 1 : 0, "can_like", p.likes.contains(me) ? 0 : 1, "can_publish", 1),
				"reposts", obj("count", p.copies.size(), "user_reposted", p.copies.contains(me) ? 1 : 0),
				"copy_history", p.copy == null ? null : arr(postJson(p.copy, me)),
				"comments", obj("count", 0, "can_post", 1), "views", obj("count", p.likes.size() * 7 + 3),
				"can_delete", p.from_id == me || canManage(me, p.owner_id) ? 1 : 0, "can_edit", p.from_id == me ? 1 : 0);
	}

	/** Real time: under Robolectric, System.currentTimeMillis() in loaded classes gives the paused fake clock. */
	static long millis() {
		return java.time.Instant.now().toEpochMilli();
	}

	public long now() {
		return millis() / 1000;
	}
}
