/*
 * Stand-in for the app's API server and the outside services it also stands in for. This file:
 * the state the stand-in keeps in memory (accounts, tokens, photos, likes, comments, follows,
 * events, dialogs, rewards, badges, purchases, mail) and the rules shared by its endpoints. All
 * of it is guarded by the Store's own lock; long polls wait on that lock for news.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

final class Store {
	static final String[] SETTINGS = { "email_daily", "email_news", "email_messages", "email_comments",
			"email_followers", "email_mentions", "push_likes", "push_followers", "push_comments", "push_messages",
			"push_mentions", "opengraph" };
	static final String[] NETWORKS = { "facebook", "twitter", "vkontakte" };

	static final class User {
		long id;
		String login;
		String passw;
		String first = "";
		String last = "";
		String bio = "";
		boolean pending;
		String confirmCode;
		String resetCode;
		String checkCode;
		String removeToken;
		boolean deleted;
		boolean newUser = true;
		int created;
		long avatar;
		long bg;
		/** network name (facebook, twitter, vkontakte) to the linked outside identity. */
		final Map<String, Social.Identity> links = new LinkedHashMap<String, Social.Identity>();
		final Map<String, Boolean> settings = new LinkedHashMap<String, Boolean>();
		boolean appRated;
		boolean congratsSeen;
		int color; // 0: no colour chosen (the app clears the name colour)
		boolean glow;
		long awesomeUntil;
		double ratePoints;
		int battery;
		int freeSms;
		long lastActivity;
		final Set<Long> banned = new HashSet<Long>();
		final LinkedHashMap<Long, Integer> followings = new LinkedHashMap<Long, Integer>();
		final LinkedHashMap<Long, Integer> followers = new LinkedHashMap<Long, Integer>();
		String pushToken;
		String locale;
		String timezone;
		int feedPhotosSeen;
		int feedLikesSeen;
		int invites;
		int votes;
		int messages;
		int comments;
		/** earned badge level id to "still new". */
		final Map<Integer, Boolean> badges = new LinkedHashMap<Integer, Boolean>();
		final Set<String> rewardedOnce = new HashSet<String>();
		long dailyLastDay = -1;
		int dailyStreak;
		int dailyOpenDay;
		final List<String> owned = new ArrayList<String>();
		final Set<Integer> unlocked = new HashSet<Integer>();
		long promoId;

		String name() {
			return (first + " " + last).trim();
		}

		boolean awesome() {
			return awesomeUntil > System.currentTimeMillis() / 1000;
		}
	}

	static final class Photo {
		long id;
		long owner;
		String caption = "";
		int ts;
		String area = "timeline";
		int story;
		JsonNode location;
		boolean layout;
		byte[] data;
		boolean deleted;
		final LinkedHashMap<Long, Integer> likes = new LinkedHashMap<Long, Integer>();
		final List<Comment> comments = new ArrayList<Comment>();
		String approve;
		int up;
		int down;
		final Set<Long> voters = new HashSet<Long>();
		int rateViews;
		int unlockedStory;
		/** The owner has seen the verdict, or took the photo out of the vote. */
		boolean verdictSeen;
		long dialog;

		boolean listed() {
			return !deleted && ("timeline".equals(area) || "story".equals(area));
		}

		List<String> hashtags() {
			List<String> tags = new ArrayList<String>();
			Matcher m = HASHTAG.matcher(caption);
			while (m.find()) {
				tags.add(m.group(1).toLowerCase(Locale.ROOT));
			}
			return tags;
		}
	}

	static final class Comment {
		long id;
		long photo;
		long user;
		String text;
		String type;
		int ts;
		boolean deleted;
	}

	/** Something a long poll can deliver: events and rewards to one user, dialog news. */
	abstract static class News {
		long seq;
		long at;
		long to;
	}

	static final class Event extends News {
		long id;
		/** A message event's dialog: the app takes a type-6 event's id for its dialog's. */
		long dialog;
		long from;
		int type;
		long photo;
		String val;
		String valType;
		int ts;
		boolean isNew = true;
		int fromN;
		int toN;
	}

	static final class Reward extends News {
		ObjectNode json;
	}

	static final class Message extends News {
		long id;
		long dialog;
		long user;
		String type;
		String text;
		String url;
		int ts;
		boolean deleted;
	}

	/** A dialog that went away for one member (left on another device). */
	static final class DialogGone extends News {
		long dialog;
	}

	static final class Dialog {
		long id;
		final List<Long> users = new ArrayList<Long>();
		final Map<Long, Boolean> alive = new HashMap<Long, Boolean>();
		final List<Message> messages = new ArrayList<Message>();
		final Map<Long, Long> acked = new HashMap<Long, Long>();
		final Map<Long, Long> cleared = new HashMap<Long, Long>();
		int ts;

		long other(long me) {
			for (long u : users) {
				if (u != me) {
					return u;
				}
			}
			return me;
		}
	}

	static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
	static final Pattern MENTION = Pattern.compile("@([\\p{L}\\p{N}_.\\-]+)");

	final Data data;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, Long> tokens = new HashMap<String, Long>();
	final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();
	final Map<Long, Dialog> dialogs = new LinkedHashMap<Long, Dialog>();
	final List<News> news = new ArrayList<News>();
	final List<Event> events = new ArrayList<Event>();
	/** Purchases, complaints, invites, shares and devices as their requests carried them. */
	final List<ObjectNode> records = new ArrayList<ObjectNode>();
	final Mailbox mail = new Mailbox();
	final Social social = new Social();
	/**
	 * The long poll cursor of each user and channel ("events:7", "dialogs:7"): the last news
	 * answered, and when.
	 */
	final Map<String, long[]> cursors = new HashMap<String, long[]>();
	/** A poll that follows its previous answer within this time goes on from that answer. */
	static final long POLL_GAP_MILLIS = 10000;
	private long seq;
	private long nextUser = 1;
	private long nextPhoto = 1;
	private long nextComment = 1;
	private long nextEvent = 1;
	private long nextDialog = 1;
	private long nextMessage = 1;
	private final SecureRandom random = new SecureRandom();

	Store(Data data) {
		this.data = data;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	String code(int len) {
		String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/** Great-circle distance in meters. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- accounts ----

	User newUser(String first, String last) {
		User u = new User();
		u.id = nextUser++;
		u.first = first == null ? "" : first;
		u.last = last == null ? "" : last;
		u.created = now();
		u.battery = data.startBattery;
		u.freeSms = data.freeSms;
		for (String s : SETTINGS) {
			u.settings.put(s, !"opengraph".equals(s));
		}
		users.put(u.id, u);
		return u;
	}

	User byLogin(String login) {
		if (login == null) {
			return null;
		}
		for (User u : users.values()) {
			if (!u.deleted && login.equalsIgnoreCase(u.login)) {
				return u;
			}
		}
		return null;
	}

	User byLink(String network, String socialId) {
		for (User u : users.values()) {
			Social.Identity i = u.links.get(network);
			if (!u.deleted && i != null && i.id.equals(socialId)) {
				return u;
			}
		}
		return null;
	}

	String issueToken(User u) {
		String t = code(32);
		tokens.put(t, u.id);
		return t;
	}

	/** The caller named by the uid and token parameters, or API_AuthFailed. */
	User auth(Http.Req r) {
		String token = r.p("token");
		Long uid = token == null ? null : tokens.get(token);
		User u = uid == null ? null : users.get(uid);
		if (u == null || u.deleted || u.pending || (r.has("uid") && r.l("uid", -1) != u.id)) {
			throw new Http.ApiError("API_AuthFailed", "wrong or missing token");
		}
		u.lastActivity = System.currentTimeMillis() / 1000;
		return u;
	}

	/** The caller if the request carries a valid token, else null (for calls that need none). */
	User maybeAuth(Http.Req r) {
		try {
			return r.has("token") ? auth(r) : null;
		} catch (Http.ApiError e) {
			return null;
		}
	}

	User user(long id) {
		User u = users.get(id);
		if (u == null || u.deleted || u.pending) {
			throw new Http.ApiError("API_ObjectNotFound", "no user " + id);
		}
		return u;
	}

	Photo photo(long id) {
		Photo p = photos.get(id);
		if (p == null || p.deleted) {
			throw new Http.ApiError("API_ObjectNotFound", "no photo " + id);
		}
		return p;
	}

	/** API_Banned when the owner of what me acts on has banned me. */
	void checkNotBanned(User me, User owner) {
		if (owner.banned.contains(me.id)) {
			throw new Http.ApiError("API_Banned", owner.name() + " has blocked you");
		}
	}

	Photo newPhoto(User owner, String area) {
		Photo p = new Photo();
		p.id = nextPhoto++;
		p.owner = owner.id;
		p.area = area;
		p.ts = now();
		photos.put(p.id, p);
		return p;
	}

	Comment newComment(Photo p, User u, String text, String type) {
		Comment c = new Comment();
		c.id = nextComment++;
		c.photo = p.id;
		c.user = u.id;
		c.text = text;
		c.type = type;
		c.ts = now();
		p.comments.add(c);
		return c;
	}

	/** Photos of a user that lists show (stories and timeline). */
	int photoCount(User u) {
		int n = 0;
		for (Photo p : photos.values()) {
			if (p.owner == u.id && p.listed()) {
				n++;
			}
		}
		return n;
	}

	int likesReceived(User u) {
		int n = 0;
		for (Photo p : photos.values()) {
			if (p.owner == u.id && !p.deleted) {
				n += p.likes.size();
			}
		}
		return n;
	}

	int approvedCount(User u) {
		int n = 0;
		for (Photo p : photos.values()) {
			if (p.owner == u.id && !p.deleted && "success".equals(p.approve)) {
				n++;
			}
		}
		return n;
	}

	/** Users whose @name (login part before @, or name without spaces) a text mentions. */
	List<User> mentioned(String text) {
		List<User> found = new ArrayList<User>();
		Matcher m = MENTION.matcher(text == null ? "" : text);
		while (m.find()) {
			String tag = m.group(1).toLowerCase(Locale.ROOT);
			for (User u : users.values()) {
				if (u.deleted || u.pending || found.contains(u)) {
					continue;
				}
				String byName = u.name().replace(" ", "").toLowerCase(Locale.ROOT);
				String byLogin = u.login == null ? "" : u.login.toLowerCase(Locale.ROOT).replaceAll("@.*", "");
				if (tag.equals(byName) || tag.equals(byLogin)) {
					found.add(u);
				}
			}
		}
		return found;
	}

	// ---- follows ----

	void follow(User me, User other) {
		if (me.followings.containsKey(other.id)) {
			return;
		}
		int t = now();
		me.followings.put(other.id, t);
		other.followers.put(me.id, t);
		event(other, me, 3, 0, null, null);
		checkBadges(other);
	}

	void unfollow(User me, User other) {
		me.followings.remove(other.id);
		other.followers.remove(me.id);
	}

	// ---- news for long polls ----

	private void publish(News n) {
		n.seq = ++seq;
		n.at = System.currentTimeMillis();
		news.add(n);
		notifyAll();
	}

	Event event(User to, User from, int type, long photo, String val, String valType) {
		if (from != null && to.id == from.id && type != 12) {
			return null;
		}
		Event e = new Event();
		e.id = nextEvent++;
		e.to = to.id;
		e.from = from == null ? 0 : from.id;
		e.type = type;
		e.photo = photo;
		e.val = val;
		e.valType = valType;
		e.ts = now();
		events.add(e);
		publish(e);
		return e;
	}

	/** Grants a reward from rewards.json's simple list; a not repeatable one only once. */
	void reward(User u, String code) {
		JsonNode r = data.simpleReward(code);
		if (r == null) {
			return;
		}
		if (!r.get("is_repeatable").asBoolean() && !u.rewardedOnce.add(code)) {
			return;
		}
		u.ratePoints += r.get("points").asDouble();
		pushReward(u, (ObjectNode) r);
	}

	void pushReward(User u, ObjectNode json) {
		Reward w = new Reward();
		w.to = u.id;
		w.json = json;
		publish(w);
	}

	Message newMessage(Dialog d, User from, String type, String text, String url) {
		Message m = new Message();
		m.id = nextMessage++;
		m.dialog = d.id;
		m.user = from.id;
		m.type = type;
		m.text = text;
		m.url = url;
		m.ts = now();
		d.messages.add(m);
		d.ts = m.ts;
		for (long u : d.users) {
			d.alive.put(u, true);
		}
		publish(m);
		return m;
	}

	void dialogGone(Dialog d, User u) {
		DialogGone g = new DialogGone();
		g.to = u.id;
		g.dialog = d.id;
		publish(g);
	}

	Dialog newDialog(User a, User b) {
		Dialog d = new Dialog();
		d.id = nextDialog++;
		d.users.add(a.id);
		d.users.add(b.id);
		d.alive.put(a.id, true);
		d.alive.put(b.id, true);
		d.ts = now();
		dialogs.put(d.id, d);
		return d;
	}

	/** Whether a piece of news belongs to the given user on the given channel. */
	boolean concerns(News n, User u, boolean dialogChannel) {
		if (n instanceof Message) {
			Message m = (Message) n;
			Dialog d = dialogs.get(m.dialog);
			return dialogChannel && d != null && d.users.contains(u.id) && m.user != u.id;
		}
		if (n instanceof DialogGone) {
			return dialogChannel && n.to == u.id;
		}
		return !dialogChannel && n.to == u.id;
	}

	/**
	 * Waits (holding the request) until news for the user arrives or the timeout passes, and
	 * returns what is new since the client's ts (milliseconds). A poll sent right after the
	 * previous answer (the client's loop) goes on from that answer instead, so nothing that came
	 * in between the two is lost.
	 */
	synchronized List<News> poll(User u, boolean dialogChannel, long ts, long timeoutMillis) {
		String key = (dialogChannel ? "dialogs:" : "events:") + u.id;
		long[] last = cursors.get(key);
		long cursor = 0;
		if (last != null && last[1] >= ts - POLL_GAP_MILLIS) {
			cursor = last[0];
		} else {
			for (News n : news) {
				if (n.at <= ts) {
					cursor = n.seq;
				}
			}
		}
		long deadline = System.currentTimeMillis() + timeoutMillis;
		List<News> found = new ArrayList<News>();
		while (true) {
			for (News n : news) {
				if (n.seq > cursor && concerns(n, u, dialogChannel)) {
					found.add(n);
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (!found.isEmpty() || left <= 0) {
				cursors.put(key, new long[] { found.isEmpty() ? cursor : found.get(found.size() - 1).seq,
						System.currentTimeMillis() });
				return found;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return found;
			}
		}
	}

	// ---- badges ----

	int counter(User u, String counter) {
		switch (counter) {
		case "photos":
			return photoCount(u);
		case "likes_received":
			return likesReceived(u);
		case "messages":
			return u.messages;
		case "comments":
			return u.comments;
		case "followers":
			return u.followers.size();
		case "votes":
			return u.votes;
		case "approved":
			return approvedCount(u);
		case "invites":
			return u.invites;
		default:
			return 0;
		}
	}

	/** Earns every badge level the user's counters now reach; each new one goes to the poll. */
	void checkBadges(User u) {
		for (Data.Badge b : data.badges) {
			int value = counter(u, b.counter);
			for (int i = 0; i < b.levels.size(); i++) {
				int[] level = b.levels.get(i);
				if (value >= level[1] && !u.badges.containsKey(level[0])) {
					u.badges.put(level[0], true);
					ObjectNode json = Render.badge(this, u, b, i);
					json.put("type", "badge");
					json.put("points", 0);
					json.put("is_repeatable", false);
					pushReward(u, json);
				}
			}
		}
	}

	// ---- records ----

	void record(String kind, User u, Http.Req r) {
		ObjectNode o = Json.obj("kind", kind, "user", u == null ? null : u.id, "time", now());
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			if (!"token".equals(p.getKey())) {
				Json.put(o, p.getKey(), p.getValue());
			}
		}
		records.add(o);
	}
}
