// Stand-in VK methods of the feed, posts, comments, links and the media sections, on VkState.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.VkState.VkError;

import static stubserver.StubServer.obj;
import static stubserver.VkMethods.extended;
import static stubserver.VkMethods.slice;
import static stubserver.VkState.CHAT;
import static stubserver.VkState.bad;

class FeedMethods {
	/** A comment on a post ("wall"), photo ("photos") or video ("video"). */
	static class Comment {
		int id, owner, item, from, replyTo;
		String section, text;
		long date;
	}

	static void register(VkState s) {
		List<Comment> comments = new ArrayList<>();
		Set<String> fave = new LinkedHashSet<>();
		if (s.seed.has("fave"))
			s.seed.get("fave").getAsJsonArray().forEach(e -> fave.add(e.getAsString()));

		s.methods.put("newsfeed.get", c -> {
			Set<Integer> sources = new HashSet<>(s.friendsOf(c.me));
			sources.add(c.me);
			for (VkState.Group g : s.groups.values())
				if (g.members.contains(c.me))
					sources.add(-g.id);
			List<VkState.Post> list = new ArrayList<>();
			for (VkState.Post p : s.posts)
				if (sources.contains(p.owner_id) && p.post_type.equals("post"))
					list.add(p);
			list.sort((a, b) -> Long.compare(b.date, a.date));
			// The filters parameter is ignored and only posts come back, whereas VK's newsfeed.get
			// can also return other item types, chosen by filters.
			int from = c.num("start_from", 0), count = c.num("count", 50);
			JsonObject o = posts(s, c, comments, slice(list, from, count), true);
			if (from + count < list.size())
				o.addProperty("next_from", String.valueOf(from + count));
			return o;
		});
		s.methods.put("wall.getById", c -> {
			List<VkState.Post> list = new ArrayList<>();
			for (String id : String.valueOf(c.str("posts")).split(","))
				if (id.matches("-?\\d+_\\d+") && post(s, id) != null)
					list.add(post(s, id));
			JsonObject o = posts(s, c, comments, list, false);
			return c.num("extended", 0) == 1 ? o : o.get("items");
		});
		s.methods.put("wall.post", c -> {
			int owner = c.num("owner_id", c.me);
			VkState.Post p = c.str("post_id") == null ? null : s.post(owner, c.need("post_id"));
			if (p != null) { // publishing a suggested post
				if (!p.post_type.equals("suggest") || !s.canManage(c.me, owner))
					throw new VkError(15, "Access denied");
				p.post_type = "post";
				p.date = s.now();
				p.text = c.str("message") == null ? p.text : c.str("message");
				return obj("post_id", p.id);
			}
			List<String> att = new ArrayList<>();
			for (String a : c.str("attachments") == null ? new String[0] : c.str("attachments").split(","))
				if (a.startsWith("http")) {
					String key = s.newKey("link", c.me);
					s.media.put(key, obj("type", "link", "link", obj("url", a, "title", a)));
					att.add(key);
				} else
					att.addAll(s.attachmentKeys(a));
			if (c.str("message") == null && att.isEmpty())
				throw bad("message is empty");
			p = new VkState.Post();
			p.owner_id = owner;
			p.from_id = c.me;
			p.text = c.str("message") == null ? "" : c.str("message");
			p.attachments = att;
			p.post_type = owner == c.me || s.canManage(c.me, owner) ? "post" : "suggest";
			return obj("post_id", s.addPost(p).id);
		});

		// comments of posts, photos and videos
		for (String[] sec : new String[][]{{"wall", "post_id"}, {"photos", "photo_id"}, {"video", "video_id"}}) {
			s.methods.put(sec[0] + ".getComments", c -> {
				int owner = c.num("owner_id", c.me), item = c.need(sec[1]);
				JsonArray items = new JsonArray();
				Set<Integer> authors = new LinkedHashSet<>();
				List<Comment> list = new ArrayList<>();
				for (Comment m : comments)
					if (m.section.equals(sec[0]) && m.owner == owner && m.item == item)
						list.add(m);
				for (Comment m : slice(list, c.num("offset", 0), c.num("count", 20))) {
					Set<Integer> likes = s.likers("comment", owner, m.id, false);
					items.add(obj("id", m.id, "from_id", m.from, "date", m.date, "text", m.text, "reply_to_comment", m.replyTo > 0 ? m.replyTo : null,
							"likes", obj("count", likes.size(), "user_likes", likes.contains(c.me) ? 1 : 0, "can_like", 1)));
					authors.add(m.from);
				}
				JsonObject o = obj("count", list.size(), "items", items);
				if (c.num("extended", 0) == 1)
					extended(s, c, o, authors);
				return o;
			});
			s.methods.put(sec[0] + ".createComment", c -> {
				Comment m = new Comment();
				m.section = sec[0];
				m.owner = c.num("owner_id", c.me);
				m.item = c.need(sec[1]);
				m.from = c.me;
				m.text = c.str("message");
				m.replyTo = c.num("reply_to_comment", 0);
				m.date = s.now();
				if (m.text == null)
					throw bad("message is empty");
				if (sec[0].equals("wall") && s.post(m.owner, m.item) == null)
					throw bad("post_id is invalid");
				for (Comment o : comments)
					m.id = Math.max(m.id, o.owner == m.owner ? o.id : 0);
				m.id++;
				comments.add(m);
				return obj("comment_id", m.id);
			});
			s.methods.put(sec[0] + ".deleteComment", c -> {
				int owner = c.num("owner_id", c.me), id = c.need("comment_id");
				for (Comment m : comments)
					if (m.section.equals(sec[0]) && m.owner == owner && m.id == id) {
						if (m.from != c.me && !s.canManage(c.me, owner))
							throw new VkError(15, "Access denied");
						comments.remove(m);
						return new JsonPrimitive(1);
					}
				throw bad("comment_id is invalid");
			});
		}

		s.methods.put("likes.getList", c -> {
			List<Integer> ids = new ArrayList<>(s.likers(String.valueOf(c.str("type")), c.num("owner_id", c.me), c.need("item_id"), "copies".equals(c.str("filter"))));
			JsonArray items = new JsonArray();
			for (int id : slice(ids, c.num("offset", 0), c.num("count", 100)))
				items.add(c.num("extended", 0) == 0 ? new JsonPrimitive(id)
						: id > 0 ? s.userJson(c.me, id, new HashSet<>(Arrays.asList("photo_100")), null) : s.groupJson(c.me, -id, new HashSet<>()));
			return obj("count", ids.size(), "items", items);
		});

		// media sections: the owner's photos, videos and documents, the user's communities
		for (String[] sec : new String[][]{{"photos.getAll", "photo"}, {"video.get", "video"}, {"docs.get", "doc"}}) {
			s.methods.put(sec[0], c -> {
				List<JsonObject> list = media(s, sec[1], c.num("owner_id", c.me), c.str("videos"));
				JsonArray items = new JsonArray();
				for (JsonObject o : slice(list, c.num("offset", 0), c.num("count", 100))) {
					if (sec[1].equals("video") && c.num("extended", 0) == 1) {
						Set<Integer> likes = s.likers("video", o.get("owner_id").getAsInt(), o.get("id").getAsInt(), false);
						o.add("likes", obj("count", likes.size(), "user_likes", likes.contains(c.me) ? 1 : 0));
					}
					items.add(o);
				}
				return obj("count", list.size(), "items", items);
			});
		}
		s.methods.put("photos.getById", c -> {
			JsonArray r = new JsonArray();
			for (String id : String.valueOf(c.str("photos")).split(","))
				if (s.media.containsKey("photo" + id)) {
					JsonObject p = media(s, "photo", 0, id).get(0);
					Set<Integer> likes = s.likers("photo", p.get("owner_id").getAsInt(), p.get("id").getAsInt(), false);
					p.add("likes", obj("count", likes.size(), "user_likes", likes.contains(c.me) ? 1 : 0, "can_like", 1));
					r.add(p);
				}
			return r;
		});
		s.methods.put("groups.get", c -> {
			int uid = c.num("user_id", c.me);
			JsonArray items = new JsonArray();
			// Every community the user belongs to is returned and the offset and count parameters
			// are ignored, whereas VK's groups.get pages its answer by them.
			for (VkState.Group g : s.groups.values())
				if (g.members.contains(uid))
					items.add(c.num("extended", 0) == 1 ? s.groupJson(c.me, g.id, c.fields()) : new JsonPrimitive(g.id));
			return obj("count", items.size(), "items", items);
		});

		// replies and likes to the user's posts, newest first
		s.methods.put("notifications.get", c -> {
			// Every matching notification is returned at once and count and start_from are
			// ignored, whereas VK's notifications.get pages its answer by them.
			Set<String> filters = new HashSet<>(Arrays.asList(String.valueOf(c.str("filters")).split(",")));
			List<JsonObject> list = new ArrayList<>();
			Set<Integer> owners = new LinkedHashSet<>();
			for (VkState.Post p : s.posts) {
				if (p.owner_id != c.me || !p.post_type.equals("post"))
					continue;
				if (filters.contains("wall") && p.from_id != c.me) {
					list.add(obj("type", "wall", "date", p.date, "feedback", s.postJson(p, c.me)));
					owners.add(p.from_id);
				}
				List<Integer> likers = new ArrayList<>(p.likes);
				likers.remove(Integer.valueOf(c.me));
				if (filters.contains("likes") && p.from_id == c.me && !likers.isEmpty()) {
					JsonArray from = new JsonArray();
					for (int id : likers)
						from.add(obj("from_id", id));
					list.add(obj("type", "like_post", "date", p.date, "parent", s.postJson(p, c.me), "feedback", obj("count", from.size(), "items", from)));
					owners.addAll(likers);
				}
			}
			for (Comment m : comments) {
				VkState.Post p = m.section.equals("wall") ? s.post(m.owner, m.item) : null;
				if (filters.contains("comments") && p != null && p.owner_id == c.me && m.from != c.me) {
					list.add(obj("type", "comment_post", "date", m.date, "parent", s.postJson(p, c.me),
							"feedback", obj("id", m.id, "from_id", m.from, "text", m.text)));
					owners.add(m.from);
				}
			}
			list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
			JsonArray items = new JsonArray();
			list.forEach(items::add);
			JsonObject o = obj("count", items.size(), "items", items);
			extended(s, c, o, owners);
			return o;
		});

		// bookmarked posts (seed "fave": ["owner_post", ...])
		s.methods.put("fave.getPosts", c -> {
			List<VkState.Post> list = new ArrayList<>();
			for (String id : fave)
				if (post(s, id) != null)
					list.add(post(s, id));
			Collections.reverse(list);
			return posts(s, c, comments, slice(list, c.num("offset", 0), c.num("count", 50)), false);
		});

		// a link shared to friends and chats as a message
		s.methods.put("execute.repost_users", c -> {
			List<String> att = s.attachmentKeys(c.str("attachment"));
			List<Integer> peers = new ArrayList<>(c.ids("user_ids"));
			for (String id : c.str("id_chats") == null ? new String[0] : c.str("id_chats").split(","))
				peers.add(CHAT + Integer.parseInt(id.trim()));
			for (int peer : peers) {
				VkMethods.checkWrite(s, c.me, peer);
				s.addMessage(c.me, peer, c.str("message"), att, null);
			}
			return new JsonPrimitive(1);
		});

		// joining a chat by the invite link that messages.getInviteLink gave its members
		s.methods.put("execute.joinChatByInviteLink", c -> {
			for (VkState.Chat ch : s.chats.values())
				try {
					String link = s.methods.get("messages.getInviteLink").call(s.new Call(ch.admin_id, Collections.singletonMap("chat_id", String.valueOf(ch.id))))
							.getAsJsonObject().get("link").getAsString();
					if (link.equals(c.str("link")) && !ch.kicked.contains(c.me)) {
						ch.left.remove(c.me);
						ch.users.add(c.me);
						return obj("id", ch.id, "title", ch.title, "members_count", ch.users.size(), "photo_100", VkState.IMG + "chat" + ch.id + "_100.png");
					}
				} catch (VkError e) {
					// the admin has left: the chat gives no link
				}
			throw new VkError(917, "You don't have access to this chat");
		});
	}

