package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.WHPService;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Test helper. Robolectric makes a new Application for each test but keeps static fields, so the
 * app's singletons would still hold an earlier test's Application: restart() brings the app up
 * again on this test's one, as a new process would. The sign-up helpers go through the app's own
 * Intents, WHPService and handlers against the stand-in server.
 */
public final class TestApp {

    /** Keeps the last answer of a request; with no Handler it is called on the sending thread. */
    public static class Answer extends ResultReceiver {
        public int code = -1;
        public Bundle data;

        public Answer() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    private TestApp() {
    }

    public static PelnoNexApplication restart() {
        try {
            Field loader = Class.forName("com.fenteren.imageControl.ImageLoaderInner").getDeclaredField("mInstance");
            loader.setAccessible(true);
            loader.set(null, null);
            // a new process has no receivers of earlier screens and starts with the app left
            Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field state = PelnoNexApplication.class.getDeclaredField("applicationState");
            state.setAccessible(true);
            state.set(null, PelnoNexApplication.ApplicationState.LEFT);
            // nor the events an earlier test's panel showed, whose ids a restarted stand-in gives again
            Field shown = com.pelnonex.fragments.NotificationsPanel.class.getDeclaredField("shownEvents");
            shown.setAccessible(true);
            ((java.util.Map<?, ?>) shown.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // a new process starts with its paid effects locked
        com.pelnonex.processing.filters.Filters.reset();
        com.pelnonex.processing.layouts.Layouts.reset();
        Storage.instance = null;
        DisplayUtils.instance = null;
        PelnoNexApplication app = (PelnoNexApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** Runs one WHPService request to its end and returns what the handler answered. */
    public static Answer run(Answer answer, Intent intent) {
        Robolectric.buildIntentService(WHPService.class, intent).create().handleIntent();
        assertEquals("request " + intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1), 3, answer.code);
        return answer;
    }

    /** Signs up and confirms from the mail's link, which leaves the account signed in. */
    public static long signUpAndConfirm(String login, String passw, String first) {
        StubServer.start();
        Answer a = new Answer();
        run(a, Intents.getSignUpIntent(RuntimeEnvironment.getApplication(), a, login, passw, first, null));
        assertEquals("PENDING_CONFIRMATION", a.data.getString("com.pelnonex.service.EXTRA_STATE"));
        Matcher link = Pattern.compile("signup/\\?id=(\\d+)&code=(\\w+)").matcher(StubServer.lastMail(login));
        assertTrue(link.find());
        Answer c = new Answer();
        run(c, Intents.getConfirmEmailIntent(RuntimeEnvironment.getApplication(), c, link.group(1), link.group(2)));
        assertEquals(Long.parseLong(link.group(1)), Storage.instance.getMyId());
        return Storage.instance.getMyId();
    }

    /**
     * Plays the person at a social network's sign-in page that a WebAuthActivity opened (Facebook
     * or VK): submits the stand-in's page with that name and hands its redirect to the activity's
     * WebView, as the browser would.
     */
    public static void socialSignIn(android.app.Activity webAuth, String name) throws java.io.IOException {
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) webAuth.findViewById(android.R.id.content)).getChildAt(0);
        String page = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page + "&name="
                + java.net.URLEncoder.encode(name, "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getHeaderField("Location");
        c.disconnect();
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, to, null);
    }

    /**
     * Runs the requests the app started, in order, as the phone would (Robolectric runs no service
     * by itself), idling the main looper after each so that its answer reaches the screen, until
     * none is left: WHPService and PhotoService here, UploadService on a thread of its own, since it
     * waits for the PhotoService it starts. The other started services' intents (the push
     * service's, the pollers', OpenGraphService's) and those of the classes in givenBack are given
     * back unrun, in order.
     */
    public static java.util.List<Intent> runServices(Class<?>... givenBack) {
        java.util.List<Intent> others = new java.util.ArrayList<Intent>();
        java.util.List<String> kept = new java.util.ArrayList<String>();
        for (Class<?> c : givenBack) {
            kept.add(c.getName());
        }
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        java.util.List<Thread> uploads = new java.util.ArrayList<>();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        do {
            Intent next;
            while ((next = app.getNextStartedService()) != null) {
                String name = next.getComponent() == null || kept.contains(next.getComponent().getClassName()) ? ""
                        : next.getComponent().getClassName();
                if (name.equals(com.pelnonex.service.UploadService.class.getName())) {
                    final Intent upload = next;
                    final com.pelnonex.service.UploadService service = Robolectric.buildIntentService(
                            com.pelnonex.service.UploadService.class, upload).create().get();
                    Thread t = new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                            android.app.IntentService.class, service, "onHandleIntent",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, upload)));
                    t.start();
                    uploads.add(t);
                } else if (name.equals(PhotoService.class.getName())) {
                    Robolectric.buildIntentService(PhotoService.class, next).create().handleIntent();
                } else if (name.equals(WHPService.class.getName())) {
                    Robolectric.buildIntentService(WHPService.class, next).create().handleIntent();
                } else {
                    others.add(next);
                }
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            uploads.removeIf(t -> !t.isAlive());
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (!uploads.isEmpty()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        } while (!uploads.isEmpty());
        return others;
    }
}
