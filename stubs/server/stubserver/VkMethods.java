// Stand-in for the VK servers used in tests: the API methods, each a small handler working on VkState.
// Start: StubServer.start() or StubServer's main. Add a method with s.methods.put(name, c -> ...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.VkState.Call;
import stubserver.VkState.VkError;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;
import static stubserver.VkState.CHAT;
import static stubserver.VkState.bad;

class VkMethods {
	private static final JsonPrimitive ONE = new JsonPrimitive(1);
	private static final Set<String> LIST_FIELDS = new HashSet<>(Arrays.asList("photo_50", "photo_100", "online", "sex", "screen_name"));

	static void register(VkState s) {
		Map<String, VkState.Method> m = s.methods;

		// --- users, account ---
		m.put("users.get", c -> {
			JsonArray r = new JsonArray();
			List<Integer> ids = new ArrayList<>(new LinkedHashSet<>(c.ids("user_ids")));
			for (int id : ids.isEmpty() ? Collections.singletonList(c.me) : ids)
				if (s.users.containsKey(id))
					r.add(s.userJson(c.me, id, c.fields(), c.str("name_case")));
			if (r.size() == 0)
				throw new VkError(113, "Invalid user id");
			return r;
		});
		m.put("users.getFollowers", c -> {
			int uid = c.num("user_id", c.me);
			List<Integer> ids = new ArrayList<>();
			s.user(uid);
			for (VkState.Req r : s.requests)
				if (r.to == uid)
					ids.add(0, r.from);
			return page(s, c, ids);
		});
		m.put("utils.resolveScreenName", c -> {
			try {
				int id = s.resolve(String.valueOf(c.str("screen_name")));
				return obj("type", id > 0 ? "user" : "group", "object_id", Math.abs(id));
			} catch (VkError e) {
				return new JsonArray();
			}
		});
		m.put("account.getCounters", c -> {
			Set<String> filter = new HashSet<>(Arrays.asList(String.valueOf(c.str("filter")).split("\\s*,\\s*")));
			int invites = 0;
			for (VkState.Group g : s.groups.values())
				invites += g.invited.contains(c.me) ? 1 : 0;
			int[] values = {s.unreadDialogs(c.me), s.pendingRequests(c.me), invites, s.notifications.getOrDefault(c.me, 0)};
			String[] names = {"messages", "friends", "groups", "notifications"};
			JsonObject o = new JsonObject();
			for (int i = 0; i < names.length; i++)
				if (values[i] > 0 && (c.str("filter") == null || filter.contains(names[i])))
					o.addProperty(names[i], values[i]);
			return o.size() == 0 ? new JsonArray() : o; // VK answers [] when every counter is 0
		});
		m.put("stats.trackVisitor", c -> ONE); // the VK SDK calls it after sign-in
		m.put("account.registerDevice", c -> {
			s.devices.put(String.valueOf(c.str("device_id")), obj("user", c.me, "token", c.str("token"), "settings", c.str("settings")));
			return ONE;
		});
		m.put("account.unregisterDevice", c -> {
			s.devices.remove(String.valueOf(c.str("device_id")));
			return ONE;
		});
		// --- groups ---
		m.put("groups.getById", c -> {
			JsonArray r = new JsonArray();
			List<Integer> ids = c.ids("group_ids");
			ids.addAll(c.ids("group_id"));
			for (int id : ids)
				r.add(s.groupJson(c.me, Math.abs(id), c.fields()));
			if (r.size() == 0)
				throw bad("group_ids is undefined");
			return r;
		});

		// --- friends ---
		m.put("execute.friends_get", c -> {
			int uid = c.num("user_id", c.me), out = 0;
			s.user(uid);
			List<Integer> ids = s.friendsOf(uid);
			Map<Integer, Integer> talk = new LinkedHashMap<>();
			for (int id : ids)
				talk.put(id, s.conversation(c.me, id).size());
			if ("hints".equals(c.str("order")))
				ids.sort((a, b) -> talk.get(b) - talk.get(a));
			else
				ids.sort(Comparator.comparing((Integer id) -> s.users.get(id).get("first_name").getAsString() + " " + s.users.get(id).get("last_name").getAsString()));
			for (VkState.Req r : s.requests)
				out += r.from == c.me ? 1 : 0;
			JsonObject o = page(s, c, ids);
			o.addProperty("requests_count", uid == c.me ? s.pendingRequests(c.me) : 0);
			o.addProperty("out_requests", uid == c.me ? out : 0);
			int target = c.num("target_uid", c.me);
			if (target != c.me)
				o.addProperty("mutual_count", s.mutual(c.me, target).size());
			return o;
		});
		m.put("friends.getRequests", c -> {
			boolean out = c.num("out", 0) == 1;
			List<VkState.Req> list = new ArrayList<>();
			for (VkState.Req r : s.requests)
				if (out ? r.from == c.me : r.to == c.me && (!r.follower || c.num("need_viewed", 0) == 1))
					list.add(r);
			JsonArray items = new JsonArray();
			for (VkState.Req r : slice(list, c.num("offset", 0), c.num("count", 100))) {
				int other = out ? r.to : r.from;
				List<Integer> mutual = s.mutual(c.me, other);
				items.add(c.num("extended", 0) == 1 ? obj("user_id", other, "message", r.message, "mutual", obj("count", mutual.size(), "users", mutual)) : new JsonPrimitive(other));
			}
			return obj("count", list.size(), "items", items);
		});
		m.put("friends.getMutual", c -> StubServer.json(s.mutual(c.num("source_uid", c.me), c.need("target_uid"))));
		m.put("friends.add", c -> {
			int uid = c.need("user_id");
			VkState.Req in = s.request(uid, c.me), r = new VkState.Req();
			if (uid == c.me)
				throw new VkError(174, "Cannot add user himself as friend");
			if (!s.users.containsKey(uid))
				throw new VkError(177, "Cannot add this user to friends as user not found");
			if (s.friends.contains(VkState.pair(c.me, uid)))
				return new JsonPrimitive(2);
			if (in != null && c.num("follow", 0) == 1) {
				in.follower = true;
				return ONE;
			}
			if (in != null) {
				s.requests.remove(in);
				s.friends.add(VkState.pair(c.me, uid));
				return new JsonPrimitive(2);
			}
			if (s.request(c.me, uid) != null)
				return new JsonPrimitive(4);
			r.from = c.me;
			r.to = uid;
			r.message = c.str("text");
			s.requests.add(r);
			return ONE;
		});
		m.put("friends.delete", c -> {
			int uid = c.need("user_id");
			VkState.Req out = s.request(c.me, uid), in = s.request(uid, c.me), r = new VkState.Req();
			if (s.friends.remove(VkState.pair(c.me, uid))) {
				r.from = uid; // an ex-friend stays a follower, as on VK
				r.to = c.me;
				r.follower = true;
				s.requests.add(r);
				return obj("success", 1, "friend_deleted", 1);
			} else if (out != null) {
				s.requests.remove(out);
				return obj("success", 1, "out_request_deleted", 1);
			} else if (in != null) {
				in.follower = true;
				return obj("success", 1, "in_request_deleted", 1);
			}
			throw bad("user_id is not a friend");
		});

		// --- likes, wall ---
		m.put("likes.add", c -> like(s, c, true));
		m.put("likes.delete", c -> like(s, c, false));
		m.put("execute.likes_getWIthPhotos", c -> {
			Set<Integer> ids = new LinkedHashSet<>(s.likers(String.valueOf(c.str("type")), c.need("owner_id"), c.need("item_id"), "copies".equals(c.str("filter"))));
			if (c.num("friends_only", 0) == 1)
				ids.retainAll(s.friendsOf(c.me));
			JsonArray r = new JsonArray();
			for (int id : ids)
				if (s.users.containsKey(id))
					r.add(s.userJson(c.me, id, new HashSet<>(Arrays.asList("photo_100", "online")), null));
			return r;
		});
		m.put("wall.get", c -> {
			int owner = c.str("domain") != null ? s.resolve(c.str("domain")) : c.num("owner_id", c.me);
			String filter = c.str("filter") == null ? "all" : c.str("filter");
			List<VkState.Post> list = new ArrayList<>();
			for (VkState.Post p : s.posts) {
				boolean suggest = p.post_type.equals("suggest");
				if (p.owner_id == owner && suggest == filter.equals("suggests") && (!suggest || p.from_id == c.me || s.canManage(c.me, owner))
						&& !(filter.equals("owner") && p.from_id != owner || filter.equals("others") && p.from_id == owner))
					list.add(0, p);
			}
			JsonArray items = new JsonArray();
			Set<Integer> owners = new LinkedHashSet<>();
			for (VkState.Post p : slice(list, c.num("offset", 0), Math.min(100, c.num("count", 20)))) {
				items.add(s.postJson(p, c.me));
				owners.addAll(Arrays.asList(p.from_id, p.owner_id));
			}
			JsonObject o = obj("count", list.size(), "items", items);
			if (c.num("extended", 0) == 1)
				extended(s, c, o, owners);
			return o;
		});
		m.put("wall.delete", c -> {
			VkState.Post p = s.post(c.num("owner_id", c.me), c.need("post_id"));
			if (p == null)
				throw bad("post_id is invalid");
			if (p.from_id != c.me && !s.canManage(c.me, p.owner_id))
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
			JsonObject doc = s.media.get(s.saveUpload(c.me, c.str("file"), c.str("title"))).getAsJsonObject("doc");
			if (!doc.has("preview"))
				return arr(doc); // the app's UploadAttaches reads docs.save as an array of docs
			JsonObject am = doc.getAsJsonObject("preview").getAsJsonObject("audio_msg").deepCopy();
			am.add("id", doc.get("id"));
			am.add("owner_id", doc.get("owner_id"));
			return obj("type", "audio_message", "audio_message", am);
		});
		// --- messages ---
		m.put("messages.getLongPollServer", c -> s.lpServer(c.me));
		m.put("messages.send", c -> {
			int peer = peer(c);
			checkWrite(s, c.me, peer);
			List<String> att = s.attachmentKeys(c.str("attachment"));
			List<Integer> fwd = c.ids("forward_messages");
			fwd.removeIf(id -> s.message(c.me, id) == null);
			if (c.str("message") == null && att.isEmpty() && fwd.isEmpty() && c.str("lat") == null)
				throw bad("message is empty or invalid");
			// random_id is not read, so sending the same call twice adds two messages. VK uses
			// random_id to drop a repeated send.
			VkState.Msg msg = s.addMessage(c.me, peer, c.str("message"), att, null);
			msg.fwd = fwd;
			if (c.str("lat") != null && c.str("long") != null)
				msg.geo = obj("type", "point", "coordinates", obj("latitude", Double.valueOf(c.str("lat")), "longitude", Double.valueOf(c.str("long"))));
			return new JsonPrimitive(msg.id);
		});
		m.put("messages.markAsRead", c -> {
			int peer = peer(c), start = c.num("start_message_id", Integer.MAX_VALUE), last = 0;
			for (VkState.Msg msg : s.conversation(c.me, peer))
				if (msg.id <= start && s.unread(msg, c.me)) {
					msg.read = true;
					last = Math.max(last, msg.id);
				}
			if (last > 0) {
				VkState.Msg msg = s.message(c.me, last);
				for (int u : s.audience(msg))
					s.event(u, u == c.me ? 6 : 7, s.peer(msg, u), last); // 6: I read incoming, 7: my outgoing were read
				s.event(c.me, 80, s.unreadDialogs(c.me), 0);
			}
			return ONE;
		});
		m.put("messages.delete", c -> {
			JsonObject r = new JsonObject();
			for (int id : c.ids("message_ids")) {
				VkState.Msg msg = s.message(c.me, id);
				if (msg == null)
					throw new VkError(924, "Can't delete this message for everybody");
				for (int u : c.num("delete_for_all", 0) == 1 && msg.from == c.me ? s.audience(msg) : Collections.singleton(c.me)) {
					msg.deleted.add(u);
					s.event(u, 2, id, 128, s.peer(msg, u));
				}
				r.addProperty(String.valueOf(id), 1);
			}
			return r;
		});
		m.put("messages.getById", c -> {
			JsonArray items = new JsonArray();
			for (int id : c.ids("message_ids"))
				if (s.message(c.me, id) != null)
					items.add(s.messageJson(s.message(c.me, id), c.me));
			return obj("count", items.size(), "items", items);
		});
		m.put("messages.pin", c -> {
			int peer = peer(c);
			VkState.Msg msg = s.message(c.me, c.need("message_id"));
			if (msg == null || s.peer(msg, c.me) != peer)
				throw bad("message_id is invalid");
			s.pinned.put(peer, msg.id);
			return s.messageJson(msg, c.me);
		});
		m.put("messages.unpin", c -> {
			s.pinned.remove(peer(c));
			return ONE;
		});
		m.put("messages.getChat", c -> {
			JsonArray r = new JsonArray();
			List<Integer> ids = c.ids("chat_ids");
			if (c.str("chat_id") != null)
				ids.add(0, c.num("chat_id", 0));
			for (int id : ids) {
				VkState.Chat ch = s.chat(c.me, id);
				JsonArray us = new JsonArray();
				for (int u : ch.users)
					us.add(c.str("fields") == null ? new JsonPrimitive(u) : s.userJson(c.me, u, c.fields(), c.str("name_case")));
				String state = ch.state(c.me);
				r.add(s.chatPhotos(id, obj("id", id, "type", "chat", "title", ch.title, "admin_id", ch.admin_id, "users", us,
						"members_count", us.size(), state, state.equals("in") ? null : 1)));
			}
			if (r.size() == 0)
				throw bad("chat_id is undefined");
			return c.str("chat_id") != null && r.size() == 1 ? r.get(0) : r;
		});
		m.put("messages.getConversations", c -> {
			// start_message_id is not read here. Paging goes only by offset and count, whereas VK
			// can also start the list at a given message.
			String filter = c.str("filter") == null ? "all" : c.str("filter");
			Map<Integer, List<VkState.Msg>> convs = new LinkedHashMap<>();
			for (int i = s.messages.size() - 1; i >= 0; i--)
				if (s.visible(s.messages.get(i), c.me))
					convs.computeIfAbsent(s.peer(s.messages.get(i), c.me), k -> new ArrayList<>()).add(s.messages.get(i));
			List<JsonObject> items = new ArrayList<>();
			int unreadConvs = 0;
			for (Map.Entry<Integer, List<VkState.Msg>> e : convs.entrySet()) {
				JsonObject item = conversation(s, c.me, e.getKey(), e.getValue()), cv = item.getAsJsonObject("conversation");
				boolean important = false;
				for (VkState.Msg msg : e.getValue())
					important |= msg.important;
				unreadConvs += cv.has("unread_count") ? 1 : 0;
				if (!(filter.equals("unread") && !cv.has("unread_count") || filter.equals("important") && !important
						|| filter.equals("unanswered") && !cv.get("unanswered").getAsBoolean()))
					items.add(item);
			}
			JsonArray arr = new JsonArray();
			Set<Integer> owners = new LinkedHashSet<>();
			for (JsonObject item : slice(items, c.num("offset", 0), c.num("count", 20))) {
				arr.add(item);
				owners.add(item.getAsJsonObject("last_message").get("peer_id").getAsInt());
				owners.add(item.getAsJsonObject("last_message").get("from_id").getAsInt());
			}
			JsonObject o = obj("count", items.size(), "items", arr, "unread_count", unreadConvs > 0 ? unreadConvs : null);
			if (c.num("extended", 0) == 1)
				extended(s, c, o, owners);
			return o;
		});
		// A server-side script of the VK app: history page + users (and in genitive case) + groups + chat state.
		m.put("execute.messages_getHistory", c -> {
			int peer = peer(c), start = c.num("start_message_id", 0);
			s.lastLpKey.remove(c.me); // the chat restarts its long poll after each load
			s.historyLoads++;
			List<VkState.Msg> conv = s.conversation(c.me, peer);
			VkState.Chat chat = peer >= CHAT ? s.chat(c.me, peer - CHAT) : null;
			if (peer > 0 && peer < CHAT)
				s.user(peer);
			int at = 0; // the start message's place; a negative offset reaches newer messages, as on VK
			while (start > 0 && at < conv.size() && conv.get(at).id > start)
				at++;
			JsonArray items = new JsonArray();
			Set<Integer> owners = new LinkedHashSet<>(Arrays.asList(c.me, peer));
			for (VkState.Msg msg : slice(conv, at + c.num("offset", 0), Math.min(200, c.num("count", 20)))) {
				items.add(s.messageJson(msg, c.me));
				owners.add(msg.from);
				if (msg.action != null && msg.action.has("member_id"))
					owners.add(msg.action.get("member_id").getAsInt());
			}
			JsonArray users = new JsonArray(), usersGen = new JsonArray(), groups = new JsonArray();
			Set<String> f = new HashSet<>(LIST_FIELDS);
			f.add("last_seen");
			s.owners(c.me, owners, f, null, users, groups);
			s.owners(c.me, owners, f, "gen", usersGen, null);
			Integer pin = s.pinned.get(peer);
			return obj("history", obj("count", conv.size(), "items", items), "users", users, "usersGen", usersGen, "groups", groups,
					"can_write", chat == null || chat.state(c.me).equals("in") ? 1 : 0,
					"pinned_message", pin != null && s.message(c.me, pin) != null ? s.messageJson(s.message(c.me, pin), c.me) : null,
					"chat_state", chat == null ? null : chat.state(c.me));
		});
		FriendsMethods.register(s);
		FeedMethods.register(s);
		MessengerMethods.register(s);
		DeezerMethods.register(s);
		MediaMethods.register(s);
		DialogsMethods.register(s);
	}

