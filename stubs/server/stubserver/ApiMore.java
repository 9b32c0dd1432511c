/*
 * Stand-in for the app's API server (http://api.service.example/api/v2/). This file: rewards
 * (daily, simple, badges), stories (tree, daily), search, purchases (recorded as the requests
 * carry them; the store payment itself is the billing stand-in's), promo banners, server time,
 * invites, contact scan (http://photoshare.example/api/v2/contact/scan/) and extuser/search.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class ApiMore {
	private final Store s;

	private ApiMore(Store s) {
		this.s = s;
	}

	static void register(StubServer.Router v2, StubServer.Router scan, Store s) {
		ApiMore a = new ApiMore(s);
		v2.add("rewards/daily/", a::daily);
		v2.add("rewards/simple/", r -> Json.obj("simple", s.data.simpleRewards));
		v2.add("rewards/badges/", a::todoBadges);
		v2.add("rewards/badges/my/", a::myBadges);
		v2.add("rewards/badges/share/", r -> {
			Store.User me = s.auth(r);
			String code = r.need("code");
			for (Data.Badge b : s.data.badges) {
				if (b.code.equals(code) && me.badges.containsKey(b.levels.get(0)[0])) {
					ApiPhotos.postToSocial(s, me, r.need("social"), "badge", "http://photos.example/user/" + me.id + "/",
							"http://img.photoapp.example/badge/icon/android/xhdpi/" + String.format("%02d", b.root) + ".png");
					return Json.ok();
				}
			}
			throw new Http.ApiError("API_ObjectNotFound", "no such badge of yours");
		});
		v2.add("rewards/make_old/", r -> {
			Store.User me = s.auth(r);
			int id = r.i("reward", -1);
			if (!me.badges.containsKey(id)) {
				throw new Http.ApiError("API_ObjectNotFound", "no such reward of yours");
			}
			for (Data.Badge b : s.data.badges) {
				for (int[] level : b.levels) {
					if (level[0] == id) {
						for (int[] l : b.levels) {
							if (me.badges.containsKey(l[0])) {
								me.badges.put(l[0], false);
							}
						}
					}
				}
			}
			return Json.ok();
		});
		v2.add("stories/tree/", r -> {
			Store.User me = s.auth(r);
			long user = r.l("user", -1);
			if (user > 0) {
				s.user(user);
			}
			ArrayNode cats = Json.arr();
			for (Data.Category c : s.data.categories.values()) {
				cats.add(Render.category(s, c, me, user));
			}
			return Json.obj("storycats", cats);
		});
		v2.add("stories/daily/", r -> Json.obj("story", Render.story(s, Render.daily(s, Render.today()), s.auth(r), true)));
		v2.add("stories/daily/list/", a::dailyList);
		v2.add("search/head/", r -> a.search(r, null));
		v2.add("search/list/", r -> a.search(r, r.need("subject")));
		v2.add("search/suggest/", a::suggest);
		v2.add("purchases/list/", r -> {
			ObjectNode o = Json.obj();
			for (Data.Product p : s.data.products.values()) {
				if (!o.has(p.group)) {
					o.put(p.group, Json.arr());
				}
				((ArrayNode) o.get(p.group)).add(Json.obj("purchase_id", p.purchaseId, "sale", p.sale));
			}
			return o;
		});
		v2.add("purchases/my/", r -> {
			Store.User me = s.auth(r);
			ArrayNode list = Json.arr();
			for (String code : me.owned) {
				list.add(Json.obj("code", code));
			}
			return Json.ok("purchases", list);
		});
		v2.add("purchases/buy/", a::buy);
		v2.add("purchases/awesome/add/android/", r -> a.awesome(r, false));
		v2.add("purchases/awesome/gift/android/", r -> a.awesome(r, true));
		v2.add("promo/", r -> {
			String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
			ArrayNode list = Json.arr();
			for (JsonNode p : s.data.promos) {
				if (today.compareTo(Json.text(p, "startdate", "")) >= 0 && today.compareTo(Json.text(p, "endate", "9")) <= 0) {
					list.add(p);
				}
			}
			return Json.obj("promos", Json.obj("total", list.size(), "list", list));
		});
		v2.add("time/", r -> Json.obj("time", Store.now()));
		v2.add("contact/invite/", a::invite);
		scan.add("contact/scan/", r -> {
			Store.User me = s.auth(r);
			Set<String> emails = new LinkedHashSet<String>();
			for (String e : r.need("emails").split(",")) {
				emails.add(e.trim().toLowerCase(Locale.ROOT));
			}
			ArrayNode list = Json.arr();
			for (Store.User u : s.users.values()) {
				if (!u.deleted && !u.pending && u.id != me.id && u.login != null
						&& emails.contains(u.login.toLowerCase(Locale.ROOT))) {
					list.add(Render.user(s, u, me));
				}
			}
			return Json.obj("list", list);
		});
		v2.add("extuser/search/", a::extUsers);
	}

	// ---- rewards ----

	private Object daily(Http.Req r) {
		Store.User me = s.auth(r);
		long today = Render.today();
		ObjectNode rewards = Json.obj();
		for (int i = 0; i < s.data.dailyRewards.size(); i++) {
			rewards.put(String.valueOf(i + 1), s.data.dailyRewards.get(i));
		}
		if (me.dailyLastDay == today) {
			return Json.obj("daily_reward", Json.obj("day", 0, "rewards", rewards));
		}
		me.dailyStreak = me.dailyLastDay == today - 1 ? me.dailyStreak % s.data.dailyRewards.size() + 1 : 1;
		me.dailyLastDay = today;
		me.ratePoints += s.data.dailyRewards.get(me.dailyStreak - 1).get("points").asDouble();
		return Json.obj("daily_reward", Json.obj("day", me.dailyStreak, "rewards", rewards));
	}

	private Object todoBadges(Http.Req r) {
		Store.User me = s.auth(r);
		ArrayNode list = Json.arr();
		for (Data.Badge b : s.data.badges) {
			int next = 0;
			while (next < b.levels.size() - 1 && me.badges.containsKey(b.levels.get(next)[0])) {
				next++;
			}
			list.add(Render.badge(s, me, b, next));
		}
		return Json.obj("badges", list);
	}

	private Object myBadges(Http.Req r) {
		Store.User me = s.auth(r);
		long id = r.l("user", -1);
		Store.User u = id <= 0 ? me : s.user(id);
		int limit = r.i("limit", 1000);
		ArrayNode list = Json.arr();
		for (Data.Badge b : s.data.badges) {
			int best = -1;
			for (int i = 0; i < b.levels.size(); i++) {
				if (u.badges.containsKey(b.levels.get(i)[0])) {
					best = i;
				}
			}
			if (best >= 0 && list.size() < limit) {
				ObjectNode badge = Render.badge(s, u, b, best);
				if (u != me) {
					badge.put("is_new", false);
				}
				list.add(badge);
			}
		}
		return Json.obj("badges", list);
	}

	// ---- stories ----

	private Object dailyList(Http.Req r) {
		Store.User me = s.auth(r);
		long user = r.l("user", -1);
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		long today = Render.today();
		for (long d = today; d > today - s.data.dailyPool.size(); d--) {
			Data.Story st = Render.daily(s, d);
			if (user <= 0 || !Render.storyPhotos(s, st.id, user).isEmpty()) {
				list.add(Render.story(s, st, me, true));
			}
		}
		ObjectNode page = ApiPhotos.page(list, r.i("offset", 0), r.i("limit", 30));
		return Json.obj("stories", Json.obj("total", list.size(), "list", page.get("list")));
	}

	// ---- search ----

	private static boolean matches(String text, String q) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(q);
	}

	private List<ObjectNode> findUsers(Store.User me, String q) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Store.User u : s.users.values()) {
			if (!u.deleted && !u.pending && !u.banned.contains(me.id) && (matches(u.name(), q) || matches(u.login, q))) {
				list.add(Render.user(s, u, me));
			}
		}
		return list;
	}

	private List<ObjectNode> findPhotos(Store.User me, String q) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Store.Photo p : s.photos.values()) {
			Store.User owner = s.users.get(p.owner);
			if (p.listed() && !owner.deleted && !owner.banned.contains(me.id) && matches(p.caption, q)) {
				list.add(0, Render.photo(s, p, me));
			}
		}
		return list;
	}

	private List<ObjectNode> findStories(Store.User me, String q) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Data.Story st : s.data.stories.values()) {
			if (matches(st.name, q) || matches(st.description, q)) {
				list.add(Render.story(s, st, me, false));
			}
		}
		return list;
	}

	private List<String> findTags(String q) {
		Set<String> tags = new LinkedHashSet<String>();
		String bare = q.startsWith("#") ? q.substring(1) : q;
		for (Store.Photo p : s.photos.values()) {
			if (p.listed()) {
				for (String t : p.hashtags()) {
					if (t.contains(bare)) {
						tags.add(t);
					}
				}
			}
		}
		return new ArrayList<String>(tags);
	}

	private static ObjectNode part(List<? extends Object> items, int offset, int limit) {
		List<Object> page = new ArrayList<Object>();
		for (int i = Math.max(0, offset); i < items.size() && i < offset + limit; i++) {
			page.add(items.get(i));
		}
		return Json.obj("list", Json.arr(page), "more", offset + limit < items.size(), "total", items.size());
	}

	private Object search(Http.Req r, String subject) {
		Store.User me = s.auth(r);
		String q = r.p("query", "").trim().toLowerCase(Locale.ROOT);
		int offset = Math.max(0, r.i("offset", 0));
		int limit = r.i("limit", 30);
		ObjectNode o = Json.obj();
		if (subject == null || "user".equals(subject)) {
			o.put("users", part(findUsers(me, q), offset, subject == null ? r.i("user_limit", limit) : limit));
		}
		if (subject == null || "photo".equals(subject)) {
			o.put("photos", part(findPhotos(me, q), offset, subject == null ? r.i("photo_limit", limit) : limit));
		}
		if (subject == null || "story".equals(subject)) {
			o.put("stories", part(findStories(me, q), offset, subject == null ? r.i("story_limit", limit) : limit));
		}
		if (subject == null || "hashtag".equals(subject)) {
			o.put("hashtags", part(findTags(q), offset, subject == null ? r.i("hashtag_limit", limit) : limit));
		}
		return o;
	}

	private Object suggest(Http.Req r) {
		Store.User me = s.auth(r);
		String q = r.p("query", "").trim().toLowerCase(Locale.ROOT);
		Set<String> words = new LinkedHashSet<String>();
		for (Store.User u : s.users.values()) {
			if (!u.deleted && !u.pending && !u.banned.contains(me.id) && u.name().toLowerCase(Locale.ROOT).startsWith(q)) {
				words.add(u.name());
			}
		}
		for (Data.Story st : s.data.stories.values()) {
			if (st.name.toLowerCase(Locale.ROOT).startsWith(q)) {
				words.add(st.name);
			}
		}
		for (String t : findTags(q)) {
			if (t.startsWith(q.startsWith("#") ? q.substring(1) : q)) {
				words.add("#" + t);
			}
		}
		List<String> list = new ArrayList<String>(words);
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		ObjectNode o = (ObjectNode) search(r, null);
		o.put("suggest", Json.arr(list.subList(0, Math.min(10, list.size()))));
		return o;
	}

	// ---- purchases ----

	/** The store's purchase data the app passes on; its productId names the product. */
	private Data.Product product(String data, String group) {
		JsonNode receipt = data == null ? null : Json.parse(data);
		Data.Product p = receipt == null ? null : s.data.productByPurchaseId(Json.text(receipt, "productId", ""));
		if (p == null || (group != null && !group.equals(p.group))) {
			throw new Http.ApiError("API_WrongParams", "the receipt names no product of this kind");
		}
		return p;
	}

	private void checkReceipt(Http.Req r, String data) {
		if (!r.has("signature")) {
			throw new Http.ApiError("API_AccessDenied", "no signature");
		}
		JsonNode receipt = Json.parse(data);
		String key = Json.text(receipt, "purchaseToken", Json.text(receipt, "orderId", data));
		for (ObjectNode rec : s.records) {
			if (key.equals(Json.text(rec, "receipt_key", null))) {
				throw new Http.ApiError("API_AccessViolation", "duplicate receipt");
			}
		}
	}

	private Object buy(Http.Req r) {
		Store.User me = s.auth(r);
		String data = r.need("receipt");
		checkReceipt(r, data);
		Data.Product p = product(data, null);
		if ("filters".equals(p.group) || "layouts".equals(p.group)) {
			if (!me.owned.contains(p.code)) {
				me.owned.add(p.code);
			}
		} else if ("charges".equals(p.group)) {
			me.battery += p.charges;
		} else if ("photopromo".equals(p.group)) {
			JsonNode params = Json.parse(r.p("params", "{}"));
			Store.Photo photo = s.photo(params == null ? -1 : params.path("photo_id").asLong(-1));
			if (photo.owner != me.id) {
				throw new Http.ApiError("API_AccessViolation", "not your photo");
			}
			photo.rateViews += p.views;
			s.reward(me, "photo_promo");
		} else {
			throw new Http.ApiError("API_WrongParams", "this product is not bought here");
		}
		record(r, me, data);
		return Json.ok("purchase", Json.obj("code", p.code));
	}

	private Object awesome(Http.Req r, boolean gift) {
		Store.User me = s.auth(r);
		String data = r.need("data");
		checkReceipt(r, data);
		Data.Product p = product(data, gift ? "gifts" : "subscriptions");
		Store.User to = gift ? s.user(r.needLong("user_id")) : me;
		long now = System.currentTimeMillis() / 1000;
		to.awesomeUntil = Math.max(now, to.awesomeUntil) + p.months * 30L * 86400L;
		record(r, me, data);
		ObjectNode o = Json.ok();
		o.put("expires", to.awesomeUntil);
		return o;
	}

	private void record(Http.Req r, Store.User me, String data) {
		s.record("purchase", me, r);
		JsonNode receipt = Json.parse(data);
		s.records.get(s.records.size() - 1).put("receipt_key",
				Json.text(receipt, "purchaseToken", Json.text(receipt, "orderId", data)));
	}

	// ---- invites and contacts ----

	private Object invite(Http.Req r) {
		Store.User me = s.auth(r);
		String type = r.need("type");
		boolean send = r.flag("send");
		List<String> contacts = new ArrayList<String>();
		for (String c : r.p("contact", "").split(",")) {
			if (!c.trim().isEmpty()) {
				contacts.add(c.trim());
			}
		}
		if ("sms".equals(type) && send) {
			if (me.freeSms < contacts.size() || contacts.isEmpty()) {
				throw new Http.ApiError("API_AccessDenied", "no free sms left");
			}
			me.freeSms -= contacts.size();
		} else if ("email".equals(type) && send) {
			for (String to : contacts) {
				s.mail.send(to, me.name() + " invites you to PelnoNex", r.p("text", "") + "\n\nhttp://app-site.example/user/"
						+ me.id + "/\n");
			}
		} else if (!"fb".equals(type) && !"tw".equals(type) && !"vk".equals(type) && !"sms".equals(type)
				&& !"email".equals(type)) {
			throw new Http.ApiError("API_WrongParams", "unknown invite type");
		}
		s.record("invite", me, r);
		me.invites += Math.max(1, contacts.size());
		s.reward(me, "invite");
		s.checkBadges(me);
		return Json.ok();
	}

	private Object extUsers(Http.Req r) {
		Store.User me = s.auth(r);
		String net = Social.net(r.need("social"));
		Social.Identity mine = net == null ? null : me.links.get(Social.longName(net));
		if (mine == null) {
			throw new Http.ApiError("API_AccessDenied", "the network is not linked");
		}
		String q = r.p("search", "").toLowerCase(Locale.ROOT);
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Iterator<Social.Identity> it = s.social.friends(mine).iterator(); it.hasNext();) {
			Social.Identity i = it.next();
			if (q.isEmpty() || i.name().toLowerCase(Locale.ROOT).contains(q)) {
				list.add(Json.obj("id", i.id, "uid", i.id, "name", i.name(), "first_name", i.first, "last_name", i.last,
						"type", net, "pic", Outside.avatarUrl(i)));
			}
		}
		ObjectNode page = ApiPhotos.page(list, r.i("offset", 0), r.i("limit", 30));
		return Json.obj("extusers", page);
	}
}
