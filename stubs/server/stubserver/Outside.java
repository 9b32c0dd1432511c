/*
 * Stand-ins for the outside services the app calls, each plain and on this machine: Facebook
 * (graph.facebook.com permissions, Open Graph posts and token exchange; the sign-in and app-request
 * pages on www/m.facebook.com), VK (api.vk.com friends.get, messages.send; oauth.vk.com sign-in),
 * Twitter (api.twitter.com OAuth 1.0a sign-in), the static map image (maps.google.com), and place
 * search (api.foursquare.com venues/search) and reverse geocoding (maps.googleapis.com
 * geocode/json), which do the real work on the small places table of data/places.json. Also the
 * few web pages the app links to (photoapp.example docs, photo and user pages).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class Outside {
	private final Store s;

	private Outside(Store s) {
		this.s = s;
	}

	static void register(Map<String, StubServer.Site> sites, Store s) {
		Outside o = new Outside(s);
		sites.put("graph.facebook.com", o::graph);
		sites.put("www.facebook.com", r -> o.signInPage(r, "fb"));
		sites.put("m.facebook.com", r -> r.path.startsWith("/dialog/apprequests") ? o.appRequests(r) : o.signInPage(r, "fb"));
		sites.put("oauth.vk.com", r -> r.path.startsWith("/access_token") ? o.vkAccessToken(r) : o.signInPage(r, "vk"));
		sites.put("api.vk.com", o::vk);
		sites.put("api.twitter.com", o::twitter);
		sites.put("api.foursquare.com", o::venues);
		sites.put("maps.googleapis.com", o::geocode);
		sites.put("maps.google.com", r -> Images.staticMap(r));
		StubServer.Site pages = o::pages;
		for (String host : new String[] { "photoapp.example", "photos.example", "test.photos.example", "pics.example",
				"app-site.example", "photoshare.example" }) {
			sites.put(host, pages);
		}
	}

	static String avatarUrl(Social.Identity i) {
		return "http://img.photos.example/social/100x100/" + i.network + "-" + i.id + ".png";
	}

	// ---- sign-in pages (Facebook and VK dialogs) ----

	/**
	 * GET without a name shows a form; with a name (the form's submit) it signs that person in and
	 * redirects to redirect_uri with an access token (#access_token=… for the token flow, ?code=…
	 * for the code flow), as the networks' own dialogs do.
	 */
	private Http.Resp signInPage(Http.Req r, String net) {
		String redirect = r.p("redirect_uri");
		if (redirect == null) {
			return Http.Resp.html("<html><body><h1>" + Social.longName(net) + "</h1><p>Stand-in site.</p></body></html>");
		}
		if (!r.has("name")) {
			StringBuilder form = new StringBuilder("<html><body><h1>Sign in to " + Social.longName(net)
					+ "</h1><form method=\"get\" action=\"" + Http.escapeHtml(r.path) + "\">");
			for (Map.Entry<String, String> p : r.params.entrySet()) {
				form.append("<input type=\"hidden\" name=\"").append(Http.escapeHtml(p.getKey())).append("\" value=\"")
						.append(Http.escapeHtml(p.getValue())).append("\"/>");
			}
			form.append("Your name: <input name=\"name\"/><input type=\"submit\" value=\"Allow\"/></form></body></html>");
			return Http.Resp.html(form.toString());
		}
		Social.Identity i = s.social.signIn(net, r.p("name"), r.p("scope"));
		String sep = redirect.contains("?") ? "&" : "?";
		if ("code".equals(r.p("response_type")) || ("fb".equals(net) && !"token".equals(r.p("response_type")))) {
			return Http.Resp.redirect(redirect + sep + "code=" + s.social.code(i) + state(r));
		}
		String token = s.social.token(i);
		return Http.Resp.redirect(redirect + "#access_token=" + token + "&expires_in=86400&user_id=" + i.id + state(r));
	}

	private static String state(Http.Req r) {
		return r.has("state") ? "&state=" + Http.encode(r.p("state")) : "";
	}

	private Http.Resp vkAccessToken(Http.Req r) {
		Social.Identity i = s.social.redeem(r.p("code"));
		if (i == null) {
			return Http.Resp.json(Json.obj("error", "invalid_grant", "error_description", "Code is invalid or expired."));
		}
		return Http.Resp.json(Json.obj("access_token", s.social.token(i), "expires_in", 86400, "user_id", Long.parseLong(i.id)));
	}

	/** The app-request dialog: pick friends, then back to redirect_uri with request and to[n]. */
	private Http.Resp appRequests(Http.Req r) {
		Social.Identity me = s.social.byToken("fb", r.p("access_token"));
		if (me == null) {
			return Http.Resp.html("<html><body><p>Please sign in to Facebook first.</p></body></html>");
		}
		String redirect = r.p("redirect_uri", "http://photoapp.example/inviteresponce");
		List<String> to = new ArrayList<String>();
		for (String[] p : r.pairs) {
			if (p[0].equals("friend") || p[0].matches("to\\[\\d+\\]")) {
				to.add(p[1]);
			}
		}
		if (r.has("send")) {
			if (to.isEmpty() && r.has("to")) {
				Collections.addAll(to, r.p("to").split(","));
			}
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("message", r.p("message", ""));
			fields.put("to", String.join(",", to));
			long id = s.social.post(me, "apprequest", fields);
			StringBuilder url = new StringBuilder(redirect + (redirect.contains("?") ? "&" : "?") + "request=" + id);
			for (int n = 0; n < to.size(); n++) {
				url.append("&to%5B").append(n).append("%5D=").append(Http.encode(to.get(n)));
			}
			return Http.Resp.redirect(url.toString());
		}
		StringBuilder page = new StringBuilder("<html><body><h1>Invite friends</h1><form method=\"get\" action=\"/dialog/apprequests\">");
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			page.append("<input type=\"hidden\" name=\"").append(Http.escapeHtml(p.getKey())).append("\" value=\"")
					.append(Http.escapeHtml(p.getValue())).append("\"/>");
		}
		for (Social.Identity f : s.social.friends(me)) {
			page.append("<label><input type=\"checkbox\" name=\"friend\" value=\"").append(f.id).append("\"/>")
					.append(Http.escapeHtml(f.name())).append("</label><br/>");
		}
		page.append("<input type=\"submit\" name=\"send\" value=\"Send\"/></form></body></html>");
		return Http.Resp.html(page.toString());
	}

	// ---- Facebook Graph ----

	private static Http.Resp fbError(String message) {
		return Http.Resp.json(Json.obj("error", Json.obj("message", message, "type", "OAuthException", "code", 190)));
	}

	private Http.Resp graph(Http.Req r) {
		String path = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
		if (path.equals("/oauth/access_token")) {
			Social.Identity i = s.social.redeem(r.p("code"));
			if (i == null) {
				return fbError("Invalid verification code format.");
			}
			return Http.Resp.text("text/plain", "access_token=" + s.social.token(i) + "&expires=5183999");
		}
		Social.Identity me = s.social.byToken("fb", r.p("access_token"));
		if (me == null) {
			return fbError("Invalid OAuth access token.");
		}
		if (path.equals("/me/permissions")) {
			ObjectNode perms = Json.obj("installed", 1);
			for (String p : me.perms) {
				perms.put(p, 1);
			}
			return Http.Resp.json(Json.obj("data", Json.arr(Collections.singletonList(perms))));
		}
		if (path.equals("/me") && "GET".equals(r.method)) {
			return Http.Resp.json(Json.obj("id", me.id, "name", me.name(), "first_name", me.first, "last_name", me.last));
		}
		if (path.startsWith("/me/") && "POST".equals(r.method)) {
			if (!me.perms.contains("publish_actions")) {
				return Http.Resp.json(Json.obj("error", Json.obj("message", "(#200) Requires extended permission: publish_actions",
						"type", "OAuthException", "code", 200)));
			}
			return Http.Resp.json(Json.obj("id", String.valueOf(s.social.post(me, path.substring(4), r.params))));
		}
		return fbError("Unknown path components: " + path);
	}

	// ---- VK ----

	private Http.Resp vk(Http.Req r) {
		Social.Identity me = s.social.byToken("vk", r.p("access_token"));
		if (me == null) {
			return Http.Resp.json(Json.obj("error", Json.obj("error_code", 5, "error_msg", "User authorization failed: invalid access_token.")));
		}
		String method = r.path.replaceFirst("^/method/", "");
		if (method.equals("friends.get")) {
			ArrayNode list = Json.arr();
			for (Social.Identity f : s.social.friends(me)) {
				list.add(Json.obj("uid", Long.parseLong(f.id), "first_name", f.first, "last_name", f.last, "photo_medium",
						avatarUrl(f)));
			}
			return Http.Resp.json(Json.obj("response", list));
		}
		if (method.equals("messages.send")) {
			if (!r.has("uids") && !r.has("uid") && !r.has("user_id")) {
				return Http.Resp.json(Json.obj("error", Json.obj("error_code", 100, "error_msg", "One of the parameters specified was missing or invalid: uids")));
			}
			return Http.Resp.json(Json.obj("response", s.social.post(me, "message", r.params)));
		}
		if (method.equals("users.get")) {
			return Http.Resp.json(Json.obj("response", Json.arr(Collections.singletonList(
					Json.obj("uid", Long.parseLong(me.id), "first_name", me.first, "last_name", me.last)))));
		}
		return Http.Resp.json(Json.obj("error", Json.obj("error_code", 3, "error_msg", "Unknown method passed")));
	}

	// ---- Twitter (OAuth 1.0a as the app's sign-in library speaks it) ----

	private final Map<String, String> twCallbacks = new LinkedHashMap<String, String>();
	private final Map<String, Social.Identity> twVerified = new LinkedHashMap<String, Social.Identity>();

	private static String oauthParam(Http.Req r, String name, String authorization) {
		if (r.has(name)) {
			return r.p(name);
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=\"([^\"]*)\"")
				.matcher(authorization == null ? "" : authorization);
		return m.find() ? Http.decode(m.group(1)) : null;
	}

	private Http.Resp twitter(Http.Req r) {
		String auth = r.authorization;
		if (r.path.startsWith("/oauth/request_token")) {
			String token = "rt" + s.code(16);
			synchronized (twCallbacks) {
				twCallbacks.put(token, oauthParam(r, "oauth_callback", auth));
			}
			return Http.Resp.text("text/plain", "oauth_token=" + token + "&oauth_token_secret=" + s.code(16)
					+ "&oauth_callback_confirmed=true");
		}
		if (r.path.startsWith("/oauth/authorize") || r.path.startsWith("/oauth/authenticate")) {
			String token = r.p("oauth_token");
			String callback;
			synchronized (twCallbacks) {
				callback = twCallbacks.get(token);
			}
			if (callback == null) {
				return Http.Resp.html("<html><body><p>This request token is not known.</p></body></html>");
			}
			if (!r.has("name")) {
				return Http.Resp.html("<html><body><h1>Sign in to Twitter</h1><form method=\"get\" action=\"" + r.path
						+ "\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + Http.escapeHtml(token)
						+ "\"/>Your name: <input name=\"name\"/><input type=\"submit\" value=\"Authorize app\"/></form></body></html>");
			}
			String verifier = s.code(10);
			synchronized (twCallbacks) {
				twVerified.put(token + ":" + verifier, s.social.signIn("tw", r.p("name"), null));
			}
			return Http.Resp.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
					+ "&oauth_verifier=" + verifier);
		}
		if (r.path.startsWith("/oauth/access_token")) {
			String key = oauthParam(r, "oauth_token", auth) + ":" + oauthParam(r, "oauth_verifier", auth);
			Social.Identity i;
			synchronized (twCallbacks) {
				i = twVerified.remove(key);
			}
			if (i == null) {
				Http.Resp bad = Http.Resp.text("text/plain", "Invalid request token.");
				bad.status = 401;
				return bad;
			}
			String token = s.social.token(i);
			return Http.Resp.text("text/plain", "oauth_token=" + token + "&oauth_token_secret=" + s.social.secret(token)
					+ "&user_id=" + i.id + "&screen_name=" + Http.encode(i.first));
		}
		return Http.Resp.json(Json.obj("errors", Json.arr(Collections.singletonList(Json.obj("code", 34, "message",
				"Sorry, that page does not exist")))));
	}

	// ---- places ----

	private Http.Resp venues(Http.Req r) {
		String[] ll = r.p("ll", "").split(",");
		if (ll.length != 2) {
			return Http.Resp.json(Json.obj("meta", Json.obj("code", 400, "errorType", "param_error", "errorDetail",
					"Must provide parameter ll"), "response", Json.obj()));
		}
		double lat = Double.parseDouble(ll[0]);
		double lng = Double.parseDouble(ll[1]);
		double radius = r.d("radius", 1500);
		int limit = r.i("limit", 30);
		List<Object[]> near = new ArrayList<Object[]>();
		for (Data.Place p : s.data.places) {
			double d = Store.distance(lat, lng, p.lat, p.lng);
			if (d <= radius) {
				near.add(new Object[] { d, p });
			}
		}
		near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		ArrayNode list = Json.arr();
		for (int i = 0; i < near.size() && i < limit; i++) {
			Data.Place p = (Data.Place) near.get(i)[1];
			list.add(Json.obj("id", p.id, "name", p.name, "location", Json.obj("address", p.address, "lat", p.lat, "lng",
					p.lng, "distance", (int) Math.round((Double) near.get(i)[0]), "city", p.city, "country", p.country)));
		}
		return Http.Resp.json(Json.obj("meta", Json.obj("code", 200), "response", Json.obj("venues", list)));
	}

	/** The city and country of the nearest place within 50 km. */
	private Http.Resp geocode(Http.Req r) {
		String[] ll = r.p("latlng", "").split(",");
		if (ll.length != 2) {
			return Http.Resp.json(Json.obj("status", "INVALID_REQUEST", "results", Json.arr()));
		}
		double lat = Double.parseDouble(ll[0]);
		double lng = Double.parseDouble(ll[1]);
		Data.Place best = null;
		double bestD = 50000;
		for (Data.Place p : s.data.places) {
			double d = Store.distance(lat, lng, p.lat, p.lng);
			if (d <= bestD) {
				best = p;
				bestD = d;
			}
		}
		if (best == null) {
			return Http.Resp.json(Json.obj("status", "ZERO_RESULTS", "results", Json.arr()));
		}
		ArrayNode components = Json.arr();
		components.add(Json.obj("long_name", best.address, "short_name", best.address, "types",
				Json.arr(Collections.singletonList("route"))));
		components.add(Json.obj("long_name", best.city, "short_name", best.city, "types",
				Json.arr(java.util.Arrays.asList("locality", "political"))));
		components.add(Json.obj("long_name", best.country, "short_name", best.country, "types",
				Json.arr(java.util.Arrays.asList("country", "political"))));
		ObjectNode result = Json.obj("address_components", components, "formatted_address",
				best.address + ", " + best.city + ", " + best.country, "geometry",
				Json.obj("location", Json.obj("lat", best.lat, "lng", best.lng)));
		return Http.Resp.json(Json.obj("status", "OK", "results", Json.arr(Collections.singletonList(result))));
	}

	// ---- web pages ----

	private Http.Resp pages(Http.Req r) {
		String path = r.path;
		if (path.startsWith("/docs/")) {
			String title = path.contains("privacy") ? "Privacy policy" : "Terms of service";
			return Http.Resp.html("<html><body><h1>" + title + "</h1><p>PelnoNex keeps your photos, your profile and the "
					+ "people you follow to run the service, and nothing else.</p></body></html>");
		}
		synchronized (s) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("/photo/(\\d+)").matcher(path);
			if (m.find()) {
				Store.Photo p = s.photos.get(Long.parseLong(m.group(1)));
				if (p != null && p.listed()) {
					return Http.Resp.html("<html><body><img src=\"" + Render.IMG + "/photo/640x640/" + p.id + ".jpg\"/><p>"
							+ Http.escapeHtml(p.caption) + "</p><p>by " + Http.escapeHtml(s.users.get(p.owner).name())
							+ "</p></body></html>");
				}
			}
			m = java.util.regex.Pattern.compile("/(?:user|u)/(\\w+)").matcher(path);
			if (m.find()) {
				long id = path.contains("/u/") ? Long.parseLong(m.group(1), 36) : Long.parseLong(m.group(1));
				Store.User u = s.users.get(id);
				if (u != null && !u.deleted) {
					return Http.Resp.html("<html><body><h1>" + Http.escapeHtml(u.name()) + "</h1><p>"
							+ Http.escapeHtml(u.bio) + "</p><p>" + s.photoCount(u) + " photos</p></body></html>");
				}
			}
		}
		if (path.startsWith("/inviteresponce") || path.startsWith("/app")) {
			return Http.Resp.html("<html><body><p>PelnoNex</p></body></html>");
		}
		Http.Resp nf = Http.Resp.html("<html><body><p>Not found</p></body></html>");
		nf.status = 404;
		return nf;
	}
}
