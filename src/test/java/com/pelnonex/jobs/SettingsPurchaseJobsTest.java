/*
 * Robolectric tests for the paid features and the account settings: the awesome subscription and
 * its colour and glow, awesome gifts, tribunal charges, an effect bought from a link, purchases
 * finished on a later start, retries of failed answers, the Open Graph switch and the notification
 * boxes. open() records each screen's controller so the @After step can close them, and it resets
 * IabHelper to unpaid first. serve() drains the WHPService queue, waiting for background work, and
 * returns the request-type codes it ran, so tests can assert which requests reached the server.
 * row() finds a purchase row by the Product in its tag. Each test first taps unpaid, then sets
 * answerPaid(true) and taps again.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.Intents;
import com.pelnonex.activity.AwesomeGiftActivity;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.TribunalActivity;
import com.pelnonex.activity.TribunalPurchaseActivity;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.view.SettingsSwitchView;
import com.pelnonex.billing.Product;
import com.pelnonex.activity.SettingsActivity;
import com.pelnonex.billing.util.IabHelper;
import com.pelnonex.service.WHPService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsPurchaseJobsTest {

    /** Runs every WHPService request the screens started, and what their answers start, until none is left. */
    static List<Integer> serve() {
        // Request-type codes in the order they ran; an intent without the extra records -1.
        List<Integer> served = new ArrayList<Integer>();
        Application app = RuntimeEnvironment.getApplication();
        // Counts empty rounds in a row; three of them end the loop.
        int quiet = 0;
        // 400 rounds cap the loop even if requests keep starting more requests.
        for (int i = 0; i < 400 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                // background work (store queries, AsyncTasks) may still post to the main looper
                quiet++;
                try {
                    // The 30 ms pause gives other threads time to post to the main looper. A
                    // serve() with nothing queued therefore takes about three pauses before it
                    // returns.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            // A found intent resets the count, so only three consecutive empty rounds stop the
            // loop.
            quiet = 0;
            // Intents without a component or for another service are popped and dropped without
            // running.
            if (next.getComponent() != null && WHPService.class.getName().equals(next.getComponent().getClassName())) {
                served.add(next.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
                // Runs the request synchronously; what its answer posts or starts is handled in
                // the following rounds.
                Robolectric.buildIntentService(WHPService.class, next).create().handleIntent();
            }
        }
        return served;
    }

    static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Opens a screen as the program would (create, start, resume); closeAll() ends it after the test. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, as the system would when
        // showing it.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Ends the screens a test opened, so none of them still listens to the next test's broadcasts. */
    static void closeAll() {
        // Screens are ended in the order they were opened. A failing step is swallowed, so one
        // broken screen does not keep the rest open.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen the test left half-made (it failed): nothing more to end
            }
        }
        opened.clear();
        // Idling runs whatever the teardown posted, before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row a purchase screen shows for a product (the row carries its Product as its tag). */
    static View row(View root, Product.Type type) {
        // Depth-first search: the view itself is checked before its children, the first match in
        // child order wins, and null means no row carries that product type.
        if (root.getTag() instanceof Product && ((Product) root.getTag()).getType() == type) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @After
    public void unpaid() {
        // Reset before closing, so the next test starts with purchases unpaid whatever this test
        // set.
        IabHelper.answerPaid(false);
        closeAll();
    }

    @Test
    public void awesomeSubscription() {
        TestApp.restart();
        TestApp.signUpAndConfirm("awe@mail.example", "secret", "Ava");
        AwesomeSettingsActivity a = open(AwesomeSettingsActivity.class, null);
        serve();
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.llChooseS);
        // Six subscription rows are expected in the chooser.
        assertEquals(6, rows.getChildCount());
        View row = rows.getChildAt(2);
        row.performClick();
        // 105 is the request an accepted purchase sends; an unpaid tap must not send it nor change
        // the account.
        assertFalse(serve().contains(105)); // unpaid: nothing reaches the server
        assertFalse(Storage.instance.getUserInfo().user.isAwesome());
        IabHelper.answerPaid(true);
        // The same row tapped again, now with the store answering paid.
        row.performClick();
        serve();
        assertTrue(Storage.instance.getUserInfo().user.isAwesome());

        ((RadioButton) a.findViewById(R.id.radio_awesome_color_3)).performClick();
        a.findViewById(R.id.cbGlimmer).performClick();
        serve();
        // Colour 3 and glow were stored from the server's answer, read back through Storage.
        assertEquals(3, Storage.instance.getUserInfo().user.awesomness.color);
        assertTrue(Storage.instance.getUserInfo().user.awesomness.glow);
    }

    @Test
    public void awesomeSettingsFromTheProfileOfAnUnpaidAccountShowTheRowsAndNoError() {
        TestApp.restart();
        long me = TestApp.signUpAndConfirm("unp@mail.example", "secret", "Una");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the profile builds its content in an AsyncTask
        // The profile is opened for the signed-in account, whose awesome settings button is tested
        // below.
        Activity profile = open(ProfileActivity.class, Intents.showProfileIntent(RuntimeEnvironment.getApplication(), me));
        serve();
        profile.findViewById(R.id.bAwesomeSettings).performClick();
        // The intent the profile's button started is opened as its own screen, as the system
        // would.
        Activity a = open(AwesomeSettingsActivity.class, shadowOf(profile).getNextStartedActivity());
        assertTrue(serve().contains(102)); // the screen checks its colour by itself
        ((RadioButton) a.findViewById(R.id.radio_awesome_color_3)).performClick();
        a.findViewById(R.id.cbGlimmer).performClick();
        // 103 is sent after changing the colour and glow even though the account never paid, and
        // lGoesWrong stays hidden.
        assertTrue(serve().contains(103));
        assertEquals(View.GONE, a.findViewById(R.id.lGoesWrong).getVisibility());
        assertEquals(6, ((LinearLayout) a.findViewById(R.id.llChooseS)).getChildCount());
    }

    @Test
    public void awesomeGiftToAnotherAccount() {
        TestApp.restart();
        long bob = TestApp.signUpAndConfirm("bob@mail.example", "secret", "Bob");
        TestApp.signUpAndConfirm("gia@mail.example", "secret", "Gia");
        Context ctx = RuntimeEnvironment.getApplication();
        Activity a = open(AwesomeGiftActivity.class, Intents.showAwsomeGiftIntent(ctx, bob));
        serve();
        // Searching from the content root finds the one-month gift row, which is itself a TextView
        // showing the price.
        View month = row(a.findViewById(android.R.id.content), Product.Type.GIFT_AWESOME_1_MONTH);
        assertTrue(((TextView) month).getText().toString().endsWith("$2.99"));
        month.performClick();
        assertFalse(serve().contains(106));
        // Unpaid: no gift request (106) ran and the recipient is not awesome.
        assertFalse(Storage.instance.getLastUserObject().isAwesome());
        IabHelper.answerPaid(true);
        month.performClick();
        serve();
        assertEquals(bob, Storage.instance.getLastUserObject().id);
        assertTrue(Storage.instance.getLastUserObject().isAwesome());
        // The gift makes Bob awesome and leaves the signed-in account, Gia, as it was.
        assertFalse(Storage.instance.getUserInfo().user.isAwesome());
    }

    @Test
    public void tribunalCharges() {
        TestApp.restart();
        TestApp.signUpAndConfirm("cha@mail.example", "secret", "Cha");
        // the tribunal's "get charges" opens the purchase screen
        TribunalActivity tribunal = open(TribunalActivity.class, null);
        serve();
        View vpRate = tribunal.findViewById(R.id.vpRate);
        ((View) vpRate.getParent()).findViewById(R.id.tvGetCharges).performClick();
        Intent charges = shadowOf(tribunal).getNextStartedActivity();
        Activity a = open(TribunalPurchaseActivity.class, charges);
        serve();
        float before = Storage.instance.getUserInfo().user.rateBattery;
        View ten = row(a.findViewById(android.R.id.content), Product.Type.ADD_CHARGES_10);
        ten.performClick();
        assertFalse(serve().contains(108));
        // 0.01 tolerates float rounding in the battery value.
        assertEquals(before, Storage.instance.getUserInfo().user.rateBattery, 0.01);
        IabHelper.answerPaid(true);
        ten.performClick();
        serve();
        // The ten-charge pack adds exactly 10 to the battery once paid.
        assertEquals(before + 10, Storage.instance.getUserInfo().user.rateBattery, 0.01);
    }

    @Test
    public void anOldChargePriceIsThePriceDividedByTheKeptFraction() {
        TestApp.restart();
        TestApp.signUpAndConfirm("old@mail.example", "secret", "Olaf");
        TribunalActivity tribunal = open(TribunalActivity.class, null);
        serve();
        ((View) tribunal.findViewById(R.id.vpRate).getParent()).findViewById(R.id.tvGetCharges).performClick();
        Activity a = open(TribunalPurchaseActivity.class, shadowOf(tribunal).getNextStartedActivity());
        serve();
        // $2.99 at a sale of 0.1 was $2.99 / 0.9
        View ten = row(a.findViewById(android.R.id.content), Product.Type.ADD_CHARGES_10);
        // 2.99 / 0.9 = 3.3222..., shown rounded to two decimals as $3.32.
        assertEquals("$3.32", ((TextView) ten.findViewById(R.id.tvOldPrice)).getText().toString());
    }

    @Test
    public void incompletePurchaseIsFinishedOnTheNextStart() {
        TestApp.restart();
        TestApp.signUpAndConfirm("inc@mail.example", "secret", "Inc");
        Context ctx = RuntimeEnvironment.getApplication();
        Activity a = open(TribunalPurchaseActivity.class, new Intent(ctx, TribunalPurchaseActivity.class));
        serve();
        float before = Storage.instance.getUserInfo().user.rateBattery;
        IabHelper.answerPaid(true);
        // Paid tap on the three-charge pack; only the main looper is idled, so its request is
        // queued but never run.
        row(a.findViewById(android.R.id.content), Product.Type.ADD_CHARGES_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the app is gone before its purchases/buy request runs: the store still holds the purchase
        assertEquals(108, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        // The purchase screen is closed with its request lost, and a later start has to finish the
        // purchase.
        closeAll();

        open(SettingsActivity.class, null);
        // Opening the settings finds the purchase still held by the store and sends 108 for it.
        assertTrue(serve().contains(108));
        TestApp.Answer me = new TestApp.Answer();
        // A user-info request by hand reads the account's battery as the server now has it.
        TestApp.run(me, Intents.getUserInfoIntent(ctx, me, Storage.instance.getMyId()));
        assertEquals(before + 3, Storage.instance.getLastUserObject().rateBattery, 0.01);
        // provisioned, so consumed: a later start has nothing left to finish
        open(SettingsActivity.class, null);
        assertFalse(serve().contains(108));
    }

    @Test
    public void failedServerAnswerIsRetriedWithAGrowingDelay() {
        TestApp.restart();
        long bob = TestApp.signUpAndConfirm("bob.r@mail.example", "secret", "Bob");
        TestApp.signUpAndConfirm("gia.r@mail.example", "secret", "Gia");
        Context ctx = RuntimeEnvironment.getApplication();
        Activity a = open(AwesomeGiftActivity.class, Intents.showAwsomeGiftIntent(ctx, bob));
        serve();
        // Bob leaves before the gift reaches the server
        TestApp.Answer in = new TestApp.Answer();
        // Signing in as Bob, taking a removal token and removing him, then signing back in as Gia,
        // leaves the gift with a recipient that no longer exists.
        TestApp.run(in, Intents.getSignInIntent(ctx, in, "bob.r@mail.example", "secret"));
        TestApp.Answer token = new TestApp.Answer();
        TestApp.run(token, Intents.getRemoveUserTokenIntent(ctx, token));
        TestApp.Answer gone = new TestApp.Answer();
        TestApp.run(gone, Intents.getRemoveUserIntent(ctx, gone, token.data.getString("com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER")));
        TestApp.Answer back = new TestApp.Answer();
        TestApp.run(back, Intents.getSignInIntent(ctx, back, "gia.r@mail.example", "secret"));

        IabHelper.answerPaid(true);
        row(a.findViewById(android.R.id.content), Product.Type.GIFT_AWESOME_1_MONTH).performClick();
        // The first serve() holds the original 106 and its immediate retry; the delayed retry has
        // not come due yet.
        List<Integer> sent = serve();
        // the first answer's error is retried at once, the next after a longer delay
        assertEquals(2, Collections.frequency(sent, 106));
        // Advances 500 ms of main-looper time so the delayed retry is posted; the next serve()
        // runs it exactly once.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, Collections.frequency(serve(), 106));
    }

    /** Signs in on the Facebook page a settings switch opened and hands its result back to the screen. */
    static void facebookSignIn(SettingsActivity a, String name) throws Exception {
        // The switch started WebAuthActivity; this helper takes that intent off the queue.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(WebAuthActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1));
        WebAuthActivity web = Robolectric.buildActivity(WebAuthActivity.class, login).setup().get();
        // The web sign-in is completed on its own screen; serve() runs the requests it started
        // before its result is read.
        TestApp.socialSignIn(web, name);
        serve();
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // Hands the web screen's result back to the settings, as the system would deliver
        // onActivityResult.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        serve();
    }

    @Test
    public void openGraphOnAsksFacebookForThePublishPermissionThenOff() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("og@mail.example", "secret", "Olga");
        SettingsActivity a = open(SettingsActivity.class, null);
        serve();
        ((SettingsSwitchView) a.findViewById(R.id.facebook_checkbox)).toggle();
        facebookSignIn(a, "Olga Fb");
        SettingsSwitchView og = (SettingsSwitchView) a.findViewById(R.id.timeline_checkbox);
        og.toggle();
        // no Facebook token with the permission: the Facebook sign-in asks for it, then the server is told
        assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("com.pelnonex.service.EXTRA_OPENGRAPH", false));
        facebookSignIn(a, "Olga Fb");
        assertTrue(og.isChecked());
        // Reopening the settings checks that the switch state persisted and was not only drawn.
        og = settingsAgain(a);
        assertTrue(og.isChecked());
        assertTrue(Storage.instance.isPostToOpenGraph());
        og.toggle();
        serve();
        // Turning it off is also persisted, as a fresh settings screen shows.
        assertFalse(settingsAgain(a).isChecked());
    }

    /** Leaves the settings and opens them again from the menu; their Open Graph switch. */
    static SettingsSwitchView settingsAgain(Activity from) {
        // The screen's own settings button gives the intent a visit from the menu would carry.
        from.findViewById(R.id.bSettings).performClick();
        Intent again = shadowOf(from).getNextStartedActivity();
        // The old screen is finished before the new one opens, as leaving and coming back would.
        from.finish();
        SettingsSwitchView og = (SettingsSwitchView) open(SettingsActivity.class, again).findViewById(R.id.timeline_checkbox);
        serve();
        return og;
    }

    @Test
    public void effectBoughtFromALinkUnlocks() {
        TestApp.restart();
        TestApp.signUpAndConfirm("eff@mail.example", "secret", "Eff");
        // Built by hand to keep the controller for newIntent below; still added to opened so the
        // @After step closes it.
        ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class);
        opened.add(c);
        c.setup();
        serve();
        PhotoEffect mojito = PhotoEffectUtils.getEffectByPublicId("filter_9");
        assertTrue(mojito.isLocked());
        // Delivers the deep link to the running feed, which shows a dialog for effect filter_9
        // with its price.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pelnonex://showfilter/filter_9")));
        serve();
        View buy = ShadowDialog.getLatestDialog().findViewById(R.id.tvPrice);
        buy.performClick();
        // The effect purchase also uses 108, sent only once paid.
        assertFalse(serve().contains(108));
        assertTrue(mojito.isLocked());
        IabHelper.answerPaid(true);
        buy.performClick();
        assertTrue(serve().contains(108));
        try {
            assertFalse(mojito.isLocked());
        } finally {
            mojito.setLocked(true); // the effects are static: a later test starts as a new process would
        }
    }

    /**
     * The eleven notification boxes, each flipped and then checked after a reload.
     */
    private static final int[] SETTING_BOXES = { R.id.daily_email_cb, R.id.news_about_whp_email_cb, R.id.likes_push_cb,
            R.id.followers_push_cb, R.id.followers_email_cb, R.id.comments_push_cb, R.id.comments_email_cb,
            R.id.dialogs_messages_push_cb, R.id.dialogs_messages_email_cb, R.id.mentions_push_cb, R.id.mentions_email_cb };

    @Test
    public void settingsLoadAndChangeEachNotification() {
        TestApp.restart();
        TestApp.signUpAndConfirm("set@mail.example", "secret", "Sam");
        SettingsActivity a = open(SettingsActivity.class, null);
        serve();
        boolean[] was = new boolean[SETTING_BOXES.length];
        for (int i = 0; i < SETTING_BOXES.length; i++) {
            CheckBox box = (CheckBox) a.findViewById(SETTING_BOXES[i]);
            was[i] = box.isChecked();
            // Each box is flipped from its loaded state, and the old value is kept in was for the
            // check below.
            box.performClick();
        }
        serve();
        // a new visit loads them from the server
        SettingsActivity again = open(SettingsActivity.class, null);
        serve();
        for (int i = 0; i < SETTING_BOXES.length; i++) {
            // The resource entry name is the assertion message, so a failure names the box that
            // did not keep its change.
            assertEquals(again.getResources().getResourceEntryName(SETTING_BOXES[i]), !was[i],
                    ((CheckBox) again.findViewById(SETTING_BOXES[i])).isChecked());
        }
    }
}
