/*
 * Drives the messaging screens end to end. Each test restarts the app and signs up two fresh
 * accounts through TestApp. It switches between the accounts with sign-in requests, and runs the
 * requests the screens start with TestApp.runServices so that their answers reach the views. Small
 * helpers build dialogs and messages through the app's Intents and WHPService, read what the
 * message list shows, and wait on the main looper until a condition holds. The
 * stubserver.pollSeconds property is set to one second before any request, which the polling
 * tests' short sleeps are timed against. The teardown stops dialog polling and puts billing back
 * to unpaid, so later tests start from that state.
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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.util.IabHelper;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogObject;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Two accounts talk through DialogListActivity and DialogActivity against the stand-in
 * server, and DialogsPolling brings what the other one did to the open screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    /**
     * Static, so it keeps counting across the tests of one run. Together with System.nanoTime() it
     * keeps every setup's logins distinct; for example, the third setup's first login begins
     * "ann-d16-3-".
     */
    private static int serial;

    /**
     * The restarted application, the two logins, and the ids that signUpAndConfirm returned for
     * them; all are set anew before each test.
     */
    private Context ctx;
    private String ann;
    private String ben;
    private long annId;
    private long benId;

    @Before
    public void twoAccounts() {
        // Set before restart() and the sign-ups, so it is already in place when signUpAndConfirm
        // starts StubServer.
        System.setProperty("stubserver.pollSeconds", "1");
        // Must come first: restart() clears Storage.instance and recreates the app, and
        // signUpAndConfirm reads Storage.instance for the new id.
        ctx = TestApp.restart();
        int n = ++serial;
        ann = "ann-d16-" + n + "-" + System.nanoTime() + "@mail.example";
        ben = "ben-d16-" + n + "-" + System.nanoTime() + "@mail.example";
        annId = TestApp.signUpAndConfirm(ann, "secret", "Ann");
        // signUpAndConfirm leaves the confirmed account signed in, so ben is the signed-in account
        // when each test begins.
        benId = TestApp.signUpAndConfirm(ben, "secret", "Ben");
    }

    @After
    public void stopPolling() {
        // restart() does not touch dialog polling, so polling left running would carry into the
        // next test. answerPaid(false) undoes the paid answer that dialogListMarksAnAwesomeUser
        // sets.
        PelnoNexApplication.stopDialogPolling();
        IabHelper.answerPaid(false);
        SettingsPurchaseJobsTest.closeAll();
        System.clearProperty("stubserver.pollSeconds");
    }

    // ---- helpers ----

    private void signIn(String login) {
        // Every later request runs as this account; all accounts here share the password "secret".
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(ctx, in, login, "secret"));
    }

    /** The signed-in account opens a dialog with the other (as the profile's message button does). */
    private DialogObject enter(long other) {
        TestApp.Answer a = new TestApp.Answer();
        // run() has already asserted the handler's answer code, so a failed request fails the test
        // before the dialog is read.
        TestApp.run(a, Intents.sendUserMessage(ctx, a, other));
        return a.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
    }

    private DialogMessage say(DialogObject d, String text) {
        TestApp.Answer a = new TestApp.Answer();
        // Sends a message of type "text" into dialog d as the signed-in account, and returns the
        // message as the server stored it.
        TestApp.run(a, Intents.getAddMessageIntent(ctx, a, d.id, "text", text, "t"));
        return a.data.getParcelable("com.pelnonex.service.EXTRA_MESSAGE");
    }

    /** ben writes to ann; ann is signed in afterwards. */
    private DialogObject benWrites(String... texts) {
        // Ben opens the dialog with ann and sends each text in order, then ann signs in. The
        // returned dialog's id is the shared one, so ann can open it; for example, benWrites("Hi")
        // leaves ann one new message.
        signIn(ben);
        DialogObject d = enter(annId);
        for (String t : texts) {
            say(d, t);
        }
        signIn(ann);
        return d;
    }

    /** The signed-in account's dialog list as the server gives it now. */
    private com.pelnonex.service.data.DialogsObject dialogs() {
        TestApp.Answer list = new TestApp.Answer();
        // The first page of up to 30 dialogs, starting at offset 0.
        TestApp.run(list, Intents.getDialogsIntent(ctx, list, 30, 0));
        return list.data.getParcelable("com.pelnonex.service.EXTRA_DIALOGS_LIST");
    }

    private ActivityController<DialogActivity> open(DialogObject d) {
        Intent i = new Intent(ctx, DialogActivity.class);
        i.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", d.id);
        // setup() creates, starts and resumes the screen. runServices then runs the requests it
        // started, so the messages are already shown when open returns.
        ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class, i).setup();
        TestApp.runServices();
        return c;
    }

    private static ListAdapter messages(Activity a) {
        return ((ListView) a.findViewById(R.id.lvList)).getAdapter();
    }

    /** The texts shown, top (oldest) to bottom (newest). */
    private static String texts(Activity a) {
        // Items that are not DialogMessage are skipped, and texts are joined with commas; for
        // example, m0 and m1 give "m0,m1".
        ListAdapter ad = messages(a);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            if (o instanceof DialogMessage) {
                sb.append(sb.length() == 0 ? "" : ",").append(((DialogMessage) o).text);
            }
        }
        return sb.toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep, about five seconds, each idling the main looper and
        // running any started services. The final assert fails the test if the condition still
        // does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runServices();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The long press menu's item on the row at the position. */
    private static RoboMenuItem menuItem(int id, ListView lv, int position) {
        // The anonymous subclass hands onContextItemSelected the row's AdapterContextMenuInfo, as
        // a long press would. The position is also passed as the id, and getChildAt(position)
        // matches the row only while the list is scrolled to its top.
        final android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(
                lv.getChildAt(position), position, position);
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static DialogMessage last(Activity a) {
        ListAdapter ad = messages(a);
        // Expects a non-empty list whose last item is a message; the cast fails otherwise.
        return (DialogMessage) ad.getItem(ad.getCount() - 1);
    }

    // ---- jobs ----

    @Test
    public void dialogListShowsTheDialogAndLeavesIt() {
        // After this, ann is signed in and has one dialog, with one new message from Ben.
        benWrites("Hello Ann");
        ActivityController<DialogListActivity> c = Robolectric.buildActivity(DialogListActivity.class).setup();
        TestApp.runServices();
        DialogListActivity list = c.get();
        ListView lv = list.findViewById(R.id.lvList);
        assertEquals(1, lv.getAdapter().getCount());
        DialogObject d = (DialogObject) lv.getAdapter().getItem(0);
        assertEquals("Ben", d.getUser().name);
        assertEquals(1, d.getNewCount());
        // ben was active a moment ago: his row shows him online
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.ivUserStatus).getVisibility());
        // opening a row starts the conversation
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // A row click starts DialogActivity.
        assertEquals(DialogActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // opened again from the menu while it runs, the screen shows the list anew
        c.newIntent(new Intent(list, DialogListActivity.class));
        TestApp.runServices();
        lv = list.findViewById(R.id.lvList);
        assertEquals("Ben", ((DialogObject) lv.getAdapter().getItem(0)).getUser().name);

        // long press menu: leave
        list.onContextItemSelected(menuItem(1, lv, 0));
        TestApp.runServices();
        assertEquals(0, lv.getAdapter().getCount());
        // The screen is closed before asking the server, so only the server's list is checked.
        c.pause().stop().destroy();
        // a left dialog stays out of the list until someone writes again
        assertEquals(0, dialogs().dialogs.size());
    }

    @Test
    public void dialogListMarksAnAwesomeUser() throws Exception {
        // ben buys awesome on its settings screen (the test pays) and picks a name colour
        signIn(ben);
        // answerPaid(true) is set before the product click, so the purchase completes. The
        // chooser's child at index 2 and colour radio 3 are picked, and each step's requests are
        // served before the next.
        AwesomeSettingsActivity s = SettingsPurchaseJobsTest.open(AwesomeSettingsActivity.class, null);
        SettingsPurchaseJobsTest.serve();
        IabHelper.answerPaid(true);
        ((LinearLayout) s.findViewById(R.id.llChooseS)).getChildAt(2).performClick();
        SettingsPurchaseJobsTest.serve();
        ((RadioButton) s.findViewById(R.id.radio_awesome_color_3)).performClick();
        SettingsPurchaseJobsTest.serve();
        SettingsPurchaseJobsTest.closeAll();
        // Cal's login is built from ann's, so it is unique in each test. Cal stays signed in for
        // the next line and writes to ann; benWrites then leaves ann signed in.
        TestApp.signUpAndConfirm("cal-" + ann, "secret", "Cal");
        say(enter(annId), "Hi from Cal");
        benWrites("Hi from Ben");

        final DialogListActivity list = Robolectric.buildActivity(DialogListActivity.class).setup().get();
        TestApp.runServices();
        final ListView lv = list.findViewById(R.id.lvList);
        // The rows are waited for because the two dialogs reach the list through the screen's
        // requests and any follow-up fetches.
        waitFor(() -> lv.getChildCount() == 2);
        int awesome = ctx.getResources().getColor(R.color.awsome_3_color);
        // Exactly one of the two rows is Ben's, and only Ben's name is drawn in the colour he
        // picked.
        for (int i = 0; i < 2; i++) {
            TextView name = lv.getChildAt(i).findViewById(R.id.tvName);
            boolean isBen = "Ben".equals(name.getText().toString());
            assertTrue(isBen || "Cal".equals(name.getText().toString()));
            assertEquals(isBen, name.getCurrentTextColor() == awesome);
        }
    }

    @Test
    public void conversationShowsMessagesOldestFirstPagesBackAndAcknowledges() {
        // 32 messages are more than one 30-message page. The newest page holds m2 to m31, and the
        // older page adds m0 and m1 above it.
        String[] many = new String[32];
        for (int i = 0; i < many.length; i++) {
            many[i] = "m" + i;
        }
        DialogObject d = benWrites(many);
        DialogActivity a = open(d).get();
        // a page is 30: the older page came in above the newest one, oldest on top
        assertEquals(32, messages(a).getCount());
        assertEquals("m0", ((DialogMessage) messages(a).getItem(0)).text);
        assertEquals("m31", last(a).text);
        // read: the dialog list no longer counts them new
        assertEquals(0, dialogs().dialogs.get(0).getNewCount());
    }

    @Test
    public void refreshTappedWhileAnOlderPageLoadsEndsOnTheNewestMessages() {
        String[] many = new String[32];
        for (int i = 0; i < many.length; i++) {
            many[i] = "m" + i;
        }
        Intent i = new Intent(ctx, DialogActivity.class);
        i.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", benWrites(many).id);
        DialogActivity a = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
        // the newest page comes in; the older page it asks for next is held back
        Intent older = null;
        // runServices(WHPService.class) hands back every WHPService intent unrun. Those without a
        // positive EXTRA_PREV_ID are run here, while the older-page request is held. Requests
        // started by these runs are picked up in the next round, for at most five rounds.
        for (int round = 0; round < 5 && older == null; round++) {
            for (Intent r : TestApp.runServices(WHPService.class)) {
                if (r.getLongExtra("com.pelnonex.service.EXTRA_PREV_ID", -1) > 0) {
                    older = r;
                } else if (WHPService.class.getName().equals(r.getComponent().getClassName())) {
                    Robolectric.buildIntentService(WHPService.class, r).create().handleIntent();
                }
            }
        }
        // The refresh tap comes before the held older page is answered. The screen must still end
        // on m31 after both answers arrive.
        a.findViewById(R.id.ivTopBarLeft).performClick();
        Robolectric.buildIntentService(WHPService.class, older).create().handleIntent();
        TestApp.runServices();
        assertEquals("m31", last(a).text);
    }

    @Test
    public void sendTextAndStickerButNotAnEmptyMessage() {
        // An empty send starts no message, so only Ben's "Hi" remains listed.
        DialogObject d = benWrites("Hi");
        DialogActivity a = open(d).get();
        EditText et = a.findViewById(R.id.etComment);
        a.findViewById(R.id.ivSendComment).performClick();
        TestApp.runServices();
        assertEquals(1, messages(a).getCount());

        et.setText("Hello Ben");
        a.findViewById(R.id.ivSendComment).performClick();
        TestApp.runServices();
        assertEquals(2, messages(a).getCount());
        DialogMessage sent = last(a);
        assertEquals("Hello Ben", sent.text);
        // A positive id means the server stored the message, and the field is emptied after
        // sending.
        assertTrue(sent.id > 0);
        assertEquals("", et.getText().toString());

        // a pack sticker needs an awesome account; then it goes as a smile message
        Storage.instance.getUserInfo().user.isAwesome = true;
        ((View) et.getParent()).findViewById(R.id.ivSmile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = null;
        // The smile panel is a window of its own, so it is found among the window manager's views.
        // The last view that contains ivGirl is kept.
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            panel = v.findViewById(R.id.ivGirl) != null ? v : panel;
        }
        panel.findViewById(R.id.ivGirl).performClick();
        android.widget.GridView grid = panel.findViewById(R.id.smile_grid);
        // Picks the grid's third sticker. The expected text is built with SmileyParser.packSmile
        // from pack 0 and that item's id.
        grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
        TestApp.runServices();
        DialogMessage sticker = last(a);
        assertEquals("smile", sticker.type);
        assertEquals(com.pelnonex.SmileyParser.getInstance().packSmile(0, (int) grid.getAdapter().getItemId(2)), sticker.text);
        assertTrue(sticker.id > 0);
    }

    @Test
    public void sendAPicture() throws Exception {
        DialogObject d = benWrites("Show me");
        ActivityController<DialogActivity> c = open(d);
        // A 64x64 black JPEG in the cache directory is passed back as the picture screen's result.
        // runServices then runs the upload on its own thread and waits for it.
        File jpeg = new File(ctx.getCacheDir(), "dialog-picture.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Intent preview = new Intent();
        preview.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", Uri.fromFile(jpeg).toString());
        shadowOf(c.get()).callOnActivityResult(DialogActivity.DIALOG_GET_PHOTO_REQUEST_CODE, Activity.RESULT_OK, preview);
        TestApp.runServices();
        DialogMessage picture = last(c.get());
        assertEquals("image", picture.type);
        assertNotNull(picture.url);
    }

    @Test
    public void deleteAMessageClearAndLeave() {
        DialogObject d = benWrites("One");
        // Ben opens the dialog and deletes his own message, row 0, through menu item 1.
        signIn(ben);
        DialogActivity a = open(d).get();
        ListView lv = a.findViewById(R.id.lvList);
        a.onContextItemSelected(menuItem(1, lv, 0));
        TestApp.runServices();
        assertEquals(0, messages(a).getCount());

        signIn(ann);
        say(d, "Two");
        say(d, "Three");
        // A fresh screen shows only "Two" and "Three", since "One" was deleted on the server.
        ActivityController<DialogActivity> c = open(d);
        a = c.get();
        assertEquals(2, messages(a).getCount());
        // The dialog menu's clear-history button, then its leave button, which closes the screen
        // and removes the dialog from ann's list.
        a.findViewById(R.id.ivDialogMenu).performClick();
        a.findViewById(R.id.bClearHistory).performClick();
        TestApp.runServices();
        assertEquals(0, messages(a).getCount());

        a.findViewById(R.id.ivDialogMenu).performClick();
        a.findViewById(R.id.bLeaveDlg).performClick();
        TestApp.runServices();
        assertTrue(a.isFinishing());
        assertEquals(0, dialogs().dialogs.size());
    }

    @Test
    public void aBlockedSenderIsToldSo() {
        DialogObject d = benWrites("Hi");
        TestApp.Answer ban = new TestApp.Answer();
        // Ann, still signed in after benWrites, bans Ben; Ben's next message is then refused.
        TestApp.run(ban, Intents.getBanUserIntent(ctx, ban, benId, true));
        signIn(ben);
        DialogActivity a = open(d).get();
        ((EditText) a.findViewById(R.id.etComment)).setText("Are you there?");
        a.findViewById(R.id.ivSendComment).performClick();
        TestApp.runServices();
        assertEquals("Ann has blocked you", ShadowToast.getTextOfLatestToast());
        // The refused message stays in the list, marked with the error state.
        assertEquals(DialogMessage.STATUS_ERROR, last(a).state);
    }

    @Test
    public void pollingBringsTheOthersMessageToTheOpenDialog() throws Exception {
        DialogObject d = benWrites("Hi");
        final ActivityController<DialogActivity> c = open(d);
        // ann looks away; ben answers meanwhile; ann comes back and the poll brings it
        c.pause();
        Thread.sleep(1300);
        signIn(ben);
        say(d, "Still there?");
        signIn(ann);
        c.resume();
        waitFor(() -> messages(c.get()).getCount() == 2);
        assertEquals("Still there?", last(c.get()).text);
    }

    @Test
    public void pollingTellsTheListOfADialogLeftElsewhereAndFetchesAnUnknownSender() throws Exception {
        DialogObject d = benWrites("Hi");
        final ActivityController<DialogListActivity> c = Robolectric.buildActivity(DialogListActivity.class).setup();
        TestApp.runServices();
        final ListView lv = c.get().findViewById(R.id.lvList);
        assertEquals(1, lv.getAdapter().getCount());
        // left on another device of ann's
        TestApp.Answer leave = new TestApp.Answer();
        // Leaving through a direct request stands for another device: the open list learns of it
        // only through polling.
        TestApp.run(leave, Intents.getDialogLeaveIntent(ctx, leave, d.id));
        waitFor(() -> lv.getAdapter().getCount() == 0);

        // someone the app has never seen writes: the poll fetches the dialog and the list shows it
        c.pause();
        Thread.sleep(1300);
        // signUpAndConfirm leaves Carl signed in, so he is the one who writes to ann.
        long carl = TestApp.signUpAndConfirm("carl-" + ann, "secret", "Carl");
        say(enter(annId), "I am Carl");
        signIn(ann);
        // Ann's storage has no name for Carl, so the row with his name can only come from a fetch
        // started by the poll.
        assertNull(Storage.instance.getUserName(carl));
        c.resume();
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Carl", ((DialogObject) lv.getAdapter().getItem(0)).getUser().name);
    }

    @Test
    public void aPollWithNothingNewEndsAtTheServersHoldAndPollsAgain() throws Exception {
        DialogObject d = benWrites("Hi");
        ActivityController<DialogActivity> c = open(d);
        // Longer than the one-second poll time, so at least one poll ends with nothing new, and
        // polling must keep going.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages(c.get()).getCount());
        assertFalse(Storage.instance.dialogsPolling.isStopped());
        // the next poll still answers: left on another device, the open dialog closes
        TestApp.Answer leave = new TestApp.Answer();
        TestApp.run(leave, Intents.getDialogLeaveIntent(ctx, leave, d.id));
        // The leave reaches the open dialog through the next poll, and the dialog finishes.
        waitFor(() -> c.get().isFinishing());
    }
}
