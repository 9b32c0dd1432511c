/*
 * Stand-in for the app's API server and the outside services it also stands in for. This file:
 * how the stand-in's state is written out in the JSON shapes the app's JacksonParcer and
 * service/data classes read (users, photos, comments, stories, events, dialogs, badges).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class Render {
	static final String IMG = "http://img.photos.example";
	static final String STORY_IMG = "http://img.picture-service.example";
	static final String SIZES = "1000,640,480,400,320,212,160,106";

	private Render() {
	}

	static String photoUrl(long id) {
		return IMG + "/photo/SIZEX/" + id + ".jpg";
	}

	static ObjectNode awesome(Store.User u) {
		return u.awesome() ? Json.obj("color", u.color, "expires_at", u.awesomeUntil, "glow", u.glow) : null;
	}

	/** The small user object photos carry (IdNameObject). */
	static ObjectNode idName(Store s, long uid) {
		Store.User u = s.users.get(uid);
		if (u == null) {
			return Json.obj("id", uid, "name", "");
		}
		return Json.obj("id", u.id, "name", u.name(), "tw_name", twName(u), "is_awesome", u.awesome(), "awesome_account",
				awesome(u));
	}

	private static String twName(Store.User u) {
		Social.Identity tw = u.links.get("twitter");
		return tw == null ? null : tw.name();
	}

	static ObjectNode avatar(Store s, Store.User u) {
		Store.Photo p = u.avatar == 0 ? null : s.photos.get(u.avatar);
		if (p != null && !p.deleted) {
			return Json.obj("id", p.id, "url", photoUrl(p.id), "site_url", siteUrl(p), "lazy", false, "sizes", SIZES,
					"timestamp", p.ts);
		}
		return Json.obj("id", 0, "url", IMG + "/avatar/SIZEX/" + u.id + ".png", "lazy", false, "sizes", SIZES);
	}

	static ObjectNode background(Store s, Store.User u) {
		Store.Photo p = u.bg == 0 ? null : s.photos.get(u.bg);
		if (p == null || p.deleted) {
			return null;
		}
		ObjectNode o = Json.obj();
		for (String size : new String[] { "1536x1536", "1000x1000", "1000x314", "320x320", "480x480", "640x640" }) {
			o.put("i" + (size.equals("1536x1536") ? "1536xi1536" : size), IMG + "/photo/" + size + "/" + p.id + ".jpg");
		}
		return o;
	}

	static String siteUrl(Store.Photo p) {
		return "http://photos.example/photo/" + p.id;
	}

	static ObjectNode user(Store s, Store.User u, Store.User viewer) {
		boolean self = viewer != null && viewer.id == u.id;
		ObjectNode o = Json.obj("id", u.id, "name", u.name(), "first_name", u.first, "last_name", u.last, "lazy", false,
				"bio", u.bio, "photo", avatar(s, u), "background", background(s, u), "photos_count", s.photoCount(u),
				"followers_count", u.followers.size(), "followings_count", u.followings.size(), "follow",
				viewer != null && viewer.followings.containsKey(u.id), "is_awesome", u.awesome(), "awesome_account",
				awesome(u), "banned", viewer != null && viewer.banned.contains(u.id), "rate_points", u.ratePoints);
		for (Map.Entry<String, Social.Identity> link : u.links.entrySet()) {
			String net = Social.net(link.getKey());
			o.put(net + "_id", link.getValue().id);
			o.put(net + "_name", link.getValue().name());
		}
		if (self) {
			int newEvents = 0;
			for (Store.Event e : s.events) {
				if (e.to == u.id && e.isNew) {
					newEvents++;
				}
			}
			o.put("events", newEvents);
			o.put("new_user", u.newUser);
			o.put("free_sms_count", u.freeSms);
			o.put("rate_battery", u.battery);
			o.put("progress", progress(s, u));
		}
		return o;
	}

	static ObjectNode progress(Store s, Store.User u) {
		boolean[] steps = { !u.bio.isEmpty(), u.appRated, s.photoCount(u) > 0, u.avatar != 0, !u.links.isEmpty(),
				!u.followings.isEmpty(), u.bg != 0, u.invites > 0 };
		int done = 0;
		for (boolean b : steps) {
			done += b ? 1 : 0;
		}
		return Json.obj("steps", Json.obj("bio", steps[0], "rate", steps[1], "photo", steps[2], "avatar", steps[3],
				"social", steps[4], "follow", steps[5], "cover", steps[6], "invite", steps[7]), "congrats",
				done == steps.length && !u.congratsSeen, "percentage", done * 100 / steps.length);
	}

	static ObjectNode signIn(Store s, Store.User u, String token) {
		ObjectNode user = user(s, u, u);
		if (token != null) {
			user.put("token", token);
		}
		return Json.obj("user", user, "account", Json.obj("login", u.login), "social", socialBlock(u), "settings",
				settings(u));
	}

	static ObjectNode socialBlock(Store.User u) {
		ObjectNode o = Json.obj();
		for (Map.Entry<String, Social.Identity> link : u.links.entrySet()) {
			o.put(link.getKey(), Json.obj("uid", link.getValue().id, "token_status", 1));
		}
		return o;
	}

	static ObjectNode settings(Store.User u) {
		ObjectNode email = Json.obj();
		ObjectNode push = Json.obj();
		for (Map.Entry<String, Boolean> e : u.settings.entrySet()) {
			if (e.getKey().startsWith("email_")) {
				email.put(e.getKey().substring(6), e.getValue());
			} else if (e.getKey().startsWith("push_")) {
				push.put(e.getKey().substring(5), e.getValue());
			}
		}
		return Json.obj("email", email, "push", push, "opengraph", u.settings.get("opengraph"));
	}

	static ObjectNode photo(Store s, Store.Photo p, Store.User viewer) {
		ObjectNode o = Json.obj("id", p.id, "url", photoUrl(p.id), "site_url", siteUrl(p), "lazy", false, "like",
				p.likes.size(), "caption", p.caption, "comments_count", liveComments(p).size(), "wasvote",
				viewer != null && p.likes.containsKey(viewer.id) ? 1 : 0, "timestamp", p.ts, "user", idName(s, p.owner),
				"story", photoStory(s, p, viewer), "location", p.location, "layout", p.layout, "sizes", SIZES,
				"rate_views", p.rateViews, "approve_status", p.approve, "approve_points",
				p.approve == null ? 0f : Math.min(1f, p.up / (float) s.data.approveVotes));
		if ("inprogress".equals(p.approve)) {
			o.put("marker", "approve");
		}
		if (p.unlockedStory != 0 && s.data.stories.containsKey(p.unlockedStory)) {
			o.put("unlocked_story", story(s, s.data.stories.get(p.unlockedStory), viewer, false));
		}
		return o;
	}

	private static ObjectNode photoStory(Store s, Store.Photo p, Store.User viewer) {
		Data.Story st = "story".equals(p.area) ? s.data.stories.get(p.story) : null;
		if (st == null) {
			return Json.obj("id", 0, "name", "timeline", "type", "timeline");
		}
		ObjectNode o = story(s, st, viewer, false);
		Data.Story unlocked = s.data.stories.get(p.unlockedStory);
		if (p.unlockedStory != 0 && unlocked != null) {
			// an approved photo opens its story's next level: the verdict screen leads there
			o.put("next_level", story(s, unlocked, viewer, false));
		}
		return o;
	}

	static List<Store.Comment> liveComments(Store.Photo p) {
		List<Store.Comment> list = new ArrayList<Store.Comment>();
		for (Store.Comment c : p.comments) {
			if (!c.deleted) {
				list.add(c);
			}
		}
		return list;
	}

	static ObjectNode comment(Store s, Store.Comment c, Store.User viewer) {
		return Json.obj("id", c.id, "date", String.valueOf(c.ts), "text", c.text, "level", 0, "user",
				user(s, s.users.get(c.user), viewer), "type", c.type);
	}

	static int dayStart(long epochDay) {
		return (int) (epochDay * 86400);
	}

	static long today() {
		return System.currentTimeMillis() / 86400000L;
	}

	/** The daily story of an epoch day: the pool of stories.json in turn. */
	static Data.Story daily(Store s, long day) {
		return s.data.dailyPool.get((int) (day % s.data.dailyPool.size()));
	}

	/** Whether a story of a higher level still waits for an approved photo in the level below. */
	static boolean locked(Store s, Data.Story st, Store.User u) {
		Data.Story prev = s.data.previousLevel(st);
		return prev != null && (u == null || !hasApproved(s, u, prev.id));
	}

	static boolean hasApproved(Store s, Store.User u, int story) {
		for (Store.Photo p : s.photos.values()) {
			if (p.owner == u.id && !p.deleted && p.story == story && "story".equals(p.area) && "success".equals(p.approve)) {
				return true;
			}
		}
		return false;
	}

	static List<Store.Photo> storyPhotos(Store s, int story, long owner) {
		List<Store.Photo> list = new ArrayList<Store.Photo>();
		for (Store.Photo p : s.photos.values()) {
			if (p.listed() && "story".equals(p.area) && p.story == story && (owner <= 0 || p.owner == owner)) {
				list.add(p);
			}
		}
		return list;
	}

	static ObjectNode story(Store s, Data.Story st, Store.User viewer, boolean deep) {
		List<Store.Photo> photos = storyPhotos(s, st.id, 0);
		ObjectNode o = Json.obj("id", st.id, "name", st.name, "type", st.daily ? "daily" : "story", "description",
				st.description, "text", st.text, "url", STORY_IMG + "/story/SIZEX/" + st.id + ".png", "root_level_id",
				st.icon, "locked", locked(s, st, viewer), "is_new", false, "photos_count", photos.size(),
				"user_photos_count", viewer == null ? 0 : storyPhotos(s, st.id, viewer.id).size());
		if (st.daily) {
			long day = today();
			for (long d = day; d > day - s.data.dailyPool.size(); d--) {
				if (daily(s, d) == st) {
					o.put("date", dayStart(d));
					if (d == day) {
						o.put("countdown", dayStart(day + 1) - Store.now());
					}
					break;
				}
			}
		}
		if (deep) {
			if (st.next != 0 && s.data.stories.containsKey(st.next)) {
				o.put("next_level", story(s, s.data.stories.get(st.next), viewer, false));
			}
			if (!photos.isEmpty()) {
				o.put("last_photo", photo(s, photos.get(photos.size() - 1), viewer));
			}
		}
		return o;
	}

	static ObjectNode category(Store s, Data.Category c, Store.User viewer, long onlyUser) {
		ArrayNode stories = Json.arr();
		int unlocked = 0;
		int completed = 0;
		Store.Photo cover = null;
		for (Data.Story st : c.stories) {
			if (!locked(s, st, viewer)) {
				unlocked++;
			}
			if (viewer != null && hasApproved(s, viewer, st.id)) {
				completed++;
			}
			List<Store.Photo> photos = storyPhotos(s, st.id, onlyUser);
			if (onlyUser > 0 && photos.isEmpty()) {
				continue;
			}
			if (!photos.isEmpty() && (cover == null || photos.get(photos.size() - 1).ts >= cover.ts)) {
				cover = photos.get(photos.size() - 1);
			}
			stories.add(story(s, st, viewer, true));
		}
		ObjectNode o = Json.obj("id", c.id, "name", c.name, "all_count", c.stories.size(), "unlocked_count", unlocked,
				"stories", stories, "stories_count", c.stories.size(), "stories_completed", completed);
		for (String size : new String[] { "160x160", "212x212", "106x106" }) {
			o.put("i" + size, STORY_IMG + "/category/" + size + "/" + c.id + ".png");
		}
		if (cover != null) {
			o.put("cover", photo(s, cover, viewer));
		}
		return o;
	}

	static ObjectNode event(Store s, Store.Event e, Store.User viewer) {
		Store.User from = s.users.get(e.from);
		ObjectNode o = Json.obj("id", e.type == 6 && e.dialog > 0 ? e.dialog : e.id, "type", e.type, "date", String.valueOf(e.ts), "uid", e.from, "name",
				from == null ? "PelnoNex" : from.name(), "user",
				from == null ? Json.obj("id", 0, "name", "PelnoNex") : user(s, from, viewer), "val", e.val, "val_type",
				e.valType, "is_new", e.isNew, "from", e.fromN, "to", e.toN);
		Store.Photo p = e.photo == 0 ? null : s.photos.get(e.photo);
		if (p != null) {
			o.put("photo", photo(s, p, viewer));
		}
		return o;
	}

	static ObjectNode dialog(Store s, Store.Dialog d, Store.User viewer) {
		ArrayNode users = Json.arr();
		for (long uid : d.users) {
			Store.User u = s.users.get(uid);
			users.add(Json.obj("id", uid, "name", u == null ? "" : u.name(), "avatar_url",
					u == null ? null : avatar(s, u).get("url").asText(), "alive", Boolean.TRUE.equals(d.alive.get(uid)),
					"is_awesome", u != null && u.awesome(), "awesome_account", u == null ? null : awesome(u)));
		}
		return Json.obj("id", d.id, "new_count", newCount(d, viewer), "timestamp", String.valueOf(d.ts), "users", users);
	}

	static int newCount(Store.Dialog d, Store.User viewer) {
		int n = 0;
		for (Store.Message m : visible(d, viewer)) {
			if (isNew(d, m, viewer)) {
				n++;
			}
		}
		return n;
	}

	static boolean isNew(Store.Dialog d, Store.Message m, Store.User viewer) {
		Long acked = d.acked.get(viewer.id);
		return !m.deleted && m.user != viewer.id && m.id > (acked == null ? 0 : acked);
	}

	/** The messages the viewer still sees (not cleared by them). */
	static List<Store.Message> visible(Store.Dialog d, Store.User viewer) {
		Long cleared = d.cleared.get(viewer.id);
		List<Store.Message> list = new ArrayList<Store.Message>();
		for (Store.Message m : d.messages) {
			if (m.id > (cleared == null ? 0 : cleared)) {
				list.add(m);
			}
		}
		return list;
	}

	static ObjectNode message(Store.Dialog d, Store.Message m, Store.User viewer) {
		return Json.obj("id", m.id, "user_id", m.user, "is_new", isNew(d, m, viewer), "url", m.url, "text",
				m.deleted ? "" : m.text, "type", m.deleted ? "deleted" : m.type, "timestamp", String.valueOf(m.ts));
	}

	/** A badge at one of its levels, as this user stands with it. */
	static ObjectNode badge(Store s, Store.User u, Data.Badge b, int levelIndex) {
		int[] level = b.levels.get(levelIndex);
		boolean earned = u.badges.containsKey(level[0]);
		int value = s.counter(u, b.counter);
		int from = levelIndex == 0 ? 0 : b.levels.get(levelIndex - 1)[1];
		float progress = earned ? 1f : Math.max(0f, Math.min(1f, (value - from) / (float) Math.max(1, level[1] - from)));
		ObjectNode o = Json.obj("id", level[0], "code", b.code, "name", b.name, "description",
				b.descriptions.get(levelIndex), "color", b.color, "locked", !earned, "level", levelIndex + 1,
				"root_level_id", b.root, "progress", progress, "type", "badge", "is_new",
				Boolean.TRUE.equals(u.badges.get(level[0])));
		if (levelIndex + 1 < b.levels.size()) {
			ObjectNode next = badge(s, u, b, levelIndex + 1);
			next.remove("next_level");
			o.put("next_level", next);
		}
		return o;
	}
}
