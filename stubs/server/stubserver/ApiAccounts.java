/*
 * Stand-in for the app's API server (http://api.service.example/api/v2/). This file: accounts and
 * people: auth/* (sign-up with a confirmation mail, sign-in, social login and linking, passwords,
 * login changes), user/* (info, settings, names, bio, bans, links, device, deletion, profile
 * promo), friends/* and complaint/*.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class ApiAccounts {
	private final Store s;

	private ApiAccounts(Store s) {
		this.s = s;
	}

	static void register(StubServer.Router v2, Store s) {
		ApiAccounts a = new ApiAccounts(s);
		v2.add("auth/", a::login);
		v2.add("auth/signup/", a::signUp);
		v2.add("auth/resend_confirmation/", a::resendConfirmation);
		v2.add("auth/signup_confirm/", a::signUpConfirm);
		v2.add("auth/signin/", a::signIn);
		v2.add("auth/me/", r -> Render.signIn(s, s.auth(r), r.p("token")));
		v2.add("auth/logout/", a::logout);
		v2.add("auth/reset_passw/", a::resetPassword);
		v2.add("auth/reset_passw_confirm/", a::resetPasswordConfirm);
		v2.add("auth/change_passw/", a::changePassword);
		v2.add("auth/set_login_passw/", a::setLoginPassword);
		v2.add("auth/check_passw/", a::checkPassword);
		v2.add("auth/change_login/", a::changeLogin);
		v2.add("auth/link/", a::link);
		v2.add("auth/unlink/", a::unlink);
		v2.add("user/", a::userInfo);
		v2.add("user/settings/", r -> {
			Store.User me = s.auth(r);
			return Json.obj("settings", Render.settings(me), "social", Render.socialBlock(me), "account",
					Json.obj("login", me.login));
		});
		v2.add("user/settings/set/", a::setSettings);
		v2.add("user/rename/", a::rename);
		v2.add("user/update/", a::update);
		v2.add("user/ban/", r -> a.ban(r, true));
		v2.add("user/unban/", r -> a.ban(r, false));
		v2.add("user/last_activity/", a::lastActivity);
		v2.add("user/url/", a::url);
		v2.add("user/delete/token/", r -> {
			Store.User me = s.auth(r);
			me.removeToken = s.code(16);
			return Json.ok("remove_token", me.removeToken);
		});
		v2.add("user/delete/", a::delete);
		v2.add("user/device/", r -> {
			Store.User me = s.auth(r);
			if (!"set".equals(r.p("action"))) {
				throw new Http.ApiError("API_WrongParams", "unknown action");
			}
			me.pushToken = r.p("push_token", "");
			me.locale = r.p("locale");
			me.timezone = r.p("timezone");
			s.record("device", me, r);
			return Json.ok();
		});
		v2.add("user/promo/generate/", r -> {
			Store.User me = s.auth(r);
			me.promoId = me.id * 1000 + (me.promoId % 1000) + 1;
			return Json.obj("id", me.promoId, "url", Render.IMG + "/promo/SIZEX/" + me.promoId + ".jpg");
		});
		v2.add("user/promo/share/", a::sharePromo);
		v2.add("friends/follow/", r -> a.follow(r, true));
		v2.add("friends/unfollow/", r -> a.follow(r, false));
		v2.add("friends/followers/", r -> a.people(r, "followers"));
		v2.add("friends/followings/", r -> a.people(r, "followings"));
		v2.add("friends/newfaces/", r -> a.people(r, "newfaces"));
		v2.add("complaint/photo/", r -> {
			Store.User me = s.auth(r);
			s.photo(r.needLong("photo"));
			s.record("complaint/photo", me, r);
			return Json.ok();
		});
		v2.add("complaint/user/", r -> {
			Store.User me = s.auth(r);
			s.user(r.needLong("user"));
			s.record("complaint/user", me, r);
			return Json.ok();
		});
	}

	// ---- auth ----

	private Object signUp(Http.Req r) {
		String login = r.need("login").trim();
		String passw = r.need("passw");
		if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Http.ApiError("API_WrongParams", "login is not an email address");
		}
		Store.User u = s.byLogin(login);
		if (u != null && !u.pending) {
			throw new Http.ApiError("API_AlreadyInUse", "this email is already registered");
		}
		if (u == null) {
			u = s.newUser(r.p("first_name", ""), r.p("last_name", ""));
			u.login = login;
			u.pending = true;
		} else {
			u.first = r.p("first_name", u.first);
			u.last = r.p("last_name", u.last);
		}
		u.passw = passw;
		u.confirmCode = s.code(12);
		sendConfirmation(u);
		return Json.ok("state", "PENDING_CONFIRMATION");
	}

	private void sendConfirmation(Store.User u) {
		s.mail.send(u.login, "Confirm your PelnoNex account", "Hello " + u.first + ",\n\nopen this link to confirm your sign-up:\n"
				+ "http://photos.example/signup/?id=" + u.id + "&code=" + u.confirmCode + "\n");
	}

	private Object resendConfirmation(Http.Req r) {
		Store.User u = s.byLogin(r.need("login"));
		if (u == null) {
			throw new Http.ApiError("API_ObjectNotFound", "no such login");
		}
		if (!u.pending) {
			throw new Http.ApiError("API_AlreadyInUse", "already confirmed");
		}
		sendConfirmation(u);
		return Json.ok();
	}

	private Object signUpConfirm(Http.Req r) {
		Store.User u = s.users.get(r.needLong("id"));
		if (u == null || u.deleted || !u.pending || u.confirmCode == null || !u.confirmCode.equals(r.need("code"))) {
			throw new Http.ApiError("API_AccessDenied", "wrong confirmation code");
		}
		u.pending = false;
		u.confirmCode = null;
		String token = s.issueToken(u);
		ObjectNode o = Render.signIn(s, u, token);
		o.put("token", token);
		u.newUser = false;
		return o;
	}

	private Object signIn(Http.Req r) {
		Store.User u = s.byLogin(r.need("login").trim());
		if (u == null || u.passw == null || !u.passw.equals(r.need("passw"))) {
			throw new Http.ApiError("API_AuthFailed", "wrong login or password");
		}
		if (u.pending) {
			throw new Http.ApiError("API_PendingConfirmation", "the sign-up is not confirmed yet");
		}
		ObjectNode o = Render.signIn(s, u, s.issueToken(u));
		u.newUser = false;
		return o;
	}

	private Object logout(Http.Req r) {
		s.auth(r);
		s.tokens.remove(r.p("token"));
		return Json.ok();
	}

	private Object resetPassword(Http.Req r) {
		Store.User u = s.byLogin(r.need("login").trim());
		if (u == null || u.pending) {
			throw new Http.ApiError("API_ObjectNotFound", "no such login");
		}
		u.resetCode = s.code(12);
		s.mail.send(u.login, "Reset your PelnoNex password", "Hello " + u.first
				+ ",\n\nopen this link to choose a new password:\nhttp://photos.example/preset/?id=" + u.id + "&code="
				+ u.resetCode + "\n");
		return Json.ok();
	}

	private Object resetPasswordConfirm(Http.Req r) {
		Store.User u = s.users.get(r.needLong("id"));
		if (u == null || u.deleted || u.resetCode == null || !u.resetCode.equals(r.need("code"))) {
			throw new Http.ApiError("API_AccessDenied", "wrong reset code");
		}
		u.pending = false;
		String token = s.issueToken(u);
		ObjectNode o = Render.signIn(s, u, token);
		o.put("token", token);
		return o;
	}

	private Object changePassword(Http.Req r) {
		Store.User me = s.auth(r);
		if (me.resetCode == null || !me.resetCode.equals(r.need("code"))) {
			throw new Http.ApiError("API_AccessDenied", "wrong reset code");
		}
		me.passw = r.need("passw");
		me.resetCode = null;
		return Json.ok();
	}

	private Object setLoginPassword(Http.Req r) {
		Store.User me = s.auth(r);
		String login = r.need("login").trim();
		String passw = r.need("passw");
		if (me.login != null) {
			throw new Http.ApiError("API_AccessViolation", "the account already has an email");
		}
		if (s.byLogin(login) != null) {
			throw new Http.ApiError("API_AlreadyInUse", "this email is already registered");
		}
		me.login = login;
		me.passw = passw;
		return Json.ok();
	}

	private Object checkPassword(Http.Req r) {
		Store.User me = s.auth(r);
		if (me.passw == null || !me.passw.equals(r.need("passw"))) {
			throw new Http.ApiError("API_Rejected", "wrong password");
		}
		me.checkCode = s.code(10);
		return Json.obj("code", me.checkCode);
	}

	private Object changeLogin(Http.Req r) {
		Store.User me = s.auth(r);
		String login = r.need("login").trim();
		if (me.checkCode == null || !me.checkCode.equals(r.need("code"))) {
			throw new Http.ApiError("API_AccessDenied", "wrong code");
		}
		Store.User other = s.byLogin(login);
		if (other != null && other != me) {
			throw new Http.ApiError("API_AlreadyInUse", "this email is already registered");
		}
		String old = me.login;
		me.login = login;
		me.checkCode = null;
		s.mail.send(login, "Your PelnoNex login changed", "Hello " + me.first + ",\n\nyour login is now " + login
				+ " (it was " + old + ").\n");
		return Json.ok();
	}

	/** The outside identity an access token (and for Twitter its secret) stands for. */
	private Social.Identity identity(Http.Req r, String net) {
		String token = r.need("access_token");
		Social.Identity i = "tw".equals(net) ? s.social.byToken(token, r.p("access_token_secret"), true)
				: s.social.byToken(net, token);
		if (i == null || !i.network.equals(net)) {
			return null;
		}
		if ("vk".equals(net) && r.has("vk_id") && !r.p("vk_id").equals(i.id)) {
			return null;
		}
		return i;
	}

	private Object login(Http.Req r) {
		String net = Social.net(r.need("social"));
		Social.Identity i = net == null ? null : identity(r, net);
		if (i == null) {
			throw new Http.ApiError("API_AuthFailed", "the social network does not know this token");
		}
		Store.User u = s.byLink(Social.longName(net), i.id);
		if (u == null) {
			u = s.newUser(i.first, i.last);
			u.links.put(Social.longName(net), i);
		}
		ObjectNode o = Render.signIn(s, u, s.issueToken(u));
		u.newUser = false;
		return o;
	}

	private Object link(Http.Req r) {
		Store.User me = s.auth(r);
		String net = Social.net(r.need("social"));
		Social.Identity i = net == null ? null : identity(r, net);
		if (i == null) {
			throw new Http.ApiError("API_AccessDenied", "the social network does not know this token");
		}
		Store.User other = s.byLink(Social.longName(net), i.id);
		if (other != null && other != me) {
			throw new Http.ApiError("API_AlreadyInUse", "this account is linked to another user");
		}
		me.links.put(Social.longName(net), i);
		s.reward(me, "connect");
		return Json.ok();
	}

	private Object unlink(Http.Req r) {
		Store.User me = s.auth(r);
		String net = Social.net(r.need("social"));
		String name = net == null ? null : Social.longName(net);
		if (name == null || !me.links.containsKey(name)) {
			return Json.ok();
		}
		if (me.login == null && me.links.size() == 1) {
			throw new Http.ApiError("API_UnlinkLastAccount", "this is the only way to sign in");
		}
		me.links.remove(name);
		return Json.ok();
	}

	// ---- user ----

	private Object userInfo(Http.Req r) {
		Store.User me = s.auth(r);
		String ids = r.p("user", "");
		String[] fields = r.has("fields") ? r.p("fields").split(",") : null;
		if (ids.contains(",")) {
			ArrayNode list = Json.arr();
			for (String id : ids.split(",")) {
				try {
					list.add(fields(Render.user(s, s.user(Long.parseLong(id.trim())), me), fields));
				} catch (NumberFormatException | Http.ApiError e) {
					// users that are gone are left out of the list
				}
			}
			return Json.obj("users", Json.obj("list", list, "total", list.size()));
		}
		long id = r.l("user", -1);
		Store.User u = id <= 0 ? me : s.user(id);
		return Json.obj("user", fields(Render.user(s, u, me), fields));
	}

	/** Keeps only the asked fields (and the id) when the request names some. */
	private static ObjectNode fields(ObjectNode user, String[] fields) {
		if (fields == null) {
			return user;
		}
		ObjectNode o = Json.obj("id", user.get("id"));
		for (String f : fields) {
			JsonNode v = user.get(f.trim());
			if (v != null) {
				o.put(f.trim(), v);
			}
		}
		return o;
	}

	private Object setSettings(Http.Req r) {
		Store.User me = s.auth(r);
		boolean any = false;
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			boolean on = "true".equalsIgnoreCase(p.getValue()) || "1".equals(p.getValue());
			if (me.settings.containsKey(p.getKey())) {
				me.settings.put(p.getKey(), on);
				any = true;
			} else if ("app_rated".equals(p.getKey())) {
				me.appRated = on;
				if (on) {
					s.reward(me, "appstore");
				}
				any = true;
			}
		}
		if (!any) {
			throw new Http.ApiError("API_WrongParams", "no known setting");
		}
		return Json.ok();
	}

	private Object rename(Http.Req r) {
		Store.User me = s.auth(r);
		String first = r.p("first_name", "").trim();
		if (first.isEmpty()) {
			throw new Http.ApiError("API_WrongParams", "first name is empty");
		}
		me.first = first;
		me.last = r.p("last_name", "").trim();
		return Json.ok();
	}

	private Object update(Http.Req r) {
		Store.User me = s.auth(r);
		if (r.params.containsKey("bio")) {
			me.bio = r.p("bio").trim();
			if (!me.bio.isEmpty()) {
				s.reward(me, "bio");
			}
		}
		if (r.params.containsKey("progress_congrats") && !r.flag("progress_congrats")) {
			me.congratsSeen = true;
		}
		if (r.flag("app_rated")) {
			me.appRated = true;
			s.reward(me, "appstore");
		}
		// colour and glow are kept for an awesome account only; for another one they are a plain success
		if ((r.params.containsKey("color") || r.params.containsKey("glow")) && me.awesome()) {
			me.color = r.i("color", me.color);
			if (r.params.containsKey("glow")) {
				me.glow = r.flag("glow");
			}
		}
		return Json.ok();
	}

	private Object ban(Http.Req r, boolean ban) {
		Store.User me = s.auth(r);
		Store.User other = s.user(r.needLong("user"));
		if (ban) {
			me.banned.add(other.id);
			s.unfollow(other, me);
		} else {
			me.banned.remove(other.id);
		}
		return Json.ok();
	}

	private Object lastActivity(Http.Req r) {
		s.auth(r);
		Store.User u = s.user(r.needLong("user"));
		ObjectNode o = Json.ok();
		if (u.lastActivity == 0) {
			o.putNull("last_activity");
		} else {
			o.put("last_activity", System.currentTimeMillis() / 1000 - u.lastActivity);
		}
		return o;
	}

	private Object url(Http.Req r) {
		s.auth(r);
		Store.User u = s.user(r.needLong("id"));
		return Json.ok("url", r.flag("short") ? "http://pics.example/u/" + Long.toString(u.id, 36)
				: "http://photos.example/user/" + u.id + "/");
	}

	private Object delete(Http.Req r) {
		Store.User me = s.auth(r);
		if (me.removeToken == null || !me.removeToken.equals(r.need("remove_token"))) {
			throw new Http.ApiError("API_AccessDenied", "wrong remove token");
		}
		me.deleted = true;
		s.tokens.values().removeIf(id -> id == me.id);
		for (Store.User u : s.users.values()) {
			u.followings.remove(me.id);
			u.followers.remove(me.id);
		}
		for (Store.Photo p : s.photos.values()) {
			if (p.owner == me.id) {
				p.deleted = true;
			}
		}
		return Json.ok();
	}

	private Object sharePromo(Http.Req r) {
		Store.User me = s.auth(r);
		long promo = r.needLong("promo");
		if (promo != me.promoId) {
			throw new Http.ApiError("API_ObjectNotFound", "no such promo");
		}
		ApiPhotos.postToSocial(s, me, r.need("social"), "promo", "http://photos.example/user/" + me.id + "/",
				Render.IMG + "/promo/1000x1000/" + promo + ".jpg");
		s.reward(me, "profile_promo");
		return Json.ok();
	}

	// ---- friends ----

	private Object follow(Http.Req r, boolean follow) {
		Store.User me = s.auth(r);
		Store.User other = s.user(r.needLong("user"));
		if (other.id == me.id) {
			throw new Http.ApiError("API_WrongParams", "you can't follow yourself");
		}
		if (follow) {
			s.checkNotBanned(me, other);
			s.follow(me, other);
		} else {
			s.unfollow(me, other);
		}
		return Json.ok();
	}

	private Object people(Http.Req r, String kind) {
		Store.User me = s.auth(r);
		List<Store.User> list = new ArrayList<Store.User>();
		if ("newfaces".equals(kind)) {
			for (Store.User u : s.users.values()) {
				if (!u.deleted && !u.pending && u.id != me.id && !me.followings.containsKey(u.id)
						&& !u.banned.contains(me.id) && s.photoCount(u) > 0) {
					list.add(0, u);
				}
			}
		} else {
			long id = r.l("user", -1);
			Store.User u = id <= 0 ? me : s.user(id);
			for (long other : ("followers".equals(kind) ? u.followers : u.followings).keySet()) {
				Store.User o = s.users.get(other);
				if (o != null && !o.deleted) {
					list.add(0, o);
				}
			}
		}
		int offset = Math.max(0, r.i("offset", 0));
		int limit = r.i("limit", 30);
		ArrayNode arr = Json.arr();
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			arr.add(Render.user(s, list.get(i), me));
		}
		return Json.obj(kind.toLowerCase(Locale.ROOT), Json.obj("list", arr, "total", list.size(), "more",
				offset + limit < list.size()));
	}
}
