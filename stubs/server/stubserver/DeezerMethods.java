// Stand-in for the Deezer API (api.deezer.com) used by the music section: radios, genres, radio
// tracks, search, the user's favourite tracks and playlists, on a state seeded from stubs/deezer.json. Any
// access token stands for the one Deezer user (Deezer's sign-in is a device's part: plain).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.obj;

class DeezerMethods {
	static void register(VkState s) {
		JsonObject d;
		try (Reader r = new FileReader("stubs/deezer.json")) {
			d = new JsonParser().parse(r).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Map<Long, JsonObject> tracks = new LinkedHashMap<>();
		for (JsonElement t : d.getAsJsonArray("tracks"))
			tracks.put(t.getAsJsonObject().get("id").getAsLong(), t.getAsJsonObject());
		Set<Long> favorites = new LinkedHashSet<>();
		for (JsonElement id : d.getAsJsonArray("favorites"))
			favorites.add(id.getAsLong());
		Map<Long, String> playlists = new LinkedHashMap<>(); // id → title
		Map<Long, Set<Long>> playlistTracks = new LinkedHashMap<>();
		for (JsonElement e : d.getAsJsonArray("playlists")) {
			long id = e.getAsJsonObject().get("id").getAsLong();
			playlists.put(id, e.getAsJsonObject().get("title").getAsString());
			playlistTracks.put(id, new LinkedHashSet<>());
			for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks"))
				playlistTracks.get(id).add(t.getAsLong());
		}
		StubServer.HOSTS.put("api.deezer.com", ex -> {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			Map<String, String> p = StubServer.params(ex);
			// Every list here comes back whole in data, and the index and limit parameters are
			// ignored, unlike Deezer, which pages its lists by index and limit.
			JsonArray data = new JsonArray();
			JsonElement answer = obj("data", data);
			if (path.equals("/genre"))
				data.addAll(d.getAsJsonArray("genres"));
			else if (path.equals("/radio/top") || path.matches("/genre/\\d+/radios")) {
				for (JsonElement e : d.getAsJsonArray("radios")) {
					JsonObject r = e.getAsJsonObject();
					if (path.equals("/radio/top") ? r.has("top") : path.equals("/genre/" + r.get("genre") + "/radios"))
						data.add(obj("id", r.get("id"), "title", r.get("title"), "description", r.get("description"),
								"tracklist", "https://api.deezer.com/radio/" + r.get("id") + "/tracks", "type", "radio"));
				}
			} else if (path.matches("/radio/\\d+/tracks")) {
				answer = error("DataException", "no data", 800);
				for (JsonElement e : d.getAsJsonArray("radios"))
					if (path.equals("/radio/" + e.getAsJsonObject().get("id") + "/tracks")) {
						for (JsonElement id : e.getAsJsonObject().getAsJsonArray("tracks"))
							data.add(tracks.get(id.getAsLong()));
						answer = obj("data", data);
					}
			} else if (path.equals("/search")) {
				// Tracks whose "artist title" holds every word of q, ignoring case.
				String[] words = String.valueOf(p.get("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
				for (JsonObject t : tracks.values()) {
					String text = (t.getAsJsonObject("artist").get("name").getAsString() + " " + t.get("title").getAsString()).toLowerCase(Locale.ROOT);
					boolean all = !words[0].isEmpty();
					for (String w : words)
						all &= text.contains(w);
					if (all)
						data.add(t);
				}
			} else if (path.equals("/user/me/tracks") && method.equals("GET")) {
				for (long id : favorites)
					data.add(tracks.get(id));
			} else if (path.equals("/user/me/tracks")) {
				// POST adds a favourite, DELETE removes one; Deezer answers a bare true.
				long id = String.valueOf(p.get("track_id")).matches("\\d+") ? Long.parseLong(p.get("track_id")) : -1;
				if (!tracks.containsKey(id))
					answer = error("DataException", "no data", 800);
				else if (method.equals("POST") ? favorites.add(id) : favorites.remove(id))
					answer = new JsonPrimitive(true);
				else
					answer = error("DataException", method.equals("POST") ? "already exists" : "no data", 800);
			} else if (path.equals("/user/me/playlists") && method.equals("GET")) {
				for (Map.Entry<Long, String> pl : playlists.entrySet())
					data.add(obj("id", pl.getKey(), "title", pl.getValue(), "nb_tracks", playlistTracks.get(pl.getKey()).size(),
							"tracklist", "https://api.deezer.com/playlist/" + pl.getKey() + "/tracks", "type", "playlist"));
			} else if (path.matches("/playlist/\\d+/tracks") && method.equals("POST")) {
				// songs: comma-separated track ids; Deezer answers a bare true.
				Set<Long> list = playlistTracks.get(Long.parseLong(path.replaceAll("\\D", "")));
				answer = error("DataException", "no data", 800);
				for (String song : String.valueOf(p.get("songs")).split(","))
					if (list != null && song.matches("\\d+") && tracks.containsKey(Long.parseLong(song)) && list.add(Long.parseLong(song)))
						answer = new JsonPrimitive(true);
			} else
				answer = error("DataException", "no data", 800);
			StubServer.json(ex, answer);
		});
	}

	static JsonObject error(String type, String message, int code) {
		return obj("error", obj("type", type, "message", message, "code", code));
	}
}
