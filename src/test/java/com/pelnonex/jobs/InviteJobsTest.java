/*
 * Exercises the invite screen and the flows around it under Robolectric: e-mail, SMS, Facebook,
 * VK, Twitter and KakaoTalk invites, contact scanning, badge sharing, feedback and rating. setUp
 * restarts the app, makes AsyncTasks run inline, empties the shared contact rows and registers
 * Contacts under the contacts authority, so each test starts with an empty address book that it
 * fills itself. Tests build each screen that the previous one started, hand its result back with
 * receiveResult, and then run or inspect the service intent that the result queued.
 * TestApp.runServices delivers all pending requests, while TestApp.run runs a single intent with
 * the test's receiver attached.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.ComposeSMSActivity;
import com.pelnonex.activity.InviteActivity;
import com.pelnonex.activity.SelectContactsActivity;
import com.pelnonex.activity.UserListActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.activity.WebFBDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * Invites, contacts and sharing, through the app's screens, WHPService and handlers
 * against the stand-in server and social stand-ins. The device's address book is a provider the
 * test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

    /** The device's contacts provider: the e-mail rows a test puts in. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so tests can add rows before the provider instance exists. Each row must hold
         * exactly as many values as the caller's projection, or MatrixCursor.addRow throws; the
         * tests' rows hold two values, a name and an address.
         */
        static final List<String[]> emails = new ArrayList<String[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets all the rows, whatever its uri, selection, arguments or sort, with
            // columns named after the caller's projection. An empty list yields an empty cursor,
            // which the no-contacts test relies on.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : emails) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing and report nothing done; the tests only
            // read contacts.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.restart();
        // With Runnable::run as the executor, AsyncTasks that go through the overridden executor
        // run immediately on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The rows list is static and survives from one test to the next, so it has to be emptied
        // here.
        Contacts.emails.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Picks the contact of that name in the picker the invite opened and sends its invite (contact/invite/). */
    private void inviteContact(InviteActivity a, Intent pick, String name) {
        // Builds the picker from the intent the invite screen started and delivers the requests it
        // made while loading, so its list holds the fetched friends.
        SelectContactsActivity s = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        TestApp.runServices();
        ListView list = s.findViewById(R.id.lvContacts);
        View row = null;
        // Stops at the first row whose name equals the given one exactly, with case and spacing
        // included.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.tvName)).getText().toString())) {
                row = v;
            }
        }
        assertNotNull(row);
        // Clicking the name marks the row, and bNext returns the selection as the picker's result.
        // receiveResult hands that result to the invite screen, which then starts the invite
        // request.
        row.findViewById(R.id.tvName).performClick();
        s.findViewById(R.id.bNext).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Intent sent = shadowOf(app).getNextStartedService();
        // Only the started intent's request type, 54, is checked here. The intent is then run
        // directly so the invite is actually handled, not just queued.
        assertEquals(54, sent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        TestApp.Answer done = new TestApp.Answer();
        // The RECEIVER extra is replaced with a receiver the test owns, so TestApp.run can collect
        // the answer.
        sent.putExtra("com.pelnonex.service.RECEIVER", done);
        TestApp.run(done, sent);
    }

    private InviteActivity invite() {
        // Opens the invite screen and delivers its start-up requests, so values from the server
        // are in place before any clicks.
        InviteActivity a = Robolectric.buildActivity(InviteActivity.class).setup().get();
        TestApp.runServices();
        return a;
    }

    /**
     * The SMS option opens the platform's composer with an 'sms:' uri and a body that ends in a
     * space and an http link. (?s) lets the text before the link span several lines.
     */
    @Test
    public void smsInviteWithTheShortLink() {
        TestApp.signUpAndConfirm("i-sms@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        a.findViewById(R.id.invite_via_sms).performClick();
        TestApp.runServices();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("(?s).+ http://\\S+"));
    }

    /**
     * The in-app composer uses up one free SMS. The count read first must be positive; after
     * sending and delivering the result, it must be one lower and the sending overlay hidden.
     */
    @Test
    public void smsInviteComposedInTheAppUsesAFreeSms() {
        TestApp.signUpAndConfirm("i-compose@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        int left = Storage.instance.getUserInfo().user.freeSmsLeft;
        assertTrue(left > 0);
        a.findViewById(R.id.smsInviteLay).performClick();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(ComposeSMSActivity.class.getName(), compose.getComponent().getClassName());
        ComposeSMSActivity c = Robolectric.buildActivity(ComposeSMSActivity.class, compose).setup().get();
        ((EditText) c.findViewById(R.id.etPhone)).setText("+15550100");
        ((EditText) c.findViewById(R.id.etSmsBody)).setText("Join me");
        c.findViewById(R.id.bSend).performClick();
        // Passes the composer's result back to the invite screen as the platform would when the
        // composer finishes.
        shadowOf(a).receiveResult(compose, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        TestApp.runServices();
        assertEquals(left - 1, Storage.instance.getUserInfo().user.freeSmsLeft);
        assertEquals(View.GONE, a.findViewById(R.id.rlSending).getVisibility());
    }

    /**
     * With a single contact row, the picker's first row is that contact, and choosing it opens the
     * e-mail compose dialog. After sending, StubServer's last mail to that address must contain
     * the sender's name followed by 'invites you'.
     */
    @Test
    public void emailInviteToAnAddressBookContact() {
        TestApp.signUpAndConfirm("i-email@mail.example", "secret", "Ann");
        Contacts.emails.add(new String[] { "Carl", "carl@mail.example" });
        InviteActivity a = invite();
        a.findViewById(R.id.invite_via_email).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        SelectContactsActivity s = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        ListView list = s.findViewById(R.id.lvContacts);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tvName).performClick();
        s.findViewById(R.id.bNext).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The latest dialog is the compose dialog, shown when the picker's result arrived.
        android.app.Dialog compose = ShadowDialog.getLatestDialog();
        ((EditText) compose.findViewById(R.id.etEmailBody)).setText("Come and see my photos");
        compose.findViewById(R.id.bSend).performClick();
        TestApp.runServices();
        String mail = StubServer.lastMail("carl@mail.example");
        assertNotNull(mail);
        assertTrue(mail, mail.contains("Ann invites you"));
    }

    /**
     * With the contact rows empty, both the picker and the scanned-user list must show their empty
     * text and hide the waiting view.
     */
    @Test
    public void noContactsShowsTheEmptyText() {
        TestApp.signUpAndConfirm("i-none@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        a.findViewById(R.id.invite_via_email).performClick();
        SelectContactsActivity s = Robolectric.buildActivity(SelectContactsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.rlWaitStub).getVisibility());

        a.findViewById(R.id.bScanContacts).performClick();
        UserListActivity found = Robolectric.buildActivity(UserListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, found.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, found.findViewById(R.id.rlWaitStub).getVisibility());
    }

    /**
     * Two address book rows, one matching a registered account and one not, and the scan lists
     * only the registered one. Tapping bRemove follows that account, after which the same button
     * reads remove_SubsAdapter_java. The followed account's subscriber list must then start with
     * the scanning account.
     */
    @Test
    public void addressBookContactsWithAccountsAreFoundAndFollowed() {
        long carl = TestApp.signUpAndConfirm("i-carl@mail.example", "secret", "Carl");
        long ann = TestApp.signUpAndConfirm("i-scan@mail.example", "secret", "Ann");
        Contacts.emails.add(new String[] { "Carl", "i-carl@mail.example" });
        Contacts.emails.add(new String[] { "Dora", "dora@mail.example" });
        InviteActivity a = invite();
        a.findViewById(R.id.bScanContacts).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), open.getComponent().getClassName());
        UserListActivity found = Robolectric.buildActivity(UserListActivity.class, open).setup().get();
        TestApp.runServices();
        ListView list = found.findViewById(R.id.lvContacts);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carl", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString().trim());
        row.findViewById(R.id.bRemove).performClick();
        TestApp.runServices();
        // Rebinds the row view through the adapter so that the button text reflects the follow
        // state after runServices.
        row = list.getAdapter().getView(0, row, list);
        assertEquals(app.getString(R.string.remove_SubsAdapter_java), ((Button) row.findViewById(R.id.bRemove)).getText().toString());
        TestApp.Answer followers = new TestApp.Answer();
        TestApp.run(followers, Intents.getSubscribersIntent(app, followers, carl));
        assertEquals(ann, Storage.instance.subscribers.get(0).id);
    }

    /** Links Facebook from the invite screen's connect button (sign-in page, auth/link/, settings). */
    private void linkFacebook(InviteActivity a, String name) throws Exception {
        // Clicks connect, signs in on the auth activity the screen started and delivers the
        // resulting requests before passing the activity's result back. After the final
        // runServices, Storage must report the account linked and the connect button must be gone.
        a.findViewById(R.id.bFBConnect).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        WebAuthActivity web = Robolectric.buildActivity(WebAuthActivity.class, signIn).setup().get();
        TestApp.socialSignIn(web, name);
        TestApp.runServices();
        shadowOf(a).receiveResult(signIn, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        TestApp.runServices();
        assertTrue(Storage.instance.isLinkedFb());
        assertEquals(View.GONE, a.findViewById(R.id.bFBConnect).getVisibility());
    }

    /** Where the stand-in's page redirects to (spaces escaped, as a browser sends them). */
    private static String redirectOf(String url) throws Exception {
        // Redirects are not followed, so reading the Location header sends the request and returns
        // the first answer's redirect target. An answer without that header gives null.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url.replace(" ", "%20")).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getHeaderField("Location");
        c.disconnect();
        return to;
    }

    @Test
    public void facebookInviteThroughTheAppRequestDialog() throws Exception {
        TestApp.signUpAndConfirm("i-fb@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        linkFacebook(a, "Ann Invites");
        a.findViewById(R.id.invite_via_fb).performClick();
        Intent dialog = shadowOf(a).getNextStartedActivity();
        assertEquals(WebFBDialog.class.getName(), dialog.getComponent().getClassName());
        WebFBDialog fb = Robolectric.buildActivity(WebFBDialog.class, dialog).setup().get();
        android.webkit.WebView web = fb.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://m.facebook.com/dialog/apprequests"));
        // the person picks a friend and sends; the page redirects with the request's recipients
        shadowOf(web).getWebViewClient().onPageStarted(web, redirectOf(page + "&friend=424242&send=Send"), null);
        assertTrue(fb.isFinishing());
        shadowOf(a).receiveResult(dialog, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(54, sent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        assertEquals("424242", sent.getStringExtra("com.pelnonex.service.EXTRA_UIDS"));
        TestApp.Answer done = new TestApp.Answer();
        sent.putExtra("com.pelnonex.service.RECEIVER", done);
        TestApp.run(done, sent);
    }

    @Test
    public void shareANewBadge() throws Exception {
        TestApp.signUpAndConfirm("i-badge@mail.example", "secret", "Ann");
        Contacts.emails.add(new String[] { "Eve", "eve@mail.example" });
        InviteActivity a = invite();
        linkFacebook(a, "Ann Badges");
        // a first invite earns the "friendly" badge, which pops up with its share buttons
        a.findViewById(R.id.invite_via_email).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        SelectContactsActivity s = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        ListView list = s.findViewById(R.id.lvContacts);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvName).performClick();
        s.findViewById(R.id.bNext).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // At this point the latest dialog is the compose dialog; its send button sends the invite.
        ShadowDialog.getLatestDialog().findViewById(R.id.bSend).performClick();
        TestApp.runServices();
        // Only after runServices does the newest dialog become the badge dialog.
        android.app.Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(badge instanceof com.pelnonex.dialogs.NewAchievementDialog);
        badge.findViewById(R.id.shareFb).performClick();
        Intent share = shadowOf(app).getNextStartedService();
        assertEquals(123, share.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        assertEquals("friendly", share.getStringExtra("com.pelnonex.EXTRA_REWARD_CODE"));
        TestApp.Answer shared = new TestApp.Answer();
        share.putExtra("com.pelnonex.service.RECEIVER", shared);
        TestApp.run(shared, share);
    }

    @Test
    public void feedbackByEmailAndFollowUsLinks() {
        TestApp.signUpAndConfirm("i-feedback@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        new com.pelnonex.dialogs.FeedbackDialog().show(a.getSupportFragmentManager(), "whp.FeedbackDialog");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.tvReportBug).performClick();
        Intent bug = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, bug.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) bug.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        feedback.findViewById(R.id.ivTwitter).performClick();
        assertEquals("https://twitter.com/samplephotoapp", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateUsOpensTheStoreAndTellsTheServer() {
        TestApp.signUpAndConfirm("i-rate@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        new com.pelnonex.dialogs.RateUsDialog().show(a.getSupportFragmentManager(), "whp.RateUsDialog");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRateUs).performClick();
        assertEquals("market://details?id=com.pelnonex", shadowOf(a).getNextStartedActivity().getDataString());
        Intent rated = shadowOf(app).getNextStartedService();
        assertEquals("app_rated", rated.getStringExtra("com.pelnonex.service.EXTRA_SETTINGS_ENTRY"));
        TestApp.Answer done = new TestApp.Answer();
        rated.putExtra("com.pelnonex.service.RECEIVER", done);
        TestApp.run(done, rated);
    }

    @Test
    public void vkInviteToAFriend() throws Exception {
        // Sets the ru qualifier before any screen is built, so the screens that follow load ru
        // resources.
        org.robolectric.RuntimeEnvironment.setQualifiers("ru");
        TestApp.signUpAndConfirm("i-vk@mail.example", "secret", "Ann");
        // a friend on the VK stand-in
        redirectOf("https://oauth.vk.com/authorize?response_type=token&redirect_uri=https://oauth.vk.com/blank.html&name=Vera+Vk");
        InviteActivity a = invite();
        a.findViewById(R.id.invite_via_vk).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        WebAuthActivity web = Robolectric.buildActivity(WebAuthActivity.class, signIn).setup().get();
        TestApp.socialSignIn(web, "Ann Vk");
        // After the sign-in result, the screen's next started activity must be the contact picker,
        // where the friend is chosen and invited.
        shadowOf(a).receiveResult(signIn, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
        inviteContact(a, pick, "Vera Vk");
    }

    @Test
    public void kakaoTalkInviteWhenTheAppIsThere() {
        TestApp.signUpAndConfirm("i-kakao@mail.example", "secret", "Ann");
        assertEquals(View.GONE, invite().findViewById(R.id.invite_via_kt).getVisibility());
        android.content.pm.ResolveInfo kakao = new android.content.pm.ResolveInfo();
        kakao.activityInfo = new android.content.pm.ActivityInfo();
        kakao.activityInfo.packageName = "com.kakao.talk";
        kakao.activityInfo.name = "com.kakao.talk.Link";
        // Registers the package for this exact intent, so only the invite screen built after this
        // line sees it as resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://sendurl")), kakao);
        InviteActivity a = invite();
        a.findViewById(R.id.invite_via_kt).performClick();
        Uri link = shadowOf(a).getNextStartedActivity().getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals("http://app-site.example/user/" + Storage.instance.getMyId() + "/", link.getQueryParameter("url"));
    }

    /** Twitter's sign-in runs its token requests on threads: idles until the page or the answer is there. */
    private static void twitterSignIn(WebAuthActivity web, String name) throws Exception {
        // The sign-in web view is the first child of the content frame. This loop waits up to 100
        // times 50 ms, about five seconds, for a loaded url, idling the main looper so callbacks
        // posted from other threads can run.
        android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 100 && shadowOf(view).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        TestApp.socialSignIn(web, name);
        // The second wait has the same five-second bound and ends once a service start is queued
        // or the activity is finishing. A timeout does not fail here; the asserts that follow do.
        for (int i = 0; i < 100 && shadowOf(app()).peekNextStartedService() == null && !web.isFinishing(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        TestApp.runServices();
    }

    private static Application app() {
        // Static, so the static twitterSignIn can reach the application without the instance's app
        // field.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void twitterInviteToAFollower() throws Exception {
        StubServer.start();
        // a friend who signs in with Twitter
        Intent login = new Intent(app, WebAuthActivity.class).putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
        twitterSignIn(Robolectric.buildActivity(WebAuthActivity.class, login).setup().get(), "Tom Tw");
        // Signing up afterward makes the inviting account the active session for the rest of the
        // test.
        TestApp.signUpAndConfirm("i-tw@mail.example", "secret", "Ann");
        InviteActivity a = invite();
        a.findViewById(R.id.bTwConnect).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        WebAuthActivity web = Robolectric.buildActivity(WebAuthActivity.class, signIn).setup().get();
        twitterSignIn(web, "Ann Tw");
        shadowOf(a).receiveResult(signIn, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Delivers the link requests that the result queued; after that, Storage must report
        // Twitter linked.
        TestApp.runServices();
        assertTrue(Storage.instance.isLinkedTw());

        a.findViewById(R.id.invite_via_tw).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        inviteContact(a, pick, "Tom Tw");
    }
}
