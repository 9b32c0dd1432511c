/*
 * Stand-in for the app's image hosts (img.photos.example and the other img.*.example hosts) and
 * the static map image of maps.google.com. Uploaded photos are served back under their photo URLs,
 * cut to the size the URL asks for; avatars, profile promo cards, stickers, badge, story and
 * category icons, promo banners and maps are plain generated pictures.
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Images {
	private static final Pattern SIZE = Pattern.compile("/(\\d{1,4})x(\\d{1,4})/");
	private static final Pattern FILE = Pattern.compile("/([\\w.\\-]+)\\.(png|jpg|jpeg|gif)$");
	private static final Map<String, byte[]> CACHE = new LinkedHashMap<String, byte[]>(64, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			return size() > 256;
		}
	};

	private Images() {
	}

	/** Any img.*.example request. */
	static Http.Resp serve(Store s, Http.Req r) throws IOException {
		Matcher f = FILE.matcher(r.path);
		if (!f.find()) {
			return notFound();
		}
		String name = f.group(1);
		String ext = f.group(2).toLowerCase(Locale.ROOT);
		Matcher sz = SIZE.matcher(r.path);
		int w = sz.find() ? Integer.parseInt(sz.group(1)) : 0;
		int h = w > 0 ? Integer.parseInt(sz.group(2)) : 0;
		if (r.host.equals("img.photos.example")) {
			if (r.path.startsWith("/photo/")) {
				return photo(s, name, w, h);
			} else if (r.path.startsWith("/avatar/")) {
				String label;
				synchronized (s) {
					Store.User u = s.users.get(parseLong(name));
					label = u == null ? "?" : initials(u.name());
				}
				return image(placeholder(w, h, name, label), ext);
			} else if (r.path.startsWith("/promo/")) {
				return promo(s, parseLong(name), w, h);
			}
		}
		int side = w > 0 ? w : iconSide(r.path);
		return image(placeholder(side, h > 0 ? h : side, r.host + r.path, ""), ext);
	}

	private static int iconSide(String path) {
		return path.contains("xxhdpi") ? 144 : path.contains("xhdpi") ? 96 : path.contains("hdpi") ? 72 : 48;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Http.Resp notFound() {
		Http.Resp r = Http.Resp.text("text/plain", "not found");
		r.status = 404;
		return r;
	}

	private static Http.Resp photo(Store s, String name, int w, int h) throws IOException {
		byte[] data;
		synchronized (s) {
			Store.Photo p = s.photos.get(parseLong(name));
			data = p == null || p.deleted ? null : p.data;
		}
		if (data == null) {
			return notFound();
		}
		String key = name + ":" + w + "x" + h;
		byte[] out;
		synchronized (CACHE) {
			out = CACHE.get(key);
		}
		if (out == null) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				return Http.Resp.bytes("image/jpeg", data);
			}
			out = encode(w > 0 ? fit(img, w, h) : img, "jpg");
			synchronized (CACHE) {
				CACHE.put(key, out);
			}
		}
		return Http.Resp.bytes("image/jpeg", out);
	}

	/** Scales to cover w×h and cuts the middle, as square thumbnails are. */
	static BufferedImage fit(BufferedImage src, int w, int h) {
		double scale = Math.max(w / (double) src.getWidth(), h / (double) src.getHeight());
		int sw = (int) Math.round(w / scale);
		int sh = (int) Math.round(h / scale);
		int sx = (src.getWidth() - sw) / 2;
		int sy = (src.getHeight() - sh) / 2;
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
		g.dispose();
		return dst;
	}

	private static Http.Resp promo(Store s, long promoId, int w, int h) throws IOException {
		String name;
		byte[] avatar = null;
		synchronized (s) {
			Store.User u = s.users.get(promoId / 1000);
			if (u == null || u.promoId != promoId) {
				return notFound();
			}
			name = u.name();
			Store.Photo p = u.avatar == 0 ? null : s.photos.get(u.avatar);
			if (p != null && !p.deleted) {
				avatar = p.data;
			}
		}
		w = w > 0 ? w : 640;
		h = h > 0 ? h : w;
		BufferedImage card = placeholder(w, h, "promo" + promoId, "");
		Graphics2D g = card.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		BufferedImage face = avatar == null ? null : ImageIO.read(new ByteArrayInputStream(avatar));
		int side = Math.min(w, h) / 2;
		if (face != null) {
			g.drawImage(fit(face, side, side), (w - side) / 2, h / 8, null);
		}
		text(g, name, w, h * 3 / 4, Math.max(12, h / 12));
		text(g, "PelnoNex", w, h * 7 / 8, Math.max(10, h / 18));
		g.dispose();
		return image(card, "jpg");
	}

	/** maps.google.com/maps/api/staticmap: a grid with a marker in the middle, of the asked size. */
	static Http.Resp staticMap(Http.Req r) throws IOException {
		String[] size = r.p("size", "320x240").split("x");
		int w = Math.min(1280, Math.max(1, Integer.parseInt(size[0].trim())));
		int h = size.length > 1 ? Math.min(1280, Math.max(1, Integer.parseInt(size[1].trim()))) : w;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0xFFFFFF));
		g.setStroke(new BasicStroke(4));
		int step = Math.max(16, 256 >> Math.max(0, 15 - r.i("zoom", 15)));
		for (int x = (w / 2) % step; x < w; x += step) {
			g.drawLine(x, 0, x, h);
		}
		for (int y = (h / 2) % step; y < h; y += step) {
			g.drawLine(0, y, w, y);
		}
		if (r.has("markers") || r.has("center")) {
			g.setColor(new Color(0xD03030));
			g.fillOval(w / 2 - 8, h / 2 - 8, 16, 16);
		}
		g.dispose();
		return image(img, "png");
	}

	static BufferedImage placeholder(int w, int h, String seed, String label) {
		w = w > 0 ? w : 64;
		h = h > 0 ? h : w;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (seed.hashCode() & 0xffff) / 65536f;
		g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(hue, 0.6f, 0.6f));
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		if (!label.isEmpty()) {
			text(g, label, w, h / 2 + h / 8, Math.max(8, h / 4));
		}
		g.dispose();
		return img;
	}

	private static void text(Graphics2D g, String text, int w, int baseline, int size) {
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, Math.max(0, (w - fm.stringWidth(text)) / 2), baseline);
	}

	private static String initials(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.trim().split("\\s+")) {
			if (!part.isEmpty() && sb.length() < 2) {
				sb.append(Character.toUpperCase(part.charAt(0)));
			}
		}
		return sb.length() == 0 ? "?" : sb.toString();
	}

	private static Http.Resp image(BufferedImage img, String ext) throws IOException {
		String format = ext.startsWith("jp") ? "jpg" : ext;
		return Http.Resp.bytes("image/" + ("jpg".equals(format) ? "jpeg" : format), encode(img, format));
	}

	static byte[] encode(BufferedImage img, String format) throws IOException {
		if (("jpg".equals(format) || "gif".equals(format)) && img.getType() != BufferedImage.TYPE_INT_RGB) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = rgb;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
