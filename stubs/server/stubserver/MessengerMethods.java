// Stand-in for the VK servers used in tests: the chat screen's methods (editing, marks, typing,
// chat membership, invite links, per-device silence), each working on VkState.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubserver.VkState.VkError;

import static stubserver.StubServer.obj;
import static stubserver.VkState.CHAT;

class MessengerMethods {
	static void register(VkState s) {
		Map<String, VkState.Method> m = s.methods;
		Map<Integer, String> links = new HashMap<>();
		Map<String, JsonObject> silence = new HashMap<>(); // "device:peer" → {peer_id, sound, disabled_until}
		JsonPrimitive one = new JsonPrimitive(1);

		m.put("messages.edit", c -> {
			VkState.Msg msg = s.message(c.me, c.need("message_id"));
			if (msg == null || msg.from != c.me || s.peer(msg, c.me) != VkMethods.peer(c))
				throw new VkError(909, "Can't edit this message, because it's too old");
			msg.text = c.str("message") == null ? "" : c.str("message");
			if (c.str("attachment") != null)
				msg.attachments = s.attachmentKeys(c.str("attachment"));
			msg.update_time = s.now();
			for (int u : s.audience(msg))
				s.event(u, 5, msg.id, 1 | (u == c.me ? 2 : 0), s.peer(msg, u), msg.date, msg.text, obj());
			return one;
		});
		m.put("messages.markAsImportant", c -> {
			JsonArray r = new JsonArray();
			for (int id : c.ids("message_ids"))
				if (s.message(c.me, id) != null) {
					s.message(c.me, id).important = c.num("important", 1) == 1;
					r.add(id);
				}
			return r;
		});
		m.put("messages.setActivity", c -> {
			// The type argument is never read, so every call sends the same typing event (62 to
			// each other chat member, 61 to a user peer). VK instead reads type to tell typing
			// from recording an audio message.
			int peer = VkMethods.peer(c);
			VkMethods.checkWrite(s, c.me, peer);
			if (peer >= CHAT) {
				for (int u : s.chat(c.me, peer - CHAT).users)
					if (u != c.me)
						s.event(u, 62, c.me, peer - CHAT);
			} else if (peer > 0)
				s.event(peer, 61, c.me, 1);
			return one;
		});
		m.put("messages.deleteDialog", c -> {
			int peer = VkMethods.peer(c);
			for (VkState.Msg msg : s.conversation(c.me, peer))
				msg.deleted.add(c.me);
			return one;
		});
		m.put("messages.getInviteLink", c -> {
			int peer = VkMethods.peer(c);
			VkState.Chat ch = peer >= CHAT ? s.chat(c.me, peer - CHAT) : null;
			if (ch == null || !ch.users.contains(c.me))
				throw new VkError(15, "Access denied: no access to call this method");
			if (c.num("reset", 0) == 1 || !links.containsKey(ch.id))
				links.put(ch.id, "https://vk.me/join/" + UUID.randomUUID().toString().replace("-", "").substring(0, 24));
			return obj("link", links.get(ch.id));
		});
		m.put("messages.removeChatUser", c -> {
			VkState.Chat ch = s.chat(c.me, c.need("chat_id"));
			int uid = c.need("user_id");
			if (!ch.users.contains(c.me) || uid != c.me && ch.admin_id != c.me)
				throw new VkError(15, "Access denied: can't remove this user");
			if (!ch.users.contains(uid))
				throw new VkError(935, "User not found in chat");
			s.addMessage(c.me, CHAT + ch.id, null, new java.util.ArrayList<>(), obj("type", "chat_kick_user", "member_id", uid));
			ch.users.remove(uid);
			(uid == c.me ? ch.left : ch.kicked).add(uid);
			return one;
		});
		m.put("messages.addChatUser", c -> {
			VkState.Chat ch = s.chat(c.me, c.need("chat_id"));
			int uid = c.need("user_id");
			s.user(uid);
			if (uid == c.me ? !ch.left.contains(c.me) : !ch.users.contains(c.me) || !s.friends.contains(VkState.pair(c.me, uid)))
				throw new VkError(15, "Access denied: can't add this user");
			ch.left.remove(uid);
			ch.kicked.remove(uid);
			ch.users.add(uid);
			s.addMessage(c.me, CHAT + ch.id, null, new java.util.ArrayList<>(), obj("type", "chat_invite_user", "member_id", uid));
			return one;
		});
		m.put("account.setSilenceMode", c -> {
			String device = c.str("device_id");
			int peer = VkMethods.peer(c), time = c.num("time", 0);
			if (time == 0)
				silence.remove(device + ":" + peer);
			else
				silence.put(device + ":" + peer, obj("peer_id", peer, "sound", c.num("sound", 0), "disabled_until", time < 0 ? -1 : s.now() + time));
			return one;
		});
		m.put("messages.getHistoryAttachments", c -> {
			JsonArray items = new JsonArray();
			for (VkState.Msg msg : s.conversation(c.me, VkMethods.peer(c)))
				for (com.google.gson.JsonElement a : s.attachments(msg.attachments))
					if (a.getAsJsonObject().get("type").getAsString().equals(c.str("media_type")) && items.size() < c.num("count", 30))
						items.add(obj("message_id", msg.id, "attachment", a));
			// next_from is always empty and start_from is never read, so a caller gets one page of
			// at most count items. VK pages these results with start_from and next_from.
			return obj("items", items, "next_from", "");
		});
		m.put("account.getPushSettings", c -> {
			JsonArray items = new JsonArray();
			for (Map.Entry<String, JsonObject> e : silence.entrySet())
				if (e.getKey().startsWith(c.str("device_id") + ":"))
					items.add(e.getValue());
			return obj("disabled", 0, "conversations", obj("count", items.size(), "items", items));
		});
	}
}
