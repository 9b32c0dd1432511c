/*
 * Stand-in for the app's API server and the outside services it also stands in for. This file:
 * the plain data the stand-in ships and reads at start (stubs/server/data/*.json): story
 * categories and daily stories, store products, promo banners, badges, rewards and a small table
 * of places.
 */
package stubserver;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

final class Data {
	static final class Story {
		int id;
		int category;
		String name;
		String description;
		String text;
		int icon;
		int level;
		int next;
		boolean daily;
	}

	static final class Category {
		int id;
		String name;
		int icon;
		final List<Story> stories = new ArrayList<Story>();
	}

	static final class Product {
		String code;
		String purchaseId;
		String group;
		double sale;
		int months;
		int charges;
		int views;
	}

	static final class Badge {
		int root;
		String code;
		String name;
		int color;
		String counter;
		final List<int[]> levels = new ArrayList<int[]>();
		final List<String> descriptions = new ArrayList<String>();
	}

	static final class Place {
		String id;
		String name;
		double lat;
		double lng;
		String city;
		String country;
		String address;
	}

	final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	final Map<Integer, Story> stories = new LinkedHashMap<Integer, Story>();
	final List<Story> dailyPool = new ArrayList<Story>();
	final Map<String, Product> products = new LinkedHashMap<String, Product>();
	final JsonNode promos;
	final List<Badge> badges = new ArrayList<Badge>();
	final JsonNode simpleRewards;
	final JsonNode dailyRewards;
	final double votePoints;
	final int approveVotes;
	final int startBattery;
	final int freeSms;
	final List<Place> places = new ArrayList<Place>();

	Data(File dir) {
		JsonNode st = Json.read(new File(dir, "stories.json"));
		for (JsonNode c : st.get("categories")) {
			Category cat = new Category();
			cat.id = c.get("id").asInt();
			cat.name = c.get("name").asText();
			cat.icon = Json.integer(c, "icon", 0);
			for (JsonNode s : c.get("stories")) {
				Story story = story(s);
				story.category = cat.id;
				cat.stories.add(story);
				stories.put(story.id, story);
			}
			categories.put(cat.id, cat);
		}
		for (JsonNode s : st.get("daily")) {
			Story story = story(s);
			story.daily = true;
			dailyPool.add(story);
			stories.put(story.id, story);
		}
		JsonNode pr = Json.read(new File(dir, "products.json"));
		for (Iterator<String> groups = pr.getFieldNames(); groups.hasNext();) {
			String group = groups.next();
			for (JsonNode p : pr.get(group)) {
				Product product = new Product();
				product.code = p.get("code").asText();
				product.purchaseId = p.get("purchase_id").asText();
				product.group = group;
				product.sale = Json.number(p, "sale", 0);
				product.months = Json.integer(p, "months", 0);
				product.charges = Json.integer(p, "charges", 0);
				product.views = Json.integer(p, "views", 0);
				products.put(product.code, product);
			}
		}
		promos = Json.read(new File(dir, "promos.json"));
		for (JsonNode b : Json.read(new File(dir, "badges.json"))) {
			Badge badge = new Badge();
			badge.root = b.get("root").asInt();
			badge.code = b.get("code").asText();
			badge.name = b.get("name").asText();
			badge.color = Json.integer(b, "color", 0);
			badge.counter = b.get("counter").asText();
			for (JsonNode l : b.get("levels")) {
				badge.levels.add(new int[] { l.get("id").asInt(), l.get("target").asInt() });
				badge.descriptions.add(Json.text(l, "description", ""));
			}
			badges.add(badge);
		}
		JsonNode rw = Json.read(new File(dir, "rewards.json"));
		simpleRewards = rw.get("simple");
		dailyRewards = rw.get("daily");
		votePoints = Json.number(rw, "vote_points", 0.5);
		approveVotes = Json.integer(rw, "approve_votes", 5);
		startBattery = Json.integer(rw, "start_battery", 10);
		freeSms = Json.integer(rw, "free_sms", 5);
		for (JsonNode p : Json.read(new File(dir, "places.json"))) {
			Place place = new Place();
			place.id = p.get("id").asText();
			place.name = p.get("name").asText();
			place.lat = p.get("lat").asDouble();
			place.lng = p.get("lng").asDouble();
			place.city = Json.text(p, "city", null);
			place.country = Json.text(p, "country", null);
			place.address = Json.text(p, "address", null);
			places.add(place);
		}
	}

	private static Story story(JsonNode s) {
		Story story = new Story();
		story.id = s.get("id").asInt();
		story.name = s.get("name").asText();
		story.description = Json.text(s, "description", "");
		story.text = Json.text(s, "text", "");
		story.icon = Json.integer(s, "icon", 0);
		story.level = Json.integer(s, "level", 1);
		story.next = Json.integer(s, "next", 0);
		return story;
	}

	/** The story whose next level is this one, or null for a first level. */
	Story previousLevel(Story s) {
		for (Story o : stories.values()) {
			if (o.next == s.id) {
				return o;
			}
		}
		return null;
	}

	Product productByPurchaseId(String purchaseId) {
		for (Product p : products.values()) {
			if (p.purchaseId.equals(purchaseId)) {
				return p;
			}
		}
		return null;
	}

	JsonNode simpleReward(String code) {
		for (JsonNode r : simpleRewards) {
			if (code.equals(r.get("code").asText())) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The data folder: the system property stubserver.data, else stubs/server/data under the
	 * working folder, else found upwards from where the compiled classes lie.
	 */
	static File locate() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null) {
			return new File(prop);
		}
		File here = new File("stubs/server/data");
		if (here.isDirectory()) {
			return here;
		}
		try {
			File f = new File(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; f != null; f = f.getParentFile()) {
				File d = new File(f, "stubs/server/data");
				if (d.isDirectory()) {
					return d;
				}
			}
		} catch (URISyntaxException | RuntimeException e) {
			// fall through to the relative path
		}
		return here;
	}
}
