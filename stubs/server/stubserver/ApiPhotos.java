/*
 * Stand-in for the app's API server (http://api.service.example/api/v2/). This file: photos:
 * multipart uploads (photo/upload/, profile/uploadbackground/), photo/*, photos/ lists (user,
 * story, category, hashtag; sorted by trend, date, location or likes), photo/popular/, the photo
 * feed and its counters, likes, comments, sharing, moving, deleting, and the tribunal (rate/,
 * photo/approve/*).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class ApiPhotos {
	static final int FEED_PAGE = 20;
	private final Store s;

	private ApiPhotos(Store s) {
		this.s = s;
	}

	static void register(StubServer.Router v2, Store s) {
		ApiPhotos a = new ApiPhotos(s);
		v2.add("photo/upload/", a::upload);
		v2.add("profile/uploadbackground/", r -> a.upload(r));
		v2.add("photo/", r -> {
			Store.User me = s.auth(r);
			Store.Photo p = s.photo(r.needLong("photo"));
			s.checkNotBanned(me, s.users.get(p.owner));
			return Json.obj("photo", Render.photo(s, p, me));
		});
		v2.add("photo/delete/", r -> {
			Store.User me = s.auth(r);
			Store.Photo p = a.own(me, r);
			p.deleted = true;
			if (me.avatar == p.id) {
				me.avatar = 0;
			}
			if (me.bg == p.id) {
				me.bg = 0;
			}
			return Json.ok();
		});
		v2.add("photo/move/", a::move);
		v2.add("photo/popular/", a::popular);
		v2.add("photos/", a::photos);
		v2.add("photofeed/", a::feed);
		v2.add("photofeed/counters/", a::counters);
		v2.add("photo/like/", a::like);
		v2.add("photo/likes/", r -> {
			Store.User me = s.auth(r);
			Store.Photo p = s.photo(r.needLong("photo"));
			ArrayNode likes = Json.arr();
			ArrayNode friends = Json.arr();
			for (long uid : p.likes.keySet()) {
				likes.add(Render.idName(s, uid));
				if (me.followings.containsKey(uid)) {
					friends.add(Render.idName(s, uid));
				}
			}
			return Json.obj("likes", likes, "friend_likes", friends);
		});
		v2.add("photo/likers/", r -> {
			Store.User me = s.auth(r);
			Store.Photo p = s.photo(r.needLong("photo"));
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			for (long uid : p.likes.keySet()) {
				Store.User u = s.users.get(uid);
				if (u != null && !u.deleted) {
					list.add(0, Render.user(s, u, me));
				}
			}
			return Json.obj("likers", page(list, r.i("offset", 0), r.i("limit", 30)));
		});
		v2.add("photo/comments/", a::comments);
		v2.add("photo/comment/add/", a::addComment);
		v2.add("photo/comment/delete/", a::deleteComment);
		v2.add("photo/share/", r -> {
			Store.User me = s.auth(r);
			Store.Photo p = s.photo(r.needLong("photo"));
			postToSocial(s, me, r.need("social"), "photo", Render.siteUrl(p), Render.IMG + "/photo/1000x1000/" + p.id + ".jpg");
			s.reward(me, p.owner == me.id ? "share_self" : "share");
			return Json.ok();
		});
		v2.add("rate/", a::rateList);
		v2.add("photo/approve/", a::vote);
		v2.add("photo/approve/my/", r -> {
			Store.User me = s.auth(r);
			ArrayNode list = Json.arr();
			for (Store.Photo p : s.photos.values()) {
				if (p.owner == me.id && !p.deleted && p.approve != null && !p.verdictSeen) {
					list.add(Render.photo(s, p, me));
				}
			}
			return Json.obj("photos", list);
		});
		v2.add("photo/approve/status/", a::approveStatus);
	}

	/** {"list":[…],"more":…,"total":…} of one page. */
	static ObjectNode page(List<? extends JsonNode> items, int offset, int limit) {
		offset = Math.max(0, offset);
		if (limit <= 0) {
			limit = 30;
		}
		ArrayNode list = Json.arr();
		for (int i = offset; i < items.size() && i < offset + limit; i++) {
			list.add(items.get(i));
		}
		return Json.obj("list", list, "more", offset + limit < items.size(), "total", items.size());
	}

	private Store.Photo own(Store.User me, Http.Req r) {
		Store.Photo p = s.photo(r.needLong("photo"));
		if (p.owner != me.id) {
			throw new Http.ApiError("API_AccessViolation", "not your photo");
		}
		return p;
	}

	/**
	 * Posts to a linked network's stand-in for the user; API_AccessDenied when the network is not
	 * linked.
	 */
	static void postToSocial(Store s, Store.User me, String social, String kind, String link, String picture) {
		String net = Social.net(social);
		Social.Identity i = net == null ? null : me.links.get(Social.longName(net));
		if (i == null) {
			throw new Http.ApiError("API_AccessDenied", "the network is not linked");
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("link", link);
		fields.put("picture", picture);
		s.social.post(i, kind, fields);
	}

	// ---- upload ----

	private Object upload(Http.Req r) {
		Store.User me = s.auth(r);
		Http.Part file = r.files.get("file");
		if (file == null || file.data.length == 0) {
			throw new Http.ApiError("API_WrongParams", "no file");
		}
		String area = r.path.endsWith("uploadbackground/") ? "bg" : r.p("area", "timeline");
		if ("story".equals(area) && r.i("story", -1) == -1) {
			area = "timeline"; // PublishActivity posts with no story chosen as story -1
		}
		Data.Story story = null;
		if ("story".equals(area)) {
			story = s.data.stories.get(r.i("story", -1));
			if (story == null) {
				throw new Http.ApiError("API_WrongParams", "no such story");
			}
			if (Render.locked(s, story, me)) {
				throw new Http.ApiError("API_AccessViolation", "the story is locked");
			}
		} else if (!"timeline".equals(area) && !"avatar".equals(area) && !"bg".equals(area)) {
			throw new Http.ApiError("API_WrongParams", "unknown area " + area);
		}
		Store.Photo p = s.newPhoto(me, area);
		p.data = file.data;
		p.caption = r.p("caption", "");
		p.layout = r.flag("layout");
		if (story != null) {
			p.story = story.id;
			if (r.flag("approve")) {
				p.approve = "inprogress";
			}
		}
		if (r.has("location")) {
			p.location = Json.parse(r.p("location"));
		}
		if ("avatar".equals(area)) {
			me.avatar = p.id;
			s.reward(me, "avatar");
		} else if ("bg".equals(area)) {
			me.bg = p.id;
			s.reward(me, "cover");
		} else {
			for (Store.User u : s.mentioned(p.caption)) {
				s.event(u, me, 9, p.id, p.caption, "text");
			}
			String[][] nets = { { "facebook", "fb" }, { "twitter", "tw" }, { "vk", "vk" } };
			for (String[] n : nets) {
				if (r.flag(n[0]) && me.links.containsKey(Social.longName(n[1]))) {
					postToSocial(s, me, n[1], "photo", Render.siteUrl(p), Render.IMG + "/photo/1000x1000/" + p.id + ".jpg");
				}
			}
			s.checkBadges(me);
		}
		s.record("upload", me, r);
		return Render.photo(s, p, me);
	}

	private Object move(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = own(me, r);
		String area = r.need("area");
		if ("story".equals(area)) {
			Data.Story story = s.data.stories.get(r.i("story", -1));
			if (story == null || Render.locked(s, story, me)) {
				throw new Http.ApiError("API_AccessViolation", "no such story, or it is locked");
			}
			p.area = "story";
			p.story = story.id;
		} else if ("timeline".equals(area)) {
			p.area = "timeline";
			p.story = 0;
		} else {
			throw new Http.ApiError("API_WrongParams", "unknown area " + area);
		}
		return Render.photo(s, p, me);
	}

	// ---- lists ----

	/** Listed photos the viewer may see: not deleted, and not of someone who banned them. */
	private List<Store.Photo> visible(Store.User viewer) {
		List<Store.Photo> list = new ArrayList<Store.Photo>();
		for (Store.Photo p : s.photos.values()) {
			Store.User owner = s.users.get(p.owner);
			if (p.listed() && owner != null && !owner.deleted
					&& (viewer == null || !owner.banned.contains(viewer.id))) {
				list.add(p);
			}
		}
		return list;
	}

	private static final Comparator<Store.Photo> NEWEST = new Comparator<Store.Photo>() {
		@Override
		public int compare(Store.Photo a, Store.Photo b) {
			return a.ts != b.ts ? Integer.compare(b.ts, a.ts) : Long.compare(b.id, a.id);
		}
	};

	private List<ObjectNode> render(List<Store.Photo> photos, Store.User viewer) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Store.Photo p : photos) {
			list.add(Render.photo(s, p, viewer));
		}
		return list;
	}

	private Object popular(Http.Req r) {
		Store.User me = s.maybeAuth(r);
		List<Store.Photo> list = visible(me);
		Collections.sort(list, NEWEST);
		Collections.sort(list, (a, b) -> Integer.compare(b.likes.size(), a.likes.size()));
		return Json.obj("photos", page(render(list, me), r.i("offset", 0), r.i("limit", 30)));
	}

	private Object photos(Http.Req r) {
		Store.User me = s.auth(r);
		List<Store.Photo> list = visible(me);
		int story = r.i("story", -1);
		if (r.has("story") && !r.p("story").matches("-?\\d+")) {
			story = Render.daily(s, Render.today()).id;
		}
		int category = r.i("category", -1);
		long user = r.l("user", -1);
		String tag = r.has("hashtag") ? r.p("hashtag").replace("#", "").toLowerCase(Locale.ROOT) : null;
		for (int i = list.size() - 1; i >= 0; i--) {
			Store.Photo p = list.get(i);
			Data.Story st = s.data.stories.get(p.story);
			boolean keep = (story < 0 || ("story".equals(p.area) && p.story == story))
					&& (category < 0 || (st != null && st.category == category && "story".equals(p.area)))
					&& (user < 0 || p.owner == user) && (tag == null || p.hashtags().contains(tag));
			if (!keep) {
				list.remove(i);
			}
		}
		String sort = r.p("sort", "date");
		Collections.sort(list, NEWEST);
		if ("like".equals(sort)) {
			Collections.sort(list, (a, b) -> Integer.compare(b.likes.size(), a.likes.size()));
		} else if ("trend".equals(sort)) {
			long now = Store.now();
			Collections.sort(list, (a, b) -> Double.compare(trend(b, now), trend(a, now)));
		} else if ("location".equals(sort)) {
			JsonNode here = Json.parse(r.p("location", "{}"));
			double lat = Json.number(here, "latitude", 0);
			double lng = Json.number(here, "longitude", 0);
			list.removeIf(p -> p.location == null || !p.location.has("latitude"));
			Collections.sort(list, (a, b) -> Double.compare(
					Store.distance(lat, lng, a.location.get("latitude").asDouble(), a.location.get("longitude").asDouble()),
					Store.distance(lat, lng, b.location.get("latitude").asDouble(), b.location.get("longitude").asDouble())));
		}
		int min = r.i("min_timestamp", -1);
		int max = r.i("max_timestamp", -1);
		int total = list.size();
		if (min > 0 || max > 0) {
			list.removeIf(p -> (min > 0 && p.ts <= min) || (max > 0 && p.ts >= max));
		}
		ObjectNode photos = page(render(list, me), min > 0 || max > 0 ? 0 : r.i("offset", 0), r.i("limit", 29));
		photos.put("total", total);
		ObjectNode o = Json.obj("photos", photos);
		if (story > 0 && s.data.stories.containsKey(story)) {
			o.put("story", Render.story(s, s.data.stories.get(story), me, true));
		}
		return o;
	}

	/** Likes per hour of age, recent likes weighing most. */
	private static double trend(Store.Photo p, long now) {
		double score = 0;
		for (int at : p.likes.values()) {
			score += 1.0 / (1 + (now - at) / 3600.0);
		}
		return score + 0.01 / (1 + (now - p.ts) / 3600.0);
	}

	// ---- feed ----

	private List<Store.Photo> feedPhotos(Store.User me) {
		List<Store.Photo> list = visible(me);
		list.removeIf(p -> p.owner != me.id && !me.followings.containsKey(p.owner));
		Collections.sort(list, NEWEST);
		return list;
	}

	/** Likes of the viewer's photos by others, and likes given by people the viewer follows. */
	private List<long[]> feedLikes(Store.User me) {
		List<long[]> likes = new ArrayList<long[]>();
		for (Store.Photo p : visible(me)) {
			for (Map.Entry<Long, Integer> like : p.likes.entrySet()) {
				long liker = like.getKey();
				if (liker != me.id && (p.owner == me.id || me.followings.containsKey(liker))) {
					likes.add(new long[] { liker, p.id, like.getValue() });
				}
			}
		}
		Collections.sort(likes, (a, b) -> Long.compare(b[2], a[2]));
		return likes;
	}

	private Object feed(Http.Req r) {
		Store.User me = s.auth(r);
		int min = r.i("min_timestamp", -1);
		int max = r.i("max_timestamp", -1);
		List<String> blocks = new ArrayList<String>();
		for (String b : r.p("blocks", "photo,user_likes").split(",")) {
			blocks.add(b.trim());
		}
		List<ObjectNode> items = new ArrayList<ObjectNode>();
		if (blocks.contains("photo")) {
			List<Store.Photo> photos = feedPhotos(me);
			if (max <= 0 && !photos.isEmpty()) {
				me.feedPhotosSeen = Math.max(me.feedPhotosSeen, photos.get(0).ts);
			}
			for (Store.Photo p : photos) {
				if ((min <= 0 || p.ts > min) && (max <= 0 || p.ts < max)) {
					items.add(Json.obj("type", "photo", "timestamp", p.ts, "photo", Render.photo(s, p, me)));
				}
			}
		}
		if (blocks.contains("user_likes")) {
			List<long[]> likes = feedLikes(me);
			if (max <= 0 && !likes.isEmpty()) {
				me.feedLikesSeen = Math.max(me.feedLikesSeen, (int) likes.get(0)[2]);
			}
			Map<Long, ObjectNode> byUser = new LinkedHashMap<Long, ObjectNode>();
			for (long[] like : likes) {
				if ((min > 0 && like[2] <= min) || (max > 0 && like[2] >= max)) {
					continue;
				}
				ObjectNode block = byUser.get(like[0]);
				if (block == null) {
					block = Json.obj("type", "user_likes", "timestamp", (int) like[2], "user_likes",
							Json.obj("user", Render.user(s, s.users.get(like[0]), me), "photos", Json.arr()));
					byUser.put(like[0], block);
				}
				((ArrayNode) block.get("user_likes").get("photos")).add(Render.photo(s, s.photos.get(like[1]), me));
			}
			items.addAll(byUser.values());
		}
		Collections.sort(items, (a, b) -> Integer.compare(b.get("timestamp").asInt(), a.get("timestamp").asInt()));
		ArrayNode list = Json.arr();
		for (int i = 0; i < items.size() && i < FEED_PAGE; i++) {
			list.add(items.get(i));
		}
		return Json.obj("feed", Json.obj("blocks", list, "more", items.size() > FEED_PAGE));
	}

	private Object counters(Http.Req r) {
		Store.User me = s.auth(r);
		int photos = 0;
		for (Store.Photo p : feedPhotos(me)) {
			if (p.owner != me.id && p.ts > me.feedPhotosSeen) {
				photos++;
			}
		}
		int likes = 0;
		for (long[] like : feedLikes(me)) {
			if (like[2] > me.feedLikesSeen) {
				likes++;
			}
		}
		return Json.obj("counters", Json.obj("photos", photos, "likes", likes));
	}

	// ---- likes and comments ----

	private Object like(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = s.photo(r.needLong("photo"));
		Store.User owner = s.users.get(p.owner);
		s.checkNotBanned(me, owner);
		if (r.flag("like")) {
			if (!p.likes.containsKey(me.id)) {
				p.likes.put(me.id, Store.now());
				s.event(owner, me, 1, p.id, null, null);
				s.checkBadges(owner);
			}
		} else {
			p.likes.remove(me.id);
		}
		return Json.ok();
	}

	private Object comments(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = s.photo(r.needLong("photo"));
		List<Store.Comment> all = Render.liveComments(p);
		int offset = Math.max(0, r.i("offset", 0));
		int limit = r.i("limit", 30);
		int to = Math.max(0, all.size() - offset);
		int from = Math.max(0, to - limit);
		ArrayNode list = Json.arr();
		for (Store.Comment c : all.subList(from, to)) {
			list.add(Render.comment(s, c, me));
		}
		return Json.obj("comments", Json.obj("list", list, "total", all.size(), "more", from > 0));
	}

	private Object addComment(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = s.photo(r.needLong("photo"));
		Store.User owner = s.users.get(p.owner);
		s.checkNotBanned(me, owner);
		String text = r.need("text");
		String type = r.p("type", "text");
		Store.Comment c = s.newComment(p, me, text, type);
		me.comments++;
		s.event(owner, me, 2, p.id, text, type);
		for (Store.User u : s.mentioned(text)) {
			if (u != owner) {
				s.event(u, me, 9, p.id, text, type);
			}
		}
		for (Store.Comment other : Render.liveComments(p)) {
			Store.User author = s.users.get(other.user);
			if (other != c && author != me && author != owner && text.contains("@" + author.name().replace(" ", ""))) {
				s.event(author, me, 5, p.id, text, type);
			}
		}
		s.checkBadges(me);
		return Json.obj("comment", Render.comment(s, c, me));
	}

	private Object deleteComment(Http.Req r) {
		Store.User me = s.auth(r);
		long id = r.needLong("comment");
		// the app's swipe-to-delete sends no photo (photo=-1): the comment's id names it
		long photo = r.l("photo", -1);
		for (Store.Photo each : s.photos.values()) {
			for (Store.Comment c : each.comments) {
				if (photo < 1 && c.id == id) {
					photo = c.photo;
				}
			}
		}
		Store.Photo p = s.photo(photo);
		for (Store.Comment c : p.comments) {
			if (c.id == id && !c.deleted) {
				if (c.user != me.id && p.owner != me.id) {
					throw new Http.ApiError("API_AccessViolation", "not your comment");
				}
				c.deleted = true;
				return Json.ok();
			}
		}
		throw new Http.ApiError("API_ObjectNotFound", "no comment " + id);
	}

	// ---- tribunal ----

	private Object rateList(Http.Req r) {
		Store.User me = s.auth(r);
		List<Store.Photo> list = visible(me);
		list.removeIf(p -> !"inprogress".equals(p.approve) || p.owner == me.id || p.voters.contains(me.id));
		Collections.sort(list, (a, b) -> Integer.compare(a.ts, b.ts));
		Collections.sort(list, (a, b) -> Double.compare(s.users.get(b.owner).ratePoints, s.users.get(a.owner).ratePoints));
		Collections.sort(list, (a, b) -> Boolean.compare(b.rateViews > 0, a.rateViews > 0));
		ArrayNode arr = Json.arr();
		for (int i = 0; i < list.size() && i < 20; i++) {
			arr.add(Render.photo(s, list.get(i), me));
		}
		return Json.obj("photos", arr);
	}

	private Object vote(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = s.photo(r.needLong("photo"));
		int vote = r.i("vote", 0);
		if (p.owner == me.id) {
			throw new Http.ApiError("API_AccessViolation", "you can't vote for your own photo");
		}
		if (!"inprogress".equals(p.approve) || p.voters.contains(me.id) || vote == 0) {
			throw new Http.ApiError("API_Rejected", "the vote is over for this photo");
		}
		long day = Render.today();
		if (me.dailyOpenDay != day) {
			me.dailyOpenDay = (int) day;
			me.battery = Math.max(me.battery, s.data.startBattery);
		}
		if (me.battery <= 0) {
			throw new Http.ApiError("API_AccessDenied", "no charges left");
		}
		me.battery--;
		p.voters.add(me.id);
		if (vote > 0) {
			p.up++;
		} else {
			p.down++;
		}
		if (p.rateViews > 0) {
			p.rateViews--;
		}
		me.votes++;
		me.ratePoints += s.data.votePoints;
		Store.User owner = s.users.get(p.owner);
		s.event(owner, me, vote > 0 ? 10 : 11, p.id, null, null);
		if (p.up + p.down >= s.data.approveVotes) {
			p.approve = p.up > p.down ? "success" : "rejected";
			Store.Event verdict = s.event(owner, null, 12, p.id, p.approve, null);
			verdict.fromN = p.up;
			verdict.toN = p.down;
			if ("success".equals(p.approve)) {
				Data.Story st = s.data.stories.get(p.story);
				if (st != null && st.next != 0) {
					p.unlockedStory = st.next;
				}
				s.reward(owner, "approved");
				s.checkBadges(owner);
			}
		}
		s.checkBadges(me);
		return Json.ok();
	}

	private Object approveStatus(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Photo p = own(me, r);
		String status = r.need("status");
		if ("no".equals(status)) {
			if ("inprogress".equals(p.approve)) {
				p.approve = null;
			}
			p.verdictSeen = true;
		} else if ("yes".equals(status)) {
			p.verdictSeen = true;
		} else {
			throw new Http.ApiError("API_WrongParams", "status is yes or no");
		}
		return Json.ok();
	}
}
