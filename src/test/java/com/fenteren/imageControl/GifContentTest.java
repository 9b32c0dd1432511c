/*
 * Checks that a GIF fetched over HTTP ends up in a ContentView as animated content. A local HTTP
 * server returns the bytes of the anim.gif test resource for every path. The shared loader's cache
 * is set up with memory and disk caching, and a task built by LoadContentTaskFactory for a .gif
 * URL is run. The main looper is then idled until the view holds content.
 */
package com.fenteren.imageControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnonex.loader.LoadContentTaskFactory;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.content.CacheableGifContent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GifContentTest {
    @Test
    public void gifLoadsAsAnimatedContent() throws Exception {
        byte[] gif;
        try (InputStream is = getClass().getResourceAsStream("/com/pelnonex/loader/anim.gif")) { gif = is.readAllBytes(); }
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, gif.length); try (OutputStream os = ex.getResponseBody()) { os.write(gif); } });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ContentLruCache.Builder b = new ContentLruCache.Builder(app);
            b.setMemoryCacheEnabled(true).setDiskCacheEnabled(true).setDiskCacheLocation(new File(app.getCacheDir(), "WHP_CACHE"));
            // An IllegalStateException here is ignored, leaving in place whatever cache the loader
            // already has.
            try { ImageLoader.getInstance(app).setCache(b.build()); } catch (IllegalStateException alreadySet) { }
            ContentView view = new ContentView(app);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/smile.gif";
            ContentLoadTask.Builder<com.pelnonex.view.content.CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(app, url);
            builder.setView(view);
            ImageLoader.getWrappedInstance(app).loadContent(builder.build());
            long end = System.currentTimeMillis() + 10000;
            // Idles the main looper so callbacks the loader posts there can run, polling every 10
            // ms for up to 10 s; the assertion message then shows what the view holds.
            while (view.getContent() == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
            assertTrue(String.valueOf(view.getContent()), view.getContent() instanceof CacheableGifContent);
            assertEquals(16, view.getContent().getIntrinsicWidth());
        } finally { server.stop(0); }
    }
}
