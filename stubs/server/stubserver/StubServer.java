/*
 * Stand-in for the app's API server (http://api.service.example/api/v2/ and /api/, the long polls
 * on https://lpoll.snapshare.example, contact scan on photoshare.example, the img.*.example image
 * hosts and the web pages the app links to) and for the outside services it also stands in for
 * (Facebook, VK, Twitter, Foursquare, Google Maps): a small working replacement that keeps its
 * state in memory, starting empty but for the data files in stubs/server/data.
 *
 * It listens on this machine at the ports the app's URLs imply (80 for http, 443 for https, with
 * the certificate target/stub-server.jks that the build makes). The app's URLs stay as written:
 * a run points the host names at 127.0.0.1 with -Djdk.net.hosts.file=target/stub-hosts and trusts
 * the certificate with -Djavax.net.ssl.trustStore=target/stub-server.jks (pom.xml sets both for
 * the tests). Tests call StubServer.start(); by hand: see README.md, "Stand-in server".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;

public final class StubServer {
	/** Host names the app reaches over http (port 80). */
	public static final String[] HTTP_HOSTS = { "api.service.example", "photoshare.example", "photos.example",
			"test.photos.example", "pics.example", "photoapp.example", "app-site.example", "img.photos.example",
			"img.photoapp.example", "img.picture-service.example", "img.sample-host.example", "img.sticker-host.example",
			"img.photocards.example", "maps.google.com", "maps.googleapis.com" };
	/** Host names the app reaches over https (port 443); the certificate names each of them. */
	public static final String[] HTTPS_HOSTS = { "lpoll.snapshare.example", "graph.facebook.com", "www.facebook.com",
			"m.facebook.com", "api.vk.com", "oauth.vk.com", "api.twitter.com", "api.foursquare.com" };
	static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

	/** One host's handler. */
	interface Site {
		Http.Resp handle(Http.Req r) throws Exception;
	}

	/** An endpoint of the API: answers a JsonNode, or a Resp of its own. */
	interface Route {
		Object handle(Http.Req r) throws Exception;
	}

	/** The endpoints under one base path, each run under the store's lock unless marked free. */
	static final class Router {
		private final Map<String, Route> routes = new HashMap<String, Route>();
		private final Set<String> unlocked = new HashSet<String>();
		private final Store store;

		Router(Store store) {
			this.store = store;
		}

		void add(String path, Route route) {
			routes.put(path, route);
		}

		/** An endpoint that takes the lock itself (the long polls, which wait). */
		void addUnlocked(String path, Route route) {
			routes.put(path, route);
			unlocked.add(path);
		}

		Http.Resp dispatch(String path, Http.Req r) throws Exception {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			Route route = routes.get(path);
			if (route == null) {
				return Http.Resp.notFound(path);
			}
			Object out;
			try {
				if (unlocked.contains(path)) {
					out = route.handle(r);
				} else {
					synchronized (store) {
						out = route.handle(r);
					}
				}
			} catch (Http.ApiError e) {
				out = Json.obj("error", Json.obj("code", e.code, "info", e.info));
			}
			return out instanceof Http.Resp ? (Http.Resp) out : Http.Resp.json((JsonNode) out);
		}
	}

	private static StubServer running;

	/** Set when this copy of the class only forwards to the copy of the system class loader. */
	private final Class<?> remote;
	private Store store;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private final Map<String, Site> sites = new HashMap<String, Site>();

	private StubServer(Class<?> remote) {
		this.remote = remote;
	}

	/**
	 * Starts the stand-in once per JVM and returns the running instance; later calls return it
	 * again. When this class was loaded by a test's sandbox class loader (Robolectric), the server
	 * runs in the copy of the system class loader, so every sandbox reaches the same state.
	 */
	public static synchronized StubServer start() {
		if (running != null) {
			return running;
		}
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (StubServer.class.getClassLoader() != sys) {
			try {
				Class<?> c = Class.forName(StubServer.class.getName(), true, sys);
				if (c != StubServer.class) {
					c.getMethod("start").invoke(null);
					running = new StubServer(c);
					return running;
				}
			} catch (ClassNotFoundException e) {
				// not on the system class path: run the server in this copy
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("can't start the stand-in server", e);
			}
		}
		StubServer server = new StubServer(null);
		server.open();
		running = server;
		return server;
	}

	/** Stops the running stand-in, if any; its state is gone. */
	public static synchronized void stop() {
		if (running == null) {
			return;
		}
		if (running.remote != null) {
			forward(running.remote, "stop");
		} else {
			running.close();
		}
		running = null;
	}

	/** The last mail the stand-in sent to an address (subject, empty line, body), or null. */
	public static synchronized String lastMail(String to) {
		if (running == null) {
			return null;
		}
		if (running.remote != null) {
			return (String) forward(running.remote, "lastMail", to);
		}
		return running.store.mail.last(to);
	}

	/**
	 * The last record of a kind the stand-in kept (purchases, complaints, invites, shares,
	 * "device") as JSON, or null.
	 */
	public static synchronized String lastRecord(String kind) {
		if (running == null) {
			return null;
		}
		if (running.remote != null) {
			return (String) forward(running.remote, "lastRecord", kind);
		}
		synchronized (running.store) {
			for (int i = running.store.records.size() - 1; i >= 0; i--) {
				if (kind.equals(running.store.records.get(i).get("kind").asText())) {
					return running.store.records.get(i).toString();
				}
			}
		}
		return null;
	}

	private static Object forward(Class<?> c, String method, String... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return c.getMethod(method, types).invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open() {
		System.setProperty("java.awt.headless", "true");
		store = new Store(new Data(Data.locate()));
		Router v2 = new Router(store);
		Router v1 = new Router(store);
		Router lpoll = new Router(store);
		Router scan = new Router(store);
		ApiAccounts.register(v2, store);
		ApiPhotos.register(v2, store);
		ApiDialogs.register(v2, v1, lpoll, store);
		ApiMore.register(v2, scan, store);
		sites.put("api.service.example", r -> {
			if (r.path.startsWith("/api/v2/")) {
				return v2.dispatch(r.path.substring(8), r);
			} else if (r.path.startsWith("/api/")) {
				return v1.dispatch(r.path.substring(5), r);
			}
			return Http.Resp.notFound(r.path);
		});
		sites.put("lpoll.snapshare.example",
				r -> r.path.startsWith("/api/") ? lpoll.dispatch(r.path.substring(5), r) : Http.Resp.notFound(r.path));
		Outside.register(sites, store);
		Site pages = sites.get("photoshare.example");
		sites.put("photoshare.example",
				r -> r.path.startsWith("/api/v2/") ? scan.dispatch(r.path.substring(8), r) : pages.handle(r));
		for (String host : HTTP_HOSTS) {
			if (host.startsWith("img.")) {
				sites.put(host, r -> Images.serve(store, r));
			}
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		// Binds only the loopback address, so unlike the real hosts it is reached only from this
		// machine, through names the hosts file maps to 127.0.0.1.
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("stubserver.httpPort", 80)), 64);
			http.createContext("/", this::exchange);
			http.setExecutor(pool);
			http.start();
			https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stubserver.httpsPort", 443)), 64);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", this::exchange);
			https.setExecutor(pool);
			https.start();
		} catch (Exception e) {
			close();
			throw new IllegalStateException("can't open the stand-in server's ports: " + e, e);
		}
	}

	private void close() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** The keystore: system property stubserver.keystore, else target/stub-server.jks. */
	private static SSLContext sslContext() throws Exception {
		File file = new File(System.getProperty("stubserver.keystore", "target/stub-server.jks"));
		if (!file.isFile()) {
			File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			file = new File(classes.getParentFile(), "stub-server.jks");
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void exchange(HttpExchange ex) {
		try {
			Http.Req r = new Http.Req(ex);
			Site site = sites.get(r.host);
			Http.Resp resp;
			try {
				resp = site == null ? Http.Resp.notFound(r.host) : site.handle(r);
			} catch (Http.ApiError e) {
				resp = Http.Resp.json(Json.obj("error", Json.obj("code", e.code, "info", e.info)));
			}
			if (Boolean.getBoolean("stubserver.log")) {
				System.out.println("[stubserver] " + r.method + " " + r.host + r.path + " -> " + resp.status);
			}
			resp.send(ex);
		} catch (Throwable t) {
			System.err.println("[stubserver] " + ex.getRequestURI() + ": " + t);
			t.printStackTrace();
			try {
				Http.Resp r = Http.Resp.json(Json.obj("error", Json.obj("code", "API_ServerError", "info", String.valueOf(t))));
				r.status = 500;
				r.send(ex);
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** Starts the stand-in by hand and keeps it running until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in server running. http (port " + Integer.getInteger("stubserver.httpPort", 80) + "): "
				+ String.join(" ", HTTP_HOSTS));
		System.out.println("https (port " + Integer.getInteger("stubserver.httpsPort", 443) + "): "
				+ String.join(" ", HTTPS_HOSTS));
		Thread.currentThread().join();
	}
}
