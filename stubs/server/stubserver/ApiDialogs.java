/*
 * Stand-in for the app's API server: dialogs on the version-1 base path
 * (http://api.service.example/api/dialog/*), notifications (api/v2/event/*), and the long polls on
 * https://lpoll.snapshare.example (api/dialog/poll/, api/event/poll/), which hold the request
 * until something new arrives for the caller or the timeout passes.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class ApiDialogs {
	private final Store s;

	private ApiDialogs(Store s) {
		this.s = s;
	}

	static void register(StubServer.Router v2, StubServer.Router v1, StubServer.Router lpoll, Store s) {
		ApiDialogs a = new ApiDialogs(s);
		v1.add("dialog/list/", a::list);
		v1.add("dialog/messages/", a::messages);
		v1.add("dialog/enter/", a::enter);
		v1.add("dialog/get/", r -> {
			Store.User me = s.auth(r);
			return Json.obj("dialog", Render.dialog(s, a.member(me, r), me));
		});
		v1.add("dialog/message/add/", a::add);
		v1.add("dialog/message/img/", a::picture);
		v1.add("dialog/message/delete/", r -> {
			Store.User me = s.auth(r);
			Store.Dialog d = a.member(me, r);
			long id = r.needLong("message_id");
			for (Store.Message m : d.messages) {
				if (m.id == id) {
					if (m.user != me.id) {
						throw new Http.ApiError("API_AccessViolation", "not your message");
					}
					m.deleted = true;
					return Json.ok();
				}
			}
			throw new Http.ApiError("API_ObjectNotFound", "no message " + id);
		});
		v1.add("dialog/clear/", r -> {
			Store.User me = s.auth(r);
			Store.Dialog d = a.member(me, r);
			d.cleared.put(me.id, a.lastId(d));
			return Json.ok();
		});
		v1.add("dialog/leave/", r -> {
			Store.User me = s.auth(r);
			Store.Dialog d = a.member(me, r);
			d.alive.put(me.id, false);
			d.cleared.put(me.id, a.lastId(d));
			s.dialogGone(d, me);
			return Json.ok();
		});
		v1.add("dialog/ack/", r -> {
			Store.User me = s.auth(r);
			Store.Dialog d = a.member(me, r);
			long id = r.needLong("message_id");
			Long acked = d.acked.get(me.id);
			d.acked.put(me.id, Math.max(acked == null ? 0 : acked, id));
			return Json.ok();
		});
		v2.add("event/list/", a::events);
		v2.add("event/count/", r -> {
			Store.User me = s.auth(r);
			List<Store.Event> mine = a.mine(me);
			int fresh = 0;
			for (Store.Event e : mine) {
				fresh += e.isNew ? 1 : 0;
			}
			return Json.obj("events", Json.obj("list", Json.arr(), "total", mine.size(), "new_count", fresh));
		});
		v2.add("event/clear/", r -> {
			Store.User me = s.auth(r);
			long last = r.l("last_event_id", -1);
			for (Store.Event e : s.events) {
				if (e.to == me.id && (last < 0 || e.id <= last)) {
					e.isNew = false;
				}
			}
			return Json.ok();
		});
		lpoll.addUnlocked("dialog/poll/", r -> a.poll(r, true));
		lpoll.addUnlocked("event/poll/", r -> a.poll(r, false));
	}

	private Store.Dialog member(Store.User me, Http.Req r) {
		Store.Dialog d = s.dialogs.get(r.needLong("dialog_id"));
		if (d == null) {
			throw new Http.ApiError("API_ObjectNotFound", "no such dialog");
		}
		if (!d.users.contains(me.id)) {
			throw new Http.ApiError("API_AccessViolation", "not your dialog");
		}
		return d;
	}

	private long lastId(Store.Dialog d) {
		return d.messages.isEmpty() ? 0 : d.messages.get(d.messages.size() - 1).id;
	}

	private Object list(Http.Req r) {
		Store.User me = s.auth(r);
		List<Store.Dialog> list = new ArrayList<Store.Dialog>();
		for (Store.Dialog d : s.dialogs.values()) {
			if (d.users.contains(me.id) && Boolean.TRUE.equals(d.alive.get(me.id))
					&& !Render.visible(d, me).isEmpty()) {
				list.add(d);
			}
		}
		Collections.sort(list, (x, y) -> Integer.compare(y.ts, x.ts));
		int offset = Math.max(0, r.i("offset", 0));
		int limit = r.i("limit", 100);
		ArrayNode arr = Json.arr();
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			arr.add(Render.dialog(s, list.get(i), me));
		}
		return Json.obj("total", list.size(), "dialogs", arr);
	}

	/** The newest messages before prev (all when prev is absent), oldest first. */
	private Object messages(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Dialog d = member(me, r);
		long prev = r.l("prev", -1);
		int limit = r.i("limit", 30);
		List<Store.Message> all = Render.visible(d, me);
		if (prev > 0) {
			all.removeIf(m -> m.id >= prev);
		}
		int from = Math.max(0, all.size() - limit);
		ArrayNode arr = Json.arr();
		for (Store.Message m : all.subList(from, all.size())) {
			arr.add(Render.message(d, m, me));
		}
		return Json.obj("messages", arr, "more", from > 0);
	}

	private Object enter(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Dialog d;
		if (r.has("dialog_id")) {
			d = member(me, r);
		} else {
			Store.User other = s.user(r.needLong("user_id"));
			if (other.id == me.id) {
				throw new Http.ApiError("API_WrongParams", "a dialog needs someone else");
			}
			s.checkNotBanned(me, other);
			d = null;
			for (Store.Dialog x : s.dialogs.values()) {
				if (x.users.contains(me.id) && x.users.contains(other.id)) {
					d = x;
				}
			}
			if (d == null) {
				d = s.newDialog(me, other);
			}
		}
		d.alive.put(me.id, true);
		return Json.obj("dialog", Render.dialog(s, d, me));
	}

	private Store.Message send(Store.User me, Store.Dialog d, String type, String text, String url) {
		Store.User other = s.users.get(d.other(me.id));
		if (other == null || other.deleted) {
			throw new Http.ApiError("API_ObjectNotFound", "the other user is gone");
		}
		s.checkNotBanned(me, other);
		Store.Message m = s.newMessage(d, me, type, text, url);
		me.messages++;
		Store.Event e = s.event(other, me, 6, 0, "image".equals(type) ? "" : text, type);
		if (e != null) {
			e.dialog = d.id;
		}
		s.checkBadges(me);
		return m;
	}

	private Object add(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Dialog d = member(me, r);
		String type = r.p("type", "text");
		if (!"text".equals(type) && !"smile".equals(type)) {
			throw new Http.ApiError("API_WrongParams", "type is text or smile");
		}
		Store.Message m = send(me, d, type, r.need("text"), null);
		return Json.obj("message", Render.message(d, m, me));
	}

	private Object picture(Http.Req r) {
		Store.User me = s.auth(r);
		Store.Dialog d = member(me, r);
		Http.Part file = r.files.get("file");
		if (file == null || file.data.length == 0) {
			throw new Http.ApiError("API_WrongParams", "no file");
		}
		Store.Photo p = s.newPhoto(me, "dialog_picture");
		p.data = file.data;
		p.dialog = d.id;
		Store.Message m = send(me, d, "image", r.p("caption", ""), Render.IMG + "/photo/640x640/" + p.id + ".jpg");
		return Json.obj("message", Render.message(d, m, me));
	}

	/** The user's events the notifications list shows: a message (type 6) only reaches the panel, by the poll. */
	private List<Store.Event> mine(Store.User me) {
		List<Store.Event> list = new ArrayList<Store.Event>();
		for (Store.Event e : s.events) {
			if (e.to == me.id && e.type != 6) {
				list.add(0, e);
			}
		}
		return list;
	}

	private Object events(Http.Req r) {
		Store.User me = s.auth(r);
		List<Store.Event> mine = mine(me);
		int offset = Math.max(0, r.i("offset", 0));
		int limit = r.i("limit", 30);
		ArrayNode arr = Json.arr();
		int fresh = 0;
		for (int i = 0; i < mine.size(); i++) {
			fresh += mine.get(i).isNew ? 1 : 0;
			if (i >= offset && i < offset + limit) {
				arr.add(Render.event(s, mine.get(i), me));
			}
		}
		return Json.obj("events", Json.obj("list", arr, "total", mine.size(), "limit", limit, "offset", offset,
				"new_count", fresh));
	}

	/** Seconds a long poll is held at most (system property stubserver.pollSeconds, default 25). */
	static long holdMillis() {
		return Long.getLong("stubserver.pollSeconds", 25) * 1000;
	}

	/**
	 * Runs outside the server's request lock: Store.poll waits on the store itself, so other
	 * requests go on while this one is held.
	 */
	private Object poll(Http.Req r, boolean dialogChannel) {
		Store.User me;
		synchronized (s) {
			me = s.auth(r);
		}
		List<Store.News> found = s.poll(me, dialogChannel, r.l("ts", System.currentTimeMillis()), holdMillis());
		synchronized (s) {
			if (dialogChannel) {
				ObjectNode o = Json.obj();
				for (Store.News n : found) {
					long dialog = n instanceof Store.Message ? ((Store.Message) n).dialog : ((Store.DialogGone) n).dialog;
					Store.Dialog d = s.dialogs.get(dialog);
					ObjectNode entry = (ObjectNode) o.get(String.valueOf(dialog));
					if (entry == null) {
						entry = Json.obj("alive", 1, "messages", Json.arr());
						o.put(String.valueOf(dialog), entry);
					}
					if (n instanceof Store.DialogGone) {
						entry.put("alive", 0);
					} else {
						((ArrayNode) entry.get("messages")).add(Render.message(d, (Store.Message) n, me));
					}
				}
				return o;
			}
			ArrayNode events = Json.arr();
			ArrayNode rewards = Json.arr();
			for (Store.News n : found) {
				if (n instanceof Store.Event) {
					events.add(Render.event(s, (Store.Event) n, me));
				} else if (n instanceof Store.Reward) {
					rewards.add(((Store.Reward) n).json);
				}
			}
			return Json.obj("list", events, "rewards", rewards);
		}
	}
}
