/*
 * Drives the dialog and event long polls end to end under Robolectric. A receiver registered on
 * the app's local broadcast manager collects broadcasts into a shared list, and await runs queued
 * services and searches that list for an action. The single test signs two fresh accounts up and
 * runs the second account's polls once, then stops them. The first account then sends a text and a
 * picture, and the second signs back in and restarts the polls to see both messages and their
 * events arrive. It then checks that a badge broadcast comes for the first reply but not the
 * second, and how the new badges and the daily reward change once read.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelnonex.Intents;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.EventObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-poll job through the app's own code: two accounts exchange messages and a picture, and the
 * long polls bring each new message and event to the other; the daily reward and a new badge come
 * back once, then are old.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePollJobTest {

    /**
     * Intents caught by the test's receiver, in arrival order. await removes each one it matches,
     * so one broadcast never satisfies two waits.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    /**
     * Set by restart inside the test. Every helper builds its intents with it, so none may run
     * before that.
     */
    private Context ctx;

    @After
    public void stopPolling() {
        // Runs after the test even when an assertion fails, so polling the test started does not
        // outlive it.
        PelnoNexApplication.stopDialogPolling();
        PelnoNexApplication.stopEventPolling();
        // Drops the one-second poll interval the test sets, so later tests run without that
        // override.
        System.clearProperty("stubserver.pollSeconds");
    }

    /**
     * Signs in through the same sign-in intent the app sends, with the password both accounts were
     * signed up with.
     */
    private void signIn(String login) {
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(ctx, in, login, "secret"));
    }

    /** The polls run as the screens start them; they stop, and their held request ends, before another account acts. */
    private void polls(boolean on) throws InterruptedException {
        if (on) {
            PelnoNexApplication.startDialogPolling();
            PelnoNexApplication.startEventPolling();
        } else {
            PelnoNexApplication.stopDialogPolling();
            PelnoNexApplication.stopEventPolling();
        }
        // 1300 ms is just over the one-second poll interval set in the test, leaving time for a
        // started poll to run or a stopped one's held request to end.
        Thread.sleep(1300);
    }

    /**
     * Tries up to 100 rounds 50 ms apart, so about five seconds plus the services' run time. Each
     * round runs the queued services so their broadcasts reach the receiver, then takes the first
     * caught intent with the action. If none comes, it fails with an error naming the action.
     */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TestApp.runServices();
            for (Intent in : heard) {
                if (in.getAction().equals(action)) {
                    // Returning right after the removal keeps the for-each loop from reading the
                    // changed list again.
                    heard.remove(in);
                    return in;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Opens the dialog with the given user as the message screen would, and returns the dialog
     * parcel from the answer's data. Its id is where the messages and the picture go.
     */
    private DialogObject enter(long other) {
        TestApp.Answer a = new TestApp.Answer();
        TestApp.run(a, Intents.sendUserMessage(ctx, a, other));
        return a.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
    }

    @Test
    public void twoAccountsTalkAndThePollsBringEachNewThing() throws Exception {
        // Set before the app restarts, so each held poll request lasts about a second.
        System.setProperty("stubserver.pollSeconds", "1");
        ctx = TestApp.restart();
        // The nanosecond prefix gives both logins new names on every run, so accounts from earlier
        // runs cannot clash.
        String tag = System.nanoTime() + "@mail.example";
        long ann = TestApp.signUpAndConfirm("ann-live-" + tag, "secret", "Ann");
        long ben = TestApp.signUpAndConfirm("ben-live-" + tag, "secret", "Ben");
        // One filter for the three actions the test waits on: a message added to a dialog, new
        // events and a received badge.
        IntentFilter f = new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");
        f.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS");
        f.addAction("com.pelnonex.ACTION_RECEIVED_BADGE");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, f);

        // ben's polls run once, then ann writes and sends a picture
        polls(true);
        polls(false);
        signIn("ann-live-" + tag);
        DialogObject d = enter(ben);
        TestApp.Answer hi = new TestApp.Answer();
        TestApp.run(hi, Intents.getAddMessageIntent(ctx, hi, d.id, "text", "Hi Ben", "u1"));
        File jpeg = new File(ctx.getCacheDir(), "live.jpg");
        // A 32 by 32 RGB image, all black, written as a real JPEG in the cache dir so the upload
        // has a file to send.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A dialog_picture task for this dialog, its long id narrowed to int. The URL suffix is
        // set before the task is stored and handed to the service.
        UploadTask task = new UploadTask(null, "dialog_picture", (int) d.id, jpeg.getPath());
        task.serverURLextention = "dialog/message/img/";
        Storage.instance.addTask(task);
        // Runs the upload service synchronously on this task's intent, so the picture message
        // exists before the other account signs in.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();

        // ben comes back: the polls bring both messages (the unknown sender's dialog fetched
        // first) and their events
        signIn("ben-live-" + tag);
        // Clearing drops anything caught while the first account was active, so the waits below
        // see only what the new polls bring.
        heard.clear();
        polls(true);
        Intent added = await("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");
        DialogMessages got = added.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOGS_LIST");
        assertEquals(d.id, added.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1));
        // Two messages in sending order: the text first, then the picture as type image.
        assertEquals(2, got.messages.size());
        assertEquals("Hi Ben", got.messages.get(0).text);
        assertEquals("image", got.messages.get(1).type);
        ArrayList<EventObject> events = await("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS")
                .getParcelableArrayListExtra("com.pelnonex.service.EXTRA_EVENT_LIST");
        // One event per message; the first has type 6 and the first account's id as its uid.
        assertEquals(2, events.size());
        assertEquals(6, events.get(0).type);
        assertEquals(ann, events.get(0).uid);

        // ben answers: his first message earns a badge, which his own event poll brings once
        TestApp.Answer back = new TestApp.Answer();
        TestApp.run(back, Intents.getAddMessageIntent(ctx, back, d.id, "text", "Hi Ann", "u2"));
        await("com.pelnonex.ACTION_RECEIVED_BADGE");
        // peek reads the badge without taking it off the new badges queue.
        BadgeObject badge = Storage.instance.newBadges.peek();
        assertEquals("talker", badge.code);
        TestApp.Answer again = new TestApp.Answer();
        TestApp.run(again, Intents.getAddMessageIntent(ctx, again, d.id, "text", "Still here", "u3"));
        // Waits past one poll interval and drains the main looper, so a second badge broadcast,
        // had one come, would already be in heard for the loop below.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent in : heard) {
            assertFalse(in.getAction().endsWith("RECEIVED_BADGE"));
        }
        // new in the own badges until it is made old
        Storage.instance.newBadges.clear();
        TestApp.Answer mine = new TestApp.Answer();
        TestApp.run(mine, Intents.getNewBadgesIntent(ctx, mine));
        // The badge still comes back as new here; only the make-old request below removes it from
        // the answer.
        assertEquals(1, Storage.instance.newBadges.size());
        TestApp.Answer old = new TestApp.Answer();
        TestApp.run(old, Intents.getRewardMakeOldIntent(ctx, old, badge.id));
        Storage.instance.newBadges.clear();
        TestApp.run(mine, Intents.getNewBadgesIntent(ctx, mine));
        assertTrue(Storage.instance.newBadges.isEmpty());

        // the daily reward: today's day once, then none
        TestApp.Answer daily = new TestApp.Answer();
        // The first request sets day to 1; a second one right after sets it to 0, so the reward is
        // handed out once.
        TestApp.run(daily, Intents.getDailyRewardsIntent(ctx, daily));
        assertEquals(1, Storage.instance.mDailyRewardObject.day);
        TestApp.run(daily, Intents.getDailyRewardsIntent(ctx, daily));
        assertEquals(0, Storage.instance.mDailyRewardObject.day);
    }
}
