// Stand-in for the VK servers used in tests: the friends and people-search methods that VkMethods lacks.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static stubserver.StubServer.obj;

class FriendsMethods {
	static void register(VkState s) {
		// Ids of the user's online friends; with online_mobile=1, {online, online_mobile}.
		s.methods.put("friends.getOnline", c -> {
			List<Integer> online = new ArrayList<>(), mobile = new ArrayList<>();
			for (int id : s.friendsOf(c.num("user_id", c.me)))
				if (s.users.get(id).has("online") && s.users.get(id).get("online").getAsInt() == 1)
					(s.users.get(id).has("online_mobile") && c.num("online_mobile", 0) == 1 ? mobile : online).add(id);
			return c.num("online_mobile", 0) == 1 ? obj("online", online, "online_mobile", mobile) : StubServer.json(online);
		});
		// People whose "first last" or "last first" name holds q, ignoring case.
		s.methods.put("users.search", c -> {
			String q = c.str("q") == null ? "" : c.str("q").toLowerCase(Locale.ROOT);
			List<Integer> ids = new ArrayList<>();
			for (int id : s.users.keySet()) {
				String first = s.users.get(id).get("first_name").getAsString(), last = s.users.get(id).get("last_name").getAsString();
				if ((first + " " + last).toLowerCase(Locale.ROOT).contains(q) || (last + " " + first).toLowerCase(Locale.ROOT).contains(q))
					ids.add(id);
			}
			return VkMethods.page(s, c, ids);
		});
	}
}