	/** The peer a messages.* call names: peer_id, chat_id, user_id or domain. */
	static int peer(Call c) throws VkError {
		if (c.str("peer_id") != null || c.str("chat_id") != null)
			return c.str("peer_id") != null ? c.num("peer_id", 0) : CHAT + c.num("chat_id", 0);
		if (c.str("user_id") != null || c.str("domain") != null)
			return c.str("user_id") != null ? c.num("user_id", 0) : c.ids("domain").get(0);
		throw bad("peer_id is undefined");
	}

	static void checkWrite(VkState s, int me, int peer) throws VkError {
		if (peer >= CHAT ? !s.chat(me, peer - CHAT).state(me).equals("in") : peer > 0 ? !s.users.containsKey(peer) : !s.groups.containsKey(-peer))
			throw new VkError(7, "Permission to perform this action is denied");
	}

	/** Adds "profiles" and "groups" for the owner ids of an extended answer. */
	static void extended(VkState s, Call c, JsonObject o, Set<Integer> owners) throws VkError {
		JsonArray profiles = new JsonArray(), groups = new JsonArray();
		Set<String> f = new HashSet<>(LIST_FIELDS);
		f.addAll(c.fields());
		s.owners(c.me, owners, f, null, profiles, groups);
		o.add("profiles", profiles);
		o.add("groups", groups);
	}

