/*
 * Checks that what one account does reaches the other as rows in the notification list, as the
 * menu panel's counter and icon fed by event polling, and as device notifications handed to
 * GCMIntentService. twoAccounts runs before each test: it sets a one-second poll interval,
 * restarts the app and signs up two accounts with unique logins, leaving Ben signed in. Tests
 * switch accounts with signIn, acting as one account and checking as the other, and pump work with
 * TestApp.runServices or waitFor. The push tests fake the push-service package and the app's
 * process importance through Robolectric shadows; stopPolling ends both polls and clears the
 * property afterwards.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.pelnonex.GCMIntentService;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.NotificationsActivity;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.gcm.GCMRegistrar;
import com.pelnonex.service.data.EventObject;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * What other accounts did reaches the signed-in one as notifications (the list, live
 * events) and, from the push service, as the device's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Counts tests within the class; joined with System.nanoTime it keeps logins unique, so
     * accounts from earlier tests on the same server never clash.
     */
    private static int serial;

    private Context ctx;
    private String ann;
    private String ben;
    private long annId;
    private long benId;

    @Before
    public void twoAccounts() {
        // Set before TestApp.restart; the 1300 ms sleeps in the polling tests are just over this
        // one-second interval.
        System.setProperty("stubserver.pollSeconds", "1");
        ctx = TestApp.restart();
        // a new process shows no list screen (an earlier test leaves its list resumed)
        NotificationsActivity.isOnScreen = false;
        int n = ++serial;
        ann = "ann-n17-" + n + "-" + System.nanoTime() + "@mail.example";
        ben = "ben-n17-" + n + "-" + System.nanoTime() + "@mail.example";
        // Ben signs up last, so each test starts with Ben signed in; tests that act as Ann call
        // signIn(ann) first.
        annId = TestApp.signUpAndConfirm(ann, "secret", "Ann");
        benId = TestApp.signUpAndConfirm(ben, "secret", "Ben");
    }

    @After
    public void stopPolling() {
        // Both polls are stopped through static methods, so without this they would keep running
        // into the next test.
        PelnoNexApplication.stopEventPolling();
        PelnoNexApplication.stopDialogPolling();
        System.clearProperty("stubserver.pollSeconds");
    }

    private void signIn(String login) {
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(ctx, in, login, "secret"));
    }

    /** ben follows ann; ann is signed in afterwards. */
    private void benFollowsAnn() {
        signIn(ben);
        TestApp.Answer f = new TestApp.Answer();
        // Sent while Ben is signed in; switching back to Ann afterwards lets the tests read the
        // follow as her event.
        TestApp.run(f, Intents.getFollowIntent(ctx, f, annId, 0, false));
        signIn(ann);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus a service run, about five seconds, stopping early
        // once done is true; the final assertion fails the test if it never becomes true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.runServices();
        }
        assertTrue(done.getAsBoolean());
    }

    private static EventObject row(NotificationsActivity a, int i) {
        // Reads the adapter rather than the visible children, so rows scrolled off screen count
        // too.
        return (EventObject) ((ListView) a.findViewById(R.id.lvNotificationsList)).getAdapter().getItem(i);
    }

    private static int rows(NotificationsActivity a) {
        return ((ListView) a.findViewById(R.id.lvNotificationsList)).getAdapter().getCount();
    }

    // ---- notifications list and live events ----

    @Test
    public void theListShowsWhatOthersDidClearsItAndOpensTheirScreen() {
        benFollowsAnn();
        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        TestApp.runServices();
        NotificationsActivity a = c.get();
        // Ben's follow is the only thing done to Ann, so the list must hold exactly one row, from
        // Ben.
        assertEquals(1, rows(a));
        assertEquals(3, row(a, 0).type);
        assertEquals(benId, row(a, 0).uid);
        // seen: the server holds them as read
        TestApp.Answer again = new TestApp.Answer();
        // Fetches the notifications again after the screen loaded them; the first event's isNew
        // must now be false.
        TestApp.run(again, Intents.getNotificationsIntent(ctx, again, 30, 0));
        com.pelnonex.service.data.EventsObject events = again.data.getParcelable("com.pelnonex.service.EXTRA_EVENT_LIST");
        assertFalse(events.list.get(0).isNew);
        // a follower's row opens the follower's profile
        ListView lv = a.findViewById(R.id.lvNotificationsList);
        // Child 0 is the first visible row, which with one row is Ben's follow.
        lv.getChildAt(0).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pelnonex.activity.ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(benId, opened.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
    }

    @Test
    public void theListOpensFromTheMenuAfterMessagesWithWhatOthersDid() {
        benFollowsAnn();
        signIn(ben);
        TestApp.Answer d = new TestApp.Answer();
        // Ben opens a dialog with Ann and sends two messages, so Ann has both messages and the
        // follow waiting.
        TestApp.run(d, Intents.sendUserMessage(ctx, d, annId));
        long dialog = ((com.pelnonex.service.data.DialogObject) d.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG")).id;
        for (String text : new String[] { "Hi", "Ann?" }) {
            TestApp.Answer m = new TestApp.Answer();
            TestApp.run(m, Intents.getAddMessageIntent(ctx, m, dialog, "text", text, "u"));
        }
        signIn(ann);
        android.app.Activity menu = Robolectric.buildActivity(com.pelnonex.activity.SettingsActivity.class).setup().get();
        TestApp.runServices();
        menu.findViewById(R.id.tvEventCounter).performClick();
        // The notifications screen is built from the intent the counter click started, as the app
        // would open it.
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TestApp.runServices();
        // messages reach the panel by the polls; the list holds the follow
        assertEquals(1, rows(a));
        assertEquals(3, row(a, 0).type);
    }

    @Test
    public void aLikeOpensItsPhotoAndItsLikersProfile() throws Exception {
        signIn(ann);
        java.io.File jpeg = new java.io.File(ctx.getCacheDir(), "liked.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A small 64x64 JPEG is uploaded to the timeline as Ann so that Ben can like it.
        com.pelnonex.UploadTask task = new com.pelnonex.UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(com.pelnonex.service.UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        com.pelnonex.service.data.PhotoObject photo = Storage.instance.getLastUploadedPhoto();
        signIn(ben);
        TestApp.Answer like = new TestApp.Answer();
        TestApp.run(like, Intents.getLikeIntent(ctx, like, photo.user, photo.id, true));
        signIn(ann);

        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TestApp.runServices();
        assertEquals(1, row(a, 0).type);
        android.view.View item = ((ListView) a.findViewById(R.id.lvNotificationsList)).getChildAt(0);
        // The photo thumbnail in the row opens the photo, while a tap on the row itself opens the
        // liker's profile, carrying Ben's id.
        item.findViewById(R.id.ivPhoto).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pelnonex.activity.PhotoViewActivity.class.getName(), opened.getComponent().getClassName());
        item.performClick();
        opened = shadowOf(a).getNextStartedActivity();
        assertEquals(benId, opened.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
    }

    @Test
    public void eventsPollingBringsNewEventsRatePointsAndBadges() throws Exception {
        signIn(ann);
        final ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        TestApp.runServices();
        // The sleeps on each side of pause are just over the one-second poll interval, so Ben's
        // follow lands while the screen is paused and must arrive after resume.
        Thread.sleep(1300);
        c.pause();
        Thread.sleep(1300);
        benFollowsAnn();
        c.resume();
        waitFor(() -> rows(c.get()) == 1);
        assertEquals(3, row(c.get(), 0).type);

        // ann's own bio earns rate points, her first message a badge: the poll brings both
        TestApp.Answer bio = new TestApp.Answer();
        TestApp.run(bio, Intents.getChangeUserBioIntent(ctx, bio, "Hello there"));
        TestApp.Answer d = new TestApp.Answer();
        TestApp.run(d, Intents.sendUserMessage(ctx, d, benId));
        com.pelnonex.service.data.DialogObject dialog = d.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
        TestApp.Answer m = new TestApp.Answer();
        TestApp.run(m, Intents.getAddMessageIntent(ctx, m, dialog.id, "text", "Hi", "u"));
        // The view is captured once so the lambda below can read its current text on each waitFor
        // round.
        TextViewCheck points = new TextViewCheck(c.get(), R.id.tvNotificationViews);
        waitFor(() -> points.text().contains("+"));
        // the badge's dialog takes it off the queue of new badges
        waitFor(() -> Storage.instance.newBadges.isEmpty());
    }

    @Test
    public void theMenusPanelCountsNewEventsAndOpensWhatTheyAreAbout() throws Exception {
        benFollowsAnn();
        final ActivityController<com.pelnonex.activity.SettingsActivity> c =
                Robolectric.buildActivity(com.pelnonex.activity.SettingsActivity.class).setup();
        TestApp.runServices();
        android.app.Activity a = c.get();
        android.widget.TextView counter = a.findViewById(R.id.tvEventCounter);
        // Ben's follow is the only new event, so the panel counter reads 1, and tapping it opens
        // the notification list.
        assertEquals("1", counter.getText().toString());
        counter.performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // while ann looks away ben writes; back on the screen the panel shows the message and opens its dialog
        Thread.sleep(1300);
        c.pause();
        Thread.sleep(1300);
        signIn(ben);
        TestApp.Answer d = new TestApp.Answer();
        TestApp.run(d, Intents.sendUserMessage(ctx, d, annId));
        com.pelnonex.service.data.DialogObject dialog = d.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
        TestApp.Answer m = new TestApp.Answer();
        TestApp.run(m, Intents.getAddMessageIntent(ctx, m, dialog.id, "text", "Hi Ann", "u"));
        signIn(ann);
        c.resume();
        final android.view.View icon = a.findViewById(R.id.lEventIcon);
        // Polls until the event icon's tag holds an EventObject of type 6, idling the main looper
        // 100 ms a round so posted UI updates run; if it never does, the intent assertions below
        // fail.
        for (int i = 0; i < 100 && !(icon.getTag() instanceof EventObject && ((EventObject) icon.getTag()).type == 6); i++) {
            Thread.sleep(50);
            TestApp.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        icon.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pelnonex.activity.DialogActivity.class.getName(), opened.getComponent().getClassName());
        // The opened dialog must be the one Ben created, by its id.
        assertEquals(dialog.id, opened.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1));
    }

    @Test
    public void theTribunalsVerdictInThePanelOpensThePhotosPromotion() throws Exception {
        signIn(ann);
        com.pelnonex.service.data.PhotoObject photo = MissionsJobsTest.upload("Judge me");
        final ActivityController<com.pelnonex.activity.SettingsActivity> c =
                Robolectric.buildActivity(com.pelnonex.activity.SettingsActivity.class).setup();
        TestApp.runServices();
        android.app.Activity a = c.get();
        // while ann looks away the tribunal judges her photo; back on the screen the panel shows the verdict
        Thread.sleep(1300);
        c.pause();
        Thread.sleep(1300);
        for (int i = 0; i < 5; i++) {
            // Judge logins are built from Ann's unique login, so repeated runs never reuse an
            // account.
            TestApp.signUpAndConfirm("judge" + i + "-" + ann, "secret", "Judge");
            TestApp.Answer vote = new TestApp.Answer();
            TestApp.run(vote, Intents.getApproveIntent(ctx, vote, photo.id, 1));
        }
        signIn(ann);
        c.resume();
        final android.view.View icon = a.findViewById(R.id.lEventIcon);
        // Same wait as the message test, here for an EventObject of type 12 and with 500 ms of
        // looper idling a round.
        for (int i = 0; i < 100 && !(icon.getTag() instanceof EventObject && ((EventObject) icon.getTag()).type == 12); i++) {
            Thread.sleep(50);
            TestApp.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        icon.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pelnonex.activity.PromotePhotoActivity.class.getName(), opened.getComponent().getClassName());
        // The promotion screen must receive the judged photo itself as a parcelable extra, matched
        // by id.
        assertEquals(photo.id, ((com.pelnonex.service.data.PhotoObject) opened.getParcelableExtra("com.pelnonex.service.EXTRA_PHOTO")).id);
    }

    /** Reads a TextView's text as the screen shows it. */
    private static final class TextViewCheck {
        private final android.widget.TextView view;

        TextViewCheck(android.app.Activity a, int id) {
            view = a.findViewById(id);
        }

        String text() {
            return String.valueOf(view.getText());
        }
    }

    // ---- push ----

    private void pushServiceInstalled() {
        // Installing this package in the package manager shadow makes the push service look
        // present to the app.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(ctx.getPackageManager()).installPackage(gsf);
    }

    private void appInBackground(boolean background) {
        // Reports the app as the only running process, cached in the background or in the
        // foreground, through the ActivityManager shadow.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, null);
        me.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
    }

    /** The push service's part: it hands an intent to the app's push service class. */
    private static void fromPushService(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static Intent push(int type, long dest, String title, String body) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Title and body are pasted into the JSON without escaping, so they must not contain
        // quotes or backslashes.
        i.putExtra("gps", "{\"push_type\":" + type + ",\"dest_id\":" + dest + ",\"title\":\"" + title + "\",\"message\":\"" + body + "\"}");
        return i;
    }

    private void register() {
        pushServiceInstalled();
        GCMIntentService.onLogin(ctx);
        Intent ask = null;
        // Keeps the last REGISTER intent among the services run; it must target the push-service
        // package with the app's sender id.
        for (Intent i : TestApp.runServices()) {
            ask = "com.google.android.c2dm.intent.REGISTER".equals(i.getAction()) ? i : ask;
        }
        assertNotNull(ask);
        assertEquals("com.google.android.gsf", ask.getPackage());
        assertEquals(GCMIntentService.SENDERID, ask.getStringExtra("sender"));
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        // Answers the registration with a token built from Ann's id, so the server record can be
        // matched to her below.
        answer.putExtra("registration_id", "push-token-" + annId);
        fromPushService(answer);
    }

    private NotificationManager notifications() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registeringSendsTheTokenAndAPushInTheBackgroundOpensItsScreen() throws Exception {
        signIn(ann);
        register();
        // StubServer's last device record must name Ann's user id and her token.
        String device = StubServer.lastRecord("device");
        assertTrue(device, device.contains("\"user\":" + annId) && device.contains("push-token-" + annId));

        appInBackground(true);
        fromPushService(push(GCMIntentService.FOLLOWER_NOTIFICATION_ID, benId, "Ben", "follows you"));
        Notification n = shadowOf(notifications()).getNotification(GCMIntentService.FOLLOWER_NOTIFICATION_ID);
        assertNotNull(n);
        // the tap goes through the app's receiver to the follower's profile
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The receiver is called directly with the intent saved in the notification's
        // PendingIntent, as the tap would deliver it.
        new GCMIntentService.ClearNotificationReceiver().onReceive(ctx, tap);
        TestApp.runServices();
        Intent opened;
        Intent last = null;
        // Drains every started activity, keeping the last ProfileActivity, because other
        // activities may be started along the way.
        while ((opened = shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedActivity()) != null) {
            last = opened.getComponent().getClassName().endsWith("ProfileActivity") ? opened : last;
        }
        assertNotNull(last);
        assertEquals(benId, last.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
    }

    @Test
    public void anAwesomePushShowsUnderItsIdAndOpensThePhoto() {
        signIn(ann);
        register();
        appInBackground(true);
        fromPushService(push(GCMIntentService.AWESOME_NOTIFICATION_ID, 77, "Ben", "gave you an awesome"));
        Notification n = shadowOf(notifications()).getNotification(GCMIntentService.AWESOME_NOTIFICATION_ID);
        assertNotNull(n);
        new GCMIntentService.ClearNotificationReceiver().onReceive(ctx, shadowOf(n.contentIntent).getSavedIntent());
        TestApp.runServices();
        Intent opened;
        Intent last = null;
        while ((opened = shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedActivity()) != null) {
            last = opened.getComponent().getClassName().equals(PhotoViewActivity.class.getName()) ? opened : last;
        }
        assertNotNull(last);
        // The dest_id 77 sent in the push must come back as the photo id of the opened
        // PhotoViewActivity.
        assertEquals(77, last.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1));
    }

    @Test
    public void pushTypesShowInTheBackgroundOnlyAndUnknownOnesNot() {
        signIn(ann);
        register();
        // With the app in the foreground a message push posts nothing.
        appInBackground(false);
        fromPushService(push(GCMIntentService.MESSAGE_NOTIFICATION_ID, 5, "Ben", "Hi"));
        assertEquals(0, shadowOf(notifications()).size());

        appInBackground(true);
        // An unknown push type posts nothing even in the background.
        fromPushService(push(4242, 5, "Ben", "what is this"));
        assertEquals(0, shadowOf(notifications()).size());
        int[] types = { GCMIntentService.MESSAGE_NOTIFICATION_ID, GCMIntentService.LIKE_NOTIFICATION_ID,
                GCMIntentService.COMMENT_NOTIFICATION_ID, GCMIntentService.DAILY_REWARD_ID, GCMIntentService.NEW_BADGE_ID,
                GCMIntentService.POPULAR_UP_ID, GCMIntentService.APPROVE_VOTE_ID };
        for (int t : types) {
            fromPushService(push(t, 7, "Ben", "type " + t));
        }
        // Each of the seven listed types must leave its own notification, so the count equals the
        // array's length.
        assertEquals(types.length, shadowOf(notifications()).size());
    }

    @Test
    public void loggingOutUnregistersAndLaterPushesAreIgnored() {
        signIn(ann);
        register();
        // Logging out must queue an UNREGISTER request to the push service.
        Storage.instance.logOut();
        Intent ask = null;
        for (Intent i : TestApp.runServices()) {
            ask = "com.google.android.c2dm.intent.UNREGISTER".equals(i.getAction()) ? i : ask;
        }
        assertNotNull(ask);
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        // The push service's answer to the unregister request clears the stored registration id.
        answer.putExtra("unregistered", "com.pelnonex");
        fromPushService(answer);
        assertEquals("", GCMRegistrar.getRegistrationId(ctx));
        appInBackground(true);
        fromPushService(push(GCMIntentService.FOLLOWER_NOTIFICATION_ID, benId, "Ben", "follows you"));
        // After unregistering, a follower push posts nothing, even in the background.
        assertEquals(0, shadowOf(notifications()).size());
    }

    // ---- server time ----

    @Test
    public void serverTime() {
        TestApp.Answer t = new TestApp.Answer();
        TestApp.run(t, Intents.getTimeIntent(ctx, t));
        // The server's time is in seconds and must be within five seconds of the local clock.
        assertTrue(Math.abs(Storage.instance.getTime().time - System.currentTimeMillis() / 1000) < 5);
    }

    private static final class RuntimeEnvironmentHolder {
        /**
         * Returns the Robolectric application whose shadow records the activities started from
         * outside an activity.
         */
        static android.app.Application app() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}
