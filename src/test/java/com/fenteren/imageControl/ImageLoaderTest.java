/*
 * Drives ImageLoader end to end against a local HTTP server and the Robolectric main looper. setUp
 * starts a server that counts requests per path, serves a small generated PNG for paths ending in
 * /photo.png and returns 404 for all others. It then gives the loader a memory and disk cache. The
 * tests load from a URL, a resource id and an asset path into CacheableImageView objects and poll
 * with await, which idles the main looper so posted results reach the views. Request counts show
 * whether the cache or the network supplied an image.
 */
package com.fenteren.imageControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 85: images reach a CacheableImageView through ImageLoader as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Written by the server's handler thread and read by the test thread, so it is a concurrent
     * map; keys are request paths.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    private Application app;
    private ImageLoader loader;

    @Before
    public void setUp() throws Exception {
        final byte[] png = png(3, 2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            boolean found = path.endsWith("/photo.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) {
                    os.write(png);
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // as Storage.initBitmapCache does; the loader is a process-wide singleton, so its cache is
        // set once
        ContentLruCache.Builder b = new ContentLruCache.Builder(app);
        b.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize(0.375f);
        b.setDiskCacheEnabled(true).setDiskCacheLocation(new File(app.getCacheDir(), "WHP_CACHE"));
        try {
            ImageLoader.getInstance(app).setCache(b.build());
        } catch (IllegalStateException alreadySet) {
            // an earlier test of this process set it
        }
        loader = ImageLoader.getWrappedInstance(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void urlImageIsServedFromMemoryThenFromDiskWithoutNewDownload() throws Exception {
        // The nanoTime segment makes each run's URL new, so neither the caches nor the hit count
        // carry over from other tests in the process.
        String url = baseUrl + "/" + System.nanoTime() + "/photo.png";
        String path = url.substring(baseUrl.length());

        CacheableImageView first = new CacheableImageView(app);
        loader.loadImage(url, first);
        CacheableBitmapDrawable downloaded = awaitDrawable(first);
        assertEquals(3, downloaded.getBitmap().getWidth());
        // 3 is the width that png(3, 2) produced, and one hit means one download.
        assertEquals(1, hits.get(path).get());

        CacheableImageView second = new CacheableImageView(app);
        loader.loadImage(url, second);
        // Checked right after loadImage without idling, so the memory cache must put the same
        // drawable on the view immediately.
        assertSame(downloaded, second.getDrawable());

        // Emptying memory leaves only the disk cache: the third view must get a new drawable of
        // height 2, and a hit count still at 1 shows that no new request was made.
        loader.clearMemoryCache();
        CacheableImageView third = new CacheableImageView(app);
        loader.loadImage(url, third);
        CacheableBitmapDrawable fromDisk = awaitDrawable(third);
        assertNotSame(downloaded, fromDisk);
        assertEquals(2, fromDisk.getBitmap().getHeight());
        assertEquals(1, hits.get(path).get());
    }

    @Test
    public void resourceIdAndAssetPathImagesReachTheView() throws Exception {
        Resources res = app.getResources();
        CacheableImageView fromResource = new CacheableImageView(app);
        // Expected sizes come from decoding the same resource and asset directly with
        // BitmapFactory.
        loader.loadImage(res, android.R.drawable.star_big_on, fromResource);
        Bitmap expected = BitmapFactory.decodeResource(res, android.R.drawable.star_big_on);
        assertEquals(expected.getWidth(), awaitDrawable(fromResource).getBitmap().getWidth());

        String asset = "images/android-logo-mask.png";
        CacheableImageView fromAssets = new CacheableImageView(app);
        loader.loadImageFromAssets(res, asset, fromAssets);
        expected = BitmapFactory.decodeStream(res.getAssets().open(asset));
        assertEquals(expected.getHeight(), awaitDrawable(fromAssets).getBitmap().getHeight());
    }

    @Test
    public void failedDownloadLeavesTheStubImage() throws Exception {
        // Any path that does not end in /photo.png gets a 404 from the server.
        String path = "/" + System.nanoTime() + "/missing.png";
        int stub = android.R.drawable.star_big_off;
        DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(stub).cacheOnDisc().build();

        CacheableImageView view = new CacheableImageView(app);
        loader.loadImage(baseUrl + path, view, options);
        // The first drawable to appear is expected to be the stub, shown before the download
        // fails.
        CacheableBitmapDrawable shown = awaitDrawable(view);
        // Waits until the request has reached the server, then allows 200 ms and one more idle for
        // any late result to reach the view.
        await(() -> hits.containsKey(path));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // The view must still hold the stub, and its key must be the disk cache key for the stub's
        // resource URI.
        assertSame(shown, view.getDrawable());
        assertEquals(ContentLruCache.transformUrlForDiskCacheKey(Utils.getResourceUri(stub), null), shown.getKey());
    }

    private CacheableBitmapDrawable awaitDrawable(CacheableImageView view) throws Exception {
        await(() -> view.getDrawable() != null);
        assertTrue(view.getDrawable() instanceof CacheableBitmapDrawable);
        return (CacheableBitmapDrawable) view.getDrawable();
    }

    /**
     * Idles before each check so work posted to the main looper is done before the condition is
     * tested; polls every 10 ms and fails after 10 s.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Encodes a width×height ARGB image as PNG bytes, with one pixel set and the rest left
     * transparent.
     */
    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xffff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