	/** One item of messages.getConversations (API 5.92). */
	static JsonObject conversation(VkState s, int me, int peer, List<VkState.Msg> msgs) throws VkError {
		int inRead = 0, outRead = 0, unread = 0;
		for (VkState.Msg m : msgs) {
			unread += s.unread(m, me) ? 1 : 0;
			inRead = m.from != me && m.read ? Math.max(inRead, m.id) : inRead;
			outRead = m.from == me && m.read ? Math.max(outRead, m.id) : outRead;
		}
		JsonObject settings = null;
		if (peer >= CHAT) {
			VkState.Chat ch = s.chat(me, peer - CHAT);
			Integer pin = s.pinned.get(peer);
			settings = obj("title", ch.title, "members_count", ch.users.size(), "state", ch.state(me),
					"owner_id", ch.admin_id, "active_ids", ch.users, "photo", s.chatPhotos(peer - CHAT, new JsonObject()),
					"pinned_message", pin != null && s.message(me, pin) != null ? s.messageJson(s.message(me, pin), me) : null);
		}
		// can_write carries only allowed, with no reason code when it is false, unlike VK, which
		// adds reason for a conversation the user cannot write to.
		JsonObject cv = obj("peer", obj("id", peer, "type", peer >= CHAT ? "chat" : peer > 0 ? "user" : "group", "local_id", peer >= CHAT ? peer - CHAT : Math.abs(peer)),
				"in_read", inRead, "out_read", outRead, "unread_count", unread > 0 ? unread : null, "important", false,
				"unanswered", msgs.get(0).from != me,
				"can_write", obj("allowed", settings == null || settings.get("state").getAsString().equals("in")), "chat_settings", settings);
		return obj("conversation", cv, "last_message", s.messageJson(msgs.get(0), me));
	}

