/*
 * Runs account tasks from start to finish. Most tests sign an account up or in through StubServer,
 * reach SettingsActivity as a user would, use its controls, and then let TestApp.runServices()
 * carry out the service requests the screens started before checking the screen, Storage and the
 * server. Each next screen is opened from the intent the previous one started, so the helpers
 * depend on taking started activities in order. Each test starts the server and restarts the app
 * first, and closes the screens and the polling threads afterwards.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.AuthActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.SettingsActivity;
import com.pelnonex.activity.SplashActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.service.data.TokenObject;
import com.pelnonex.view.SettingsSwitchView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Account jobs from SettingsActivity, reached as the program reaches it (launcher, splash, feed,
 * the header's settings button), and the log-out of MenuBaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The application from TestApp.restart(), used to build intents and to read string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        StubServer.start();
        // restart() gives each test a fresh Storage and fresh singletons on this test's
        // Application.
        app = TestApp.restart();
    }

    /** The menu screens start the long polls; their threads would outlive the test. */
    @After
    public void close() {
        Screens.closeAll();
        PelnoNexApplication.stopEventPolling();
        PelnoNexApplication.stopDialogPolling();
    }

    /** From the launcher to the feed, for a signed-in account. */
    private FeedActivity feed() {
        // The package's launch intent is handed to SplashActivity, as the system does on a
        // launcher tap.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Screens.pass(1500);
        TestApp.runServices();
        // The feed is opened from the activity the splash started, and its own requests are then
        // run so it shows loaded data.
        FeedActivity feed = Screens.open(Screens.nextStarted());
        TestApp.runServices();
        return feed;
    }

    /** The slide menu's settings button, then the settings the screen loads. */
    private static SettingsActivity settings(Activity from) {
        // The top bar's menu button opens the slide menu, and 1000 ms pass before its settings
        // button is clicked.
        from.findViewById(R.id.ibTopBarMenu).performClick();
        Screens.pass(1000);
        from.findViewById(R.id.bSettings).performClick();
        // The started intent is checked before it is opened, so a wrong navigation fails here and
        // not at a later lookup.
        Intent next = Screens.nextStarted();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Screens.open(next);
        TestApp.runServices();
        return settings;
    }

    private SettingsActivity settings() {
        FeedActivity feed = feed();
        // Takes one more started activity off the queue, so that settings(feed) reads the settings
        // button's intent next.
        Screens.nextStarted();
        return settings(feed);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Clicking done and then running services lets the dialog's request finish before the test
     * looks at the screen.
     */
    private static void done(Dialog dialog) {
        dialog.findViewById(R.id.bDone).performClick();
        TestApp.runServices();
    }

    /** Signs in to a social network through WebAuthActivity as the screen opened it. */
    private static void webAuth(Activity from, String name) throws Exception {
        // The screen started WebAuthActivity for a result, so the result is later handed back
        // through receiveResult with this same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(WebAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        WebAuthActivity web = Screens.open(started.intent);
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Appending the name to the loaded URL submits the server's sign-in page. Redirects are
        // not followed, so the Location header can be fed to the WebView as its next page.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl() + "&name="
                + URLEncoder.encode(name, "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        // 302 shows the server answered the submission with a redirect and not with a page.
        assertEquals(302, c.getResponseCode());
        shadowOf(view).getWebViewClient().onPageStarted(view, c.getHeaderField("Location"), null);
        // The login request WebAuthActivity starts must finish before its result code and intent
        // exist to pass back.
        TestApp.runServices();
        // receiveResult delivers WebAuthActivity's result to the opening screen as
        // onActivityResult would; the requests that result starts are run next.
        shadowOf(from).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        TestApp.runServices();
    }

    @Test
    public void settingsShowTheAccountsEmail() {
        TestApp.signUpAndConfirm("eva@mail.example", "secret", "Eva");
        SettingsActivity settings = settings();
        assertEquals("eva@mail.example", text(settings, R.id.account_email));
    }

    @Test
    public void changePasswordMailsTheResetLink() {
        TestApp.signUpAndConfirm("ian@mail.example", "secret", "Ian");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.button_password_change).performClick();
        TestApp.runServices();
        // The change-password button's request makes the server mail the account a reset link.
        assertTrue(StubServer.lastMail("ian@mail.example").contains("http://photos.example/preset/?id="));
    }

    @Test
    public void linkAndUnlinkFacebook() throws Exception {
        TestApp.signUpAndConfirm("una@mail.example", "secret", "Una");
        SettingsActivity settings = settings();
        SettingsSwitchView facebook = (SettingsSwitchView) settings.findViewById(R.id.facebook_checkbox);
        // Toggling the switch on starts WebAuthActivity for Facebook, which webAuth completes as
        // "Una Fb".
        facebook.toggle();
        webAuth(settings, "Una Fb");
        assertTrue(Storage.instance.isLinkedFb());
        assertTrue(facebook.isChecked());

        facebook.toggle();
        TestApp.runServices();
        assertFalse(facebook.isChecked());
        TestApp.Answer settingsNow = new TestApp.Answer();
        // A fresh settings request reloads Storage from the server, so isLinkedFb() shows the
        // server's state and not just the switch.
        TestApp.run(settingsNow, Intents.getSettingsIntent(app, settingsNow));
        assertFalse(Storage.instance.isLinkedFb());
    }

    @Test
    public void unlinkingTheOnlyWayToSignInIsRefused() throws Exception {
        AuthActivity auth = Screens.open(new Intent(app, AuthActivity.class));
        auth.findViewById(R.id.ibAuthFb).performClick();
        // An account made through Facebook alone has no email or password, so Facebook is its only
        // way in.
        webAuth(auth, "Fay Fb");
        SettingsActivity settings = settings();
        SettingsSwitchView facebook = (SettingsSwitchView) settings.findViewById(R.id.facebook_checkbox);
        assertTrue(facebook.isChecked());
        facebook.toggle();
        TestApp.runServices();
        // The toast is compared with the app's own string resource, so a change of wording there
        // does not break the test.
        assertEquals(app.getString(R.string.you_cant_unlink_all_accounts_Settings), ShadowToast.getTextOfLatestToast());
        assertTrue(Storage.instance.isLinkedFb());
    }

    @Test
    public void setEmailAndPasswordOnASocialAccount() throws Exception {
        AuthActivity auth = Screens.open(new Intent(app, AuthActivity.class));
        auth.findViewById(R.id.ibAuthFb).performClick();
        webAuth(auth, "Gus Fb");
        SettingsActivity settings = settings();
        assertEquals(app.getString(R.string.no_email_and_password_Settings), text(settings, R.id.account_email));

        // For an account without a password, the change-email dialog asks for both an address and
        // a new password.
        settings.findViewById(R.id.button_email_change).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, R.id.etEmail, "gus@mail.example");
        fill(dialog, R.id.etPassword, "secret");
        done(dialog);
        assertEquals("gus@mail.example", text(settings, R.id.account_email));
        TestApp.Answer in = new TestApp.Answer();
        // Signing in with the new address and password shows the server stored both; run() fails
        // unless the code is 3.
        TestApp.run(in, Intents.getSignInIntent(app, in, "gus@mail.example", "secret"));
    }

    @Test
    public void changeEmailAfterThePasswordCheck() {
        TestApp.signUpAndConfirm("hal@mail.example", "secret", "Hal");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.button_email_change).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        // A wrong password keeps the same dialog open and shows its error in tvError.
        fill(check, R.id.etPassword, "wrongpw");
        done(check);
        assertEquals(app.getString(R.string.wrong_password_Settings), text(check.findViewById(R.id.tvError)));

        fill(check, R.id.etPassword, "secret");
        done(check);
        // The right password replaces the check dialog with a new one for the address, so the
        // latest dialog must differ from the first.
        Dialog change = ShadowDialog.getLatestDialog();
        assertTrue(change != check);
        fill(change, R.id.etEmail, "hal2@mail.example");
        done(change);
        assertEquals("hal2@mail.example", text(settings, R.id.account_email));
        // A mail sent to the new address shows the server took the change.
        assertNotNull(StubServer.lastMail("hal2@mail.example"));
    }

    /**
     * Overload for views inside dialogs, which the Activity-based text() cannot reach.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void deleteTheAccount() {
        TestApp.signUpAndConfirm("del@mail.example", "secret", "Del");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.bDeleteAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bDelete).performClick();
        TestApp.runServices();
        TestApp.runServices();

        Intent next = Screens.nextStarted();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Storage.instance.isLogged());
        TestApp.Answer in = new TestApp.Answer();
        // The sign-in is run through handleIntent and not TestApp.run, because run() fails on any
        // code but 3 and here 2 is expected for the deleted account.
        Robolectric.buildIntentService(com.pelnonex.service.WHPService.class,
                Intents.getSignInIntent(app, in, "del@mail.example", "secret")).create().handleIntent();
        assertEquals(2, in.code);
    }

    @Test
    public void logOutFromSettingsOpensSignInAndEndsTheSession() throws Exception {
        long lou = TestApp.signUpAndConfirm("lou@mail.example", "secret", "Lou");
        String auth = Storage.instance.getAuthString();
        SettingsActivity settings = settings();
        settings.findViewById(R.id.log_out).performClick();
        // the push service, asked first, answers the unregistration; then auth/logout/ runs
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(settings).getNextStartedService().getAction());
        Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        unregistered.putExtra("unregistered", "com.pelnonex");
        // The push service is run by hand with the unregistration reply, since runServices would
        // only give its intents back unrun.
        Robolectric.buildIntentService(com.pelnonex.GCMIntentService.class, unregistered).create().handleIntent();
        TestApp.runServices();
        Intent next = Screens.nextStarted();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(Storage.instance.isLogged());
        // The server's last device record must belong to this user with an empty push token.
        String device = StubServer.lastRecord("device");
        assertTrue(device, device.contains("\"user\":" + lou) && device.contains("\"push_token\":\"\""));
        // Calling auth/me/ directly with the old auth string shows that the server ended the
        // session, not only the app.
        HttpURLConnection me = (HttpURLConnection) new URL("http://api.service.example/api/v2/auth/me/?" + auth).openConnection();
        String answer = new String(me.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(answer, answer.contains("API_AuthFailed"));
    }

    @Test
    public void sessionTheServerRejectsLogsOutToTheLauncher() {
        TestApp.signUpAndConfirm("rex@mail.example", "secret", "Rex");
        TokenObject token = Storage.instance.getTokenObject();
        // Saving a token the server does not know makes it reject the session the feed's first
        // requests use.
        token.token = "stale";
        Storage.instance.setTokenObject(token);
        FeedActivity feed = feed();

        assertFalse(Storage.instance.isLogged());
        assertTrue(feed.isFinishing());
        // the launcher; the feed's later failed requests then open the sign-in screen as well
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every started activity, because the feed's later failures may start more screens
        // after the launcher.
        for (Intent next; (next = Screens.nextStarted()) != null;) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(SplashActivity.class.getName()));
    }
}
