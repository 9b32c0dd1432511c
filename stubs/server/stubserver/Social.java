/*
 * Stand-in for the outside social networks the app signs in with and posts to (Facebook, Twitter,
 * VK): the identities their sign-in pages hand out, the access tokens, permissions, friends, and
 * what is posted or sent through them. The API stand-in checks tokens against this on auth/ and
 * auth/link/.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.node.ObjectNode;

final class Social {
	static final class Identity {
		String network;
		String id;
		String first;
		String last;
		final Set<String> perms = new HashSet<String>();

		String name() {
			return (first + " " + last).trim();
		}
	}

	private final Map<String, Identity> byName = new LinkedHashMap<String, Identity>();
	private final Map<String, Identity> byToken = new HashMap<String, Identity>();
	/** Twitter token secrets, and one-time codes of the code flows, to the identity. */
	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, Identity> codes = new HashMap<String, Identity>();
	final List<ObjectNode> posts = new ArrayList<ObjectNode>();
	private long nextId = 100001;

	/** fb, tw or vk from any of the names the app uses for a network. */
	static String net(String s) {
		if (s == null) {
			return null;
		}
		s = s.toLowerCase(Locale.ROOT);
		if (s.startsWith("f")) {
			return "fb";
		} else if (s.startsWith("t")) {
			return "tw";
		} else if (s.startsWith("v")) {
			return "vk";
		}
		return null;
	}

	/** facebook, twitter or vkontakte, the names of the settings' social block. */
	static String longName(String net) {
		return "fb".equals(net) ? "facebook" : "tw".equals(net) ? "twitter" : "vkontakte";
	}

	/** The identity a person signing in under this name gets (made on the first sign-in). */
	synchronized Identity signIn(String network, String name, String scope) {
		String key = network + ":" + name.trim().toLowerCase(Locale.ROOT);
		Identity i = byName.get(key);
		if (i == null) {
			i = new Identity();
			i.network = network;
			i.id = String.valueOf(nextId++);
			String[] parts = name.trim().split("\\s+", 2);
			i.first = parts[0];
			i.last = parts.length > 1 ? parts[1] : "";
			byName.put(key, i);
		}
		if (scope != null) {
			for (String p : scope.split("[, ]+")) {
				if (!p.isEmpty()) {
					i.perms.add(p);
				}
			}
		}
		return i;
	}

	/**
	 * Tokens made here never expire and stay valid until the process ends, unlike Facebook's user
	 * access tokens, which expire.
	 */
	synchronized String token(Identity i) {
		String t = i.network + "-" + Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
		byToken.put(t, i);
		return t;
	}

	synchronized String secret(String token) {
		String s = Long.toHexString(System.nanoTime()) + "s";
		secrets.put(token, s);
		return s;
	}

	synchronized String code(Identity i) {
		String c = "c" + Long.toHexString(System.nanoTime());
		codes.put(c, i);
		return c;
	}

	synchronized Identity redeem(String code) {
		return code == null ? null : codes.remove(code);
	}

	synchronized Identity byToken(String network, String token) {
		Identity i = token == null ? null : byToken.get(token);
		return i != null && (network == null || network.equals(i.network)) ? i : null;
	}

	/** A twitter token is good only together with the secret it was given with. */
	synchronized Identity byToken(String token, String secret, boolean needSecret) {
		Identity i = byToken.get(token);
		if (i != null && needSecret && (secret == null || !secret.equals(secrets.get(token)))) {
			return null;
		}
		return i;
	}

	synchronized Identity byId(String network, String id) {
		for (Identity i : byName.values()) {
			if (i.network.equals(network) && i.id.equals(id)) {
				return i;
			}
		}
		return null;
	}

	/** Everyone else on the same network (the stand-in's networks are small). */
	synchronized List<Identity> friends(Identity me) {
		// No permission in perms is checked here; Facebook gives a friend list only with the
		// user_friends permission, and only friends who also use the app.
		List<Identity> list = new ArrayList<Identity>();
		for (Identity i : byName.values()) {
			if (i.network.equals(me.network) && !i.id.equals(me.id)) {
				list.add(i);
			}
		}
		return list;
	}

	synchronized long post(Identity from, String kind, Map<String, String> fields) {
		ObjectNode o = Json.obj("network", from.network, "from", from.id, "kind", kind);
		for (Map.Entry<String, String> f : fields.entrySet()) {
			if (!"access_token".equals(f.getKey())) {
				o.put(f.getKey(), f.getValue());
			}
		}
		posts.add(o);
		return posts.size();
	}
}
