// Stand-in for the VK servers used in tests: the dialog list's methods (search, deleting a
// conversation) and users going online/offline (long-poll events 8/9), each working on VkState.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.VkState.Call;
import stubserver.VkState.VkError;

import static stubserver.StubServer.obj;
import static stubserver.VkState.CHAT;

class DialogsMethods {
	static void register(VkState s) {
		Map<String, VkState.Method> m = s.methods;

		// Conversations whose title (user's name, community's or chat's title) holds q.
		m.put("messages.searchConversations", c -> {
			String q = String.valueOf(c.str("q")).toLowerCase();
			JsonArray items = new JsonArray();
			Set<Integer> owners = new LinkedHashSet<>();
			for (int peer : peers(s, c.me))
				if (items.size() < c.num("count", 20) && title(s, c.me, peer).toLowerCase().contains(q)) {
					items.add(VkMethods.conversation(s, c.me, peer, s.conversation(c.me, peer)).get("conversation"));
					owners.add(peer);
				}
			JsonObject o = obj("count", items.size(), "items", items);
			if (c.num("extended", 0) == 1)
				VkMethods.extended(s, c, o, owners);
			return o;
		});
		// Messages whose text holds q, newest first, with their conversations.
		m.put("messages.search", c -> {
			String q = String.valueOf(c.str("q")).toLowerCase();
			List<VkState.Msg> found = new ArrayList<>();
			// This scans the caller's visible messages in every conversation and ignores peer_id,
			// whereas VK's messages.search narrows the search to that one conversation when
			// peer_id is given.
			for (int i = s.messages.size() - 1; i >= 0; i--)
				if (s.visible(s.messages.get(i), c.me) && s.messages.get(i).text.toLowerCase().contains(q))
					found.add(s.messages.get(i));
			JsonArray items = new JsonArray(), convs = new JsonArray();
			Set<Integer> owners = new LinkedHashSet<>(), peers = new LinkedHashSet<>();
			for (VkState.Msg msg : VkMethods.slice(found, c.num("offset", 0), c.num("count", 20))) {
				items.add(s.messageJson(msg, c.me));
				owners.add(msg.from);
				if (peers.add(s.peer(msg, c.me)))
					convs.add(VkMethods.conversation(s, c.me, s.peer(msg, c.me), s.conversation(c.me, s.peer(msg, c.me))).get("conversation"));
			}
			JsonObject o = obj("count", found.size(), "items", items);
			if (c.num("extended", 0) == 1) {
				owners.addAll(peers);
				VkMethods.extended(s, c, o, owners);
				o.add("conversations", convs);
			}
			return o;
		});
		m.put("messages.deleteConversation", c -> {
			int last = 0;
			for (VkState.Msg msg : s.conversation(c.me, VkMethods.peer(c))) {
				msg.deleted.add(c.me);
				last = Math.max(last, msg.id);
			}
			return obj("last_deleted_id", last);
		});
		// The caller goes online/offline: event 8/9 [8, -id, platform, time] to friends and dialog partners.
		m.put("account.setOnline", c -> online(s, c, true));
		m.put("account.setOffline", c -> online(s, c, false));
	}

	static JsonPrimitive online(VkState s, Call c, boolean on) {
		s.users.get(c.me).addProperty("online", on ? 1 : 0);
		Set<Integer> to = new LinkedHashSet<>(s.friendsOf(c.me));
		to.addAll(peers(s, c.me));
		for (int u : to)
			if (u > 0 && u < CHAT)
				s.event(u, on ? 8 : 9, -c.me, on ? 7 : 0, s.now());
		return new JsonPrimitive(1);
	}

	/** The peers of my conversations, newest first. */
	static Set<Integer> peers(VkState s, int me) {
		Set<Integer> r = new LinkedHashSet<>();
		for (int i = s.messages.size() - 1; i >= 0; i--)
			if (s.visible(s.messages.get(i), me))
				r.add(s.peer(s.messages.get(i), me));
		return r;
	}

	static String title(VkState s, int me, int peer) throws VkError {
		if (peer >= CHAT)
			return s.chat(me, peer - CHAT).title;
		if (peer < 0)
			return s.groups.containsKey(-peer) ? s.groups.get(-peer).name : "";
		JsonObject u = s.user(peer);
		return u.get("first_name").getAsString() + " " + u.get("last_name").getAsString();
	}
}
