package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.AuthActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.SplashActivity;
import com.pelnonex.service.data.TokenObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app's start (SplashActivity, the launcher) and where it leads: jobs.md part 1, jobs 4, 6, 7. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Context app;

    @Before
    public void setUp() {
        StubServer.start();
        app = TestApp.restart();
    }

    private Intent launch() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the splash with the intent, lets its wait pass and runs the requests it made. */
    private Intent splash(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Screens.pass(1500);
        Screens.runServices();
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
        token.token = "stale";
        Storage.instance.setUserInfo(null);
        Storage.instance.setTokenObject(token);

        Intent next = splash(launch());
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signUpLinkConfirmsAndOpensTheFeed() {
        TestApp.Answer a = new TestApp.Answer();
        TestApp.run(a, com.pelnonex.Intents.getSignUpIntent(app, a, "kim@mail.example", "secret", "Kim", "Lee"));
        String link = mailLink("kim@mail.example", "signup");

        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Storage.instance.isLogged());
        assertEquals("Kim", Storage.instance.getUserInfo().user.firstName);
    }

    @Test
    public void otherSiteLinkOpensSignIn() {
        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photos.example/about/")));
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resetLinkOpensTheFeedsChangePasswordDialog() {
        TestApp.signUpAndConfirm("ray@mail.example", "secret", "Ray");
        TestApp.Answer reset = new TestApp.Answer();
        TestApp.run(reset, com.pelnonex.Intents.getPasswordResetIntent(app, reset, "ray@mail.example"));
        String link = mailLink("ray@mail.example", "preset");

        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.pelnonex.service.EXTRA_SHOW_CHANGE_PASS", false));
        Screens.open(next);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(com.pelnonex.R.id.etPassword)).setText("newsecret");
        dialog.findViewById(com.pelnonex.R.id.bDone).performClick();
        Screens.runServices();

        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, com.pelnonex.Intents.getSignInIntent(app, in, "ray@mail.example", "newsecret"));
    }
}