	static JsonElement like(VkState s, Call c, boolean add) throws VkError {
		String type = c.str("type") == null ? "post" : c.str("type");
		int owner = c.num("owner_id", c.me), item = c.need("item_id");
		// Only post items are checked for existence. A like of a photo, comment or other type on
		// any owner and item id succeeds and starts a new liker set, where VK answers with an
		// error for a missing object.
		if (type.equals("post") && s.post(owner, item) == null)
			throw bad("object not found");
		Set<Integer> set = s.likers(type, owner, item, false);
		if (add && set.add(c.me) && type.equals("post") && owner > 0 && owner != c.me)
			s.notifications.merge(owner, 1, Integer::sum);
		if (!add)
			set.remove(c.me);
		return obj("likes", set.size());
	}

	/** {count, items}: user objects when fields are asked, else ids. */
	static JsonObject page(VkState s, Call c, List<Integer> ids) throws VkError {
		JsonArray items = new JsonArray();
		for (int id : slice(ids, c.num("offset", 0), c.num("count", 5000)))
			items.add(c.fields().isEmpty() ? new JsonPrimitive(id) : s.userJson(c.me, id, c.fields(), c.str("name_case")));
		return obj("count", ids.size(), "items", items);
	}

	static <T> List<T> slice(List<T> l, int offset, int count) {
		int from = Math.max(0, Math.min(offset, l.size()));
		return l.subList(from, Math.max(from, Math.min(l.size(), from + Math.max(0, count))));
	}
}
