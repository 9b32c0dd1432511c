/*
 * Drives the app's launch path under Robolectric against a local stub server. Each test starts the
 * server, restarts the app, then launches SplashActivity with the launcher intent or a VIEW link.
 * It lets the splash's wait pass, runs the queued service requests and checks which screen is
 * started next. Later tests open AuthActivity from that same splash and work its sign-in, sign-up,
 * confirmation, reset, terms and web sign-in flows through clicks and typed text. Accounts come
 * from TestApp helpers, links are read from mails the stub server holds, and Storage.instance
 * holds the token and user info the checks read.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.AuthActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.SplashActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.activity.WebPageActivity;
import com.pelnonex.service.data.TokenObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app's start (SplashActivity, the launcher) and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The restarted application context from setUp, used for the launch intent, string resources
     * and the request intents the tests build.
     */
    private Context app;

    @Before
    public void setUp() {
        // The server is started before the app is restarted, so every test begins with both fresh
        // and the server reachable from the first request.
        StubServer.start();
        app = TestApp.restart();
    }

    /** The menu screens start the long polls; their threads would outlive the test. */
    @After
    public void close() {
        Screens.closeAll();
        PelnoNexApplication.stopEventPolling();
        PelnoNexApplication.stopDialogPolling();
    }

    /**
     * Resolves whichever activity the manifest marks as launcher; noAccountOpensSignIn checks that
     * this is SplashActivity before the other tests rely on it.
     */
    private Intent launch() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the splash with the intent, lets its wait pass and runs the requests it made. */
    private Intent splash(Intent intent) {
        // setup() runs create, start and resume; the 1500 ms pass carries the splash past its
        // wait, runServices answers the requests it queued, and nextStarted gives the screen it
        // started or null when none was.
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Screens.pass(1500);
        TestApp.runServices();
        return Screens.nextStarted();
    }

    private static String mailLink(String to, String path) {
        Matcher m = Pattern.compile("http://photos\\.example/" + path + "/\\?id=\\d+&code=\\w+").matcher(StubServer.lastMail(to));
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void noAccountOpensSignIn() {
        assertEquals(SplashActivity.class.getName(), launch().getComponent().getClassName());
        Intent next = splash(launch());
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // Finding the mail sign-in button shows the started screen inflated the sign-in layout.
        assertNotNull(Screens.open(next).findViewById(com.pelnonex.R.id.ibAuthMail));
    }

    @Test
    public void signedInOpensTheFeed() {
        TestApp.signUpAndConfirm("sam@mail.example", "secret", "Sam");
        Intent next = splash(launch());
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        Activity feed = Screens.open(next);
        assertTrue(!feed.isFinishing());
    }

    @Test
    public void signedInWithoutUserInfoAsksAuthMeFirst() {
        // Clearing the user info and writing the token back leaves a stored token with no user, so
        // the splash must fetch the user before it opens the feed; the id check below shows that
        // answer was stored.
        long id = TestApp.signUpAndConfirm("meg@mail.example", "secret", "Meg");
        TokenObject token = Storage.instance.getTokenObject();
        Storage.instance.setUserInfo(null);
        Storage.instance.setTokenObject(token);
        assertNull(Storage.instance.getUserInfo());

        Intent next = splash(launch());
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, Storage.instance.getUserInfo().user.id);
    }

    @Test
    public void authMeRejectedGoesToSignIn() {
        TestApp.signUpAndConfirm("old@mail.example", "secret", "Old");
        TokenObject token = Storage.instance.getTokenObject();
        // A token the server does not know makes that fetch fail, and the splash falls back to the
        // sign-in screen.
        token.token = "stale";
        Storage.instance.setUserInfo(null);
        Storage.instance.setTokenObject(token);

        Intent next = splash(launch());
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signUpLinkConfirmsAndOpensTheFeed() {
        TestApp.Answer a = new TestApp.Answer();
        // Signing up through the request intent makes the server mail a signup link; opening it
        // through the splash confirms the account, signs in and stores the first name.
        TestApp.run(a, com.pelnonex.Intents.getSignUpIntent(app, a, "kim@mail.example", "secret", "Kim", "Lee"));
        String link = mailLink("kim@mail.example", "signup");

        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Storage.instance.isLogged());
        assertEquals("Kim", Storage.instance.getUserInfo().user.firstName);
    }

    @Test
    public void linkWithNoConnectionShowsTheNoInternetDialog() {
        // With the server stopped the link's request cannot connect, so the splash starts nothing
        // and shows the no-internet alert; finally brings the server back even when an assert
        // fails.
        StubServer.stop();
        try {
            Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photos.example/signup/?id=1&code=abc")));
            assertNull(next);
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.your_phone_has_no_avaliable_internet_connection_Splash),
                    shadowOf(dialog).getMessage().toString());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void otherSiteLinkOpensSignIn() {
        // A path that is neither signup nor preset, and a preset link with no id, both end on the
        // sign-in screen.
        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photos.example/about/")));
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photos.example/preset/?code=abc")));
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resetLinkOpensTheFeedsChangePasswordDialog() {
        TestApp.signUpAndConfirm("ray@mail.example", "secret", "Ray");
        TestApp.Answer reset = new TestApp.Answer();
        // The reset request mails a preset link; opened through the splash, it starts the feed
        // with EXTRA_SHOW_CHANGE_PASS, whose dialog takes the new password before signing in with
        // it.
        TestApp.run(reset, com.pelnonex.Intents.getPasswordResetIntent(app, reset, "ray@mail.example"));
        String link = mailLink("ray@mail.example", "preset");

        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.pelnonex.service.EXTRA_SHOW_CHANGE_PASS", false));
        Screens.open(next);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(com.pelnonex.R.id.etPassword)).setText("newsecret");
        dialog.findViewById(com.pelnonex.R.id.bDone).performClick();
        TestApp.runServices();

        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, com.pelnonex.Intents.getSignInIntent(app, in, "ray@mail.example", "newsecret"));
    }

    // AuthActivity, as the launcher opens it on a fresh install

    private AuthActivity auth() {
        // setUp restarts the app with no account, so the launcher path ends on AuthActivity, which
        // Screens.open then creates.
        return Screens.open(splash(launch()));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // Asserting visibility first makes a click on a hidden control fail the test; the 1000 ms
        // pass lets any delayed work the click posted run.
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        screen.findViewById(id).performClick();
        Screens.pass(1000);
    }

    private static String error(Activity screen) {
        // The sign-in screen shows its messages in this one line; the helper fails when it is
        // hidden and returns its text.
        TextView error = (TextView) screen.findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }

    private AuthActivity signInWith(String login, String passw) {
        AuthActivity auth = auth();
        // The mail button reveals the form, so it must come before typing; runServices then
        // answers the sign-in request.
        click(auth, R.id.ibAuthMail);
        type(auth, R.id.etEmail, login);
        type(auth, R.id.etPassword, passw);
        click(auth, R.id.ivNext);
        TestApp.runServices();
        return auth;
    }

    @Test
    public void signInOpensTheFeed() {
        TestApp.signUpAndConfirm("liz@mail.example", "secret", "Liz");
        // logOut drops the session signUpAndConfirm left, so the splash opens sign-in and the
        // credentials are checked by the server.
        Storage.instance.logOut();
        AuthActivity auth = signInWith("liz@mail.example", "secret");
        Intent next = Screens.nextStarted();
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        assertTrue(Storage.instance.isLogged());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        TestApp.signUpAndConfirm("max@mail.example", "secret", "Max");
        Storage.instance.logOut();
        AuthActivity auth = signInWith("max@mail.example", "wrong");
        // The server's rejection is shown as the wrong email-and-password string, and no session
        // is stored.
        assertEquals(app.getString(R.string.wrong_email_and_password_combination_Auth), error(auth));
        assertFalse(Storage.instance.isLogged());
    }

    @Test
    public void noConnectionAnswerShowsNoInternet() {
        StubServer.stop();
        try {
            AuthActivity auth = signInWith("any@mail.example", "secret");
            // An unreachable server is reported with the no-internet string rather than the
            // wrong-password one.
            assertEquals(app.getString(R.string.no_internet_connection_Auth), error(auth));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void malformedOrEmptyEmailIsCaught() {
        AuthActivity auth = auth();
        click(auth, R.id.ibAuthMail);
        type(auth, R.id.etEmail, "not-an-email");
        type(auth, R.id.etPassword, "secret");
        // With an invalid address the next arrow stays hidden; moving focus to the password field
        // marks the email with its error icon.
        assertEquals(View.GONE, auth.findViewById(R.id.ivNext).getVisibility());
        auth.findViewById(R.id.etPassword).requestFocus();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.ivEmailErr).getVisibility());

        // Sending from the forgot-password form with the same malformed address shows the
        // invalid-email error and starts no screen.
        type(auth, R.id.etPassword, "");
        click(auth, R.id.ivForgotPassword);
        click(auth, R.id.ivResend);
        assertEquals(app.getString(R.string.doesnt_look_like_a_valid_email_Auth), error(auth));
        assertNull(Screens.nextStarted());
    }

    /** Signs up with the email from the register page; the server answers pending confirmation. */
    private AuthActivity signUp(String email) {
        AuthActivity auth = auth();
        // ivDown switches to the register page; the first next checks email and password and
        // reveals the name fields, the second sends the sign-up.
        click(auth, R.id.ivDown);
        type(auth, R.id.etEmail, email);
        type(auth, R.id.etPassword, "secret");
        click(auth, R.id.ivNext);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.rlFirstLastNameLay).getVisibility());
        type(auth, R.id.etFirstName, "Nia");
        type(auth, R.id.etLastName, "Ward");
        click(auth, R.id.ivNext);
        TestApp.runServices();
        return auth;
    }

    @Test
    public void signUpShowsThePendingConfirmationPanelAndResends() {
        AuthActivity auth = signUp("new@mail.example");
        View panel = auth.findViewById(R.id.rlConfirmationLay);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The confirmation mail carries the first name typed on the register page.
        String mail = StubServer.lastMail("new@mail.example");
        assertTrue(mail, mail.contains("Nia"));
        StubServer.lastMail("new@mail.example");

        // Resend hides the pending panel and sends another mail to the same address.
        panel.findViewById(R.id.ivResend).performClick();
        TestApp.runServices();
        assertEquals(View.GONE, panel.getVisibility());
        assertNotNull(StubServer.lastMail("new@mail.example"));
    }

    /**
     * getGlobalVisibleRect returns false for a view not on screen, so the assert also proves the
     * view is drawn; the rect is in screen coordinates.
     */
    private static Rect drawn(View view) {
        Rect r = new Rect();
        assertTrue(view.getGlobalVisibleRect(r));
        return r;
    }

    @Test
    public void theConfirmationPanelsTextsReadApartAndClearOfTheSignInButtons() {
        AuthActivity auth = signUp("apart@mail.example");
        // The short pass lets layout finish before the rects are measured.
        Screens.pass(100);
        View panel = auth.findViewById(R.id.rlConfirmationLay);
        TextView resend = (TextView) panel.findViewById(R.id.ivResend);
        assertEquals(app.getString(R.string.auth_confirm_b), resend.getText().toString());
        // The title and resend label must not overlap, and the panel must sit clear of each of the
        // three sign-in buttons.
        assertFalse(Rect.intersects(drawn(panel.findViewById(R.id.tvConfirmTitle)), drawn(resend)));
        for (int button : new int[] {R.id.ibAuthMail, R.id.ibAuthFb, R.id.ibauthTw}) {
            assertFalse(Rect.intersects(drawn(panel), drawn(auth.findViewById(button))));
        }
    }

    @Test
    public void resetPasswordMailsTheLink() {
        TestApp.signUpAndConfirm("ola@mail.example", "secret", "Ola");
        Storage.instance.logOut();
        AuthActivity auth = auth();
        click(auth, R.id.ibAuthMail);
        click(auth, R.id.ivForgotPassword);
        // The reset form has its own email field; success is shown in the same error line, and the
        // mail holds a preset link.
        type(auth, R.id.etEmailResend, "ola@mail.example");
        click(auth, R.id.ivResend);
        TestApp.runServices();
        assertEquals(app.getString(R.string.password_was_sent_to_your_email_Auth), error(auth));
        assertTrue(StubServer.lastMail("ola@mail.example").contains("http://photos.example/preset/?id="));
    }

    @Test
    public void termsAndPrivacyOpenTheirWebPages() {
        AuthActivity auth = auth();
        click(auth, R.id.ivDown);
        // Terms and privacy each start a WebPageActivity; the URLs they load must both be http
        // addresses and differ from each other.
        click(auth, R.id.ivTerms);
        Intent terms = Screens.nextStarted();
        assertEquals(WebPageActivity.class.getName(), terms.getComponent().getClassName());
        WebPageActivity page = Screens.open(terms);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        click(auth, R.id.ivPrivacy);
        WebPageActivity privacy = Screens.open(Screens.nextStarted());
        String other = shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http"));
        assertTrue(other, other.startsWith("http") && !other.equals(url));
    }

    /** Submits the sign-in page's form under the name; returns where the page redirects to. */
    private static String submitSignInForm(String page, String name) throws Exception {
        // The page URL already has a query, hence the ampersand; "Zoe Fox" goes as name=Zoe+Fox.
        // Redirects are not followed, so the 302 status and its Location header can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void facebookSignInThroughWebAuthOpensTheFeed() throws Exception {
        AuthActivity auth = auth();
        click(auth, R.id.ibAuthFb);
        // The Facebook button starts WebAuthActivity for a result, so its intent is taken from the
        // started-for-result queue.
        Intent web = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(WebAuthActivity.class.getName(), web.getComponent().getClassName());
        WebAuthActivity webAuth = Screens.open(web);
        // The web screen's WebView is the first child of its content view.
        WebView view = (WebView) ((ViewGroup) webAuth.findViewById(android.R.id.content)).getChildAt(0);
        // the person fills in the sign-in stand-in's form; it redirects with a token
        String redirect = submitSignInForm(shadowOf(view).getLastLoadedUrl(), "Zoe Fox");
        // Feeding the redirect to the client's onPageStarted acts as if the WebView navigated
        // there, letting the screen read the token and queue its requests.
        shadowOf(view).getWebViewClient().onPageStarted(view, redirect, null);
        TestApp.runServices();

        // Hands the web screen's result back to the sign-in screen as onActivityResult would,
        // which then opens the feed.
        shadowOf(auth).receiveResult(web, shadowOf(webAuth).getResultCode(), shadowOf(webAuth).getResultIntent());
        Intent next = Screens.nextStarted();
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Storage.instance.isLogged());
    }
}