	static VkState.Post post(VkState s, String ownerItem) {
		String[] p = ownerItem.split("_");
		return s.post(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
	}

	/** Posts with their comment counts; newsfeed names the wall source_id and the id post_id. */
	static JsonObject posts(VkState s, VkState.Call c, List<Comment> comments, List<VkState.Post> list, boolean feed) throws VkError {
		JsonArray items = new JsonArray();
		Set<Integer> owners = new LinkedHashSet<>();
		for (VkState.Post p : list) {
			JsonObject o = s.postJson(p, c.me);
			int n = 0;
			for (Comment m : comments)
				n += m.section.equals("wall") && m.owner == p.owner_id && m.item == p.id ? 1 : 0;
			o.getAsJsonObject("comments").addProperty("count", n);
			if (feed) {
				o.add("source_id", o.remove("owner_id"));
				o.add("post_id", o.remove("id"));
				o.addProperty("type", "post");
			}
			items.add(o);
			owners.addAll(Arrays.asList(p.from_id, p.owner_id));
			if (p.copy != null)
				owners.add(p.copy.from_id);
		}
		JsonObject o = obj("count", list.size(), "items", items);
		extended(s, c, o, owners);
		return o;
	}

	/** The media of a type, of one owner or (ids "o_i,...") by id, newest first. */
	static List<JsonObject> media(VkState s, String type, int owner, String ids) {
		List<JsonObject> r = new ArrayList<>();
		for (String key : s.media.keySet()) {
			String id = key.substring(type.length());
			if (key.startsWith(type) && id.matches("-?\\d+_\\d+") && (ids != null ? Arrays.asList(ids.split(",")).contains(id) : id.startsWith(owner + "_")))
				r.add(s.media.get(key).getAsJsonObject(type).deepCopy());
		}
		r.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return r;
	}
}
