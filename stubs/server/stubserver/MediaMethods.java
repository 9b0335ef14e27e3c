// Stand-ins for the composer's media: docs.add (a GIF saved to the user's docs), a document's url
// (vk.com/doc<owner>_<id>?hash=..: its file; a seeded one has its size in zero bytes), Amazon Cognito
// (cognito-identity.us-east-2: GetId, GetCredentialsForIdentity) and Amazon Polly (polly.us-east-1,
// the SDK's default endpoint: DescribeVoices and the presigned SynthesizeSpeech GET; a renderer:
// plain, it answers a short silent MP3), and the static map images (maps.googleapis.com: plain).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stubserver.StubServer.obj;

class MediaMethods {
	/** Polly's voices: id, language code, language name, gender. */
	private static final String[][] VOICES = {{"Joanna", "en-US", "US English", "Female"}, {"Matthew", "en-US", "US English", "Male"},
			{"Tatyana", "ru-RU", "Russian", "Female"}, {"Maxim", "ru-RU", "Russian", "Male"}};

	static void register(VkState s) {
		Map<String, String> added = new HashMap<>(); // "<user>:<doc key>" → the user's copy
		s.methods.put("docs.add", c -> {
			String key = "doc" + c.need("owner_id") + "_" + c.need("doc_id");
			if (!s.media.containsKey(key))
				throw new VkState.VkError(1150, "Invalid document id");
			if (key.startsWith("doc" + c.me + "_") || added.containsKey(c.me + ":" + key))
				throw new VkState.VkError(100, "One of the parameters specified was missing or invalid: document already added");
			String copy = s.newKey("doc", c.me);
			s.addMedia(copy, s.media.get(key).getAsJsonObject("doc"));
			added.put(c.me + ":" + key, copy);
			return new JsonPrimitive(Integer.parseInt(copy.replaceAll(".*_", "")));
		});

		StubServer.HOSTS.put("vk.com", ex -> {
			String key = ex.getRequestURI().getPath().substring(1);
			byte[] file = null;
			synchronized (s) {
				JsonObject doc = s.media.containsKey(key) ? s.media.get(key).getAsJsonObject("doc") : null;
				if (doc != null && doc.get("url").getAsString().equals("https://vk.com" + ex.getRequestURI()))
					file = s.files.containsKey(key) ? s.files.get(key) : new byte[doc.has("size") ? doc.get("size").getAsInt() : 0];
			}
			if (file == null)
				StubServer.send(ex, 404, "text/html", new byte[0]);
			else
				StubServer.send(ex, 200, "application/octet-stream", file);
		});

		Set<String> keys = new HashSet<>(); // access keys Cognito handed out
		StubServer.HOSTS.put("cognito-identity.us-east-2.amazonaws.com", ex -> {
			String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
			JsonObject in = new JsonParser().parse(new String(StubServer.read(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject out;
			if (target.endsWith(".GetId") && in.has("IdentityPoolId"))
				out = obj("IdentityId", "us-east-2:" + UUID.nameUUIDFromBytes(in.get("IdentityPoolId").getAsString().getBytes()));
			else if (target.endsWith(".GetCredentialsForIdentity") && in.has("IdentityId")) {
				String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
				keys.add(key);
				out = obj("IdentityId", in.get("IdentityId"), "Credentials", obj("AccessKeyId", key, "SecretKey", UUID.randomUUID(),
						"SessionToken", UUID.randomUUID(), "Expiration", System.currentTimeMillis() / 1000 + 3600));
			} else {
				ex.getResponseHeaders().set("x-amzn-ErrorType", "InvalidParameterException");
				StubServer.send(ex, 400, "application/x-amz-json-1.1", obj("__type", "InvalidParameterException", "message", "bad request")
						.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			StubServer.send(ex, 200, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8));
		});
		StubServer.HOSTS.put("polly.us-east-1.amazonaws.com", ex -> {
			Map<String, String> p = StubServer.params(ex);
			String path = ex.getRequestURI().getPath(), voice = p.get("VoiceId"), credential = String.valueOf(p.get("X-Amz-Credential"));
			boolean known = false;
			JsonArray voices = new JsonArray();
			for (String[] v : VOICES) {
				voices.add(obj("Gender", v[3], "Id", v[0], "LanguageCode", v[1], "LanguageName", v[2], "Name", v[0]));
				known |= v[0].equals(voice);
			}
			if (path.equals("/v1/voices"))
				StubServer.json(ex, obj("Voices", voices));
			else if (path.equals("/v1/speech") && known && p.get("Text") != null && keys.contains(credential.replaceAll("/.*", "")))
				StubServer.send(ex, 200, "audio/mpeg", silence(1 + p.get("Text").length() / 15));
			else
				StubServer.send(ex, 403, "application/json", obj("message", "The request signature we calculated does not match").toString().getBytes());
		});
		StubServer.HOSTS.put("maps.googleapis.com", ex -> StubServer.send(ex, 200, "image/png", StubServer.PNG));
	}

	/** MPEG-1 Layer III frames of silence (128 kbit/s, 44.1 kHz: 417 bytes, 26 ms each), about a second per count. */
	static byte[] silence(int seconds) {
		byte[] mp3 = new byte[417 * 38 * seconds];
		for (int i = 0; i < mp3.length; i += 417) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xFB;
			mp3[i + 2] = (byte) 0x90;
			mp3[i + 3] = (byte) 0x64;
		}
		return mp3;
	}
}
