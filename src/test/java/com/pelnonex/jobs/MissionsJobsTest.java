/*
 * Drives the mission, tribunal, verdict, reward and profile-progress flows end to end under
 * Robolectric, through the app's real activities and intent services talking to StubServer. The
 * static helpers upload a generated JPEG as the signed-in account, sign an account back in and
 * search a view tree, and NotificationJobsTest reuses upload. Each test restarts TestApp, signs up
 * fresh accounts and then drives screens opened with SettingsPurchaseJobsTest.open, pumping
 * pending work with serve(). The services write into the static Storage.instance singleton and the
 * assertions read it back, so steps must run in order: sign-in, then upload, then the screen that
 * loads the result.
 */
package com.pelnonex.jobs;

import static com.pelnonex.jobs.SettingsPurchaseJobsTest.closeAll;
import static com.pelnonex.jobs.SettingsPurchaseJobsTest.open;
import static com.pelnonex.jobs.SettingsPurchaseJobsTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ExpandableListView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.PromotePhotoActivity;
import com.pelnonex.activity.SettingsActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.dialogs.DailyRewardDialog;
import com.pelnonex.dialogs.NewAchievementDialog;
import com.pelnonex.activity.VerdictActivity;
import com.pelnonex.billing.util.IabHelper;
import com.pelnonex.adapters.ApprovePhotoAdapter;
import com.pelnonex.view.ApprovePhotoView;
import com.pelnonex.activity.TribunalActivity;
import com.pelnonex.Intents;
import com.pelnonex.UploadTask;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.TabBarExpandableListView;
import com.pelnonex.view.SettingsSwitchView;
import com.pelnonex.service.handlers.InviteHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Missions, tribunal, verdicts and rewards, through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MissionsJobsTest {

    /**
     * Runs after every test so the screens and controllers a test opened are handed to
     * SettingsPurchaseJobsTest.closeAll before the next test restarts the app.
     */
    @After
    public void close() {
        closeAll();
    }

    /** Uploads a photo to the daily story as the signed-in account (the upload asks the tribunal for approval). */
    static PhotoObject upload(String title) throws Exception {
        // -1 tells the two-argument overload to look up the daily story's id instead of using a
        // given one.
        return upload(title, -1);
    }

    /** Uploads a photo to a story (-1: the daily story) as the signed-in account. */
    static PhotoObject upload(String title, int storyId) throws Exception {
        // The image is a blank 640x640 RGB picture written as JPEG under a fixed cache name, so
        // each upload overwrites the previous file.
        Context ctx = RuntimeEnvironment.getApplication();
        File jpeg = new File(ctx.getCacheDir(), "missions.jpg");
        ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The daily story is always fetched first, but Storage.getDailyStory() is read only when
        // storyId is -1, because the conditional evaluates only its chosen branch.
        TestApp.Answer daily = new TestApp.Answer();
        TestApp.run(daily, Intents.getDailyStoryIntent(ctx, daily));
        UploadTask task = new UploadTask(Uri.fromFile(jpeg).toString(), "story",
                storyId == -1 ? Storage.instance.getDailyStory().id : storyId, jpeg.getPath());
        task.title = title;
        // The task must be in Storage before the service runs, since the upload intent refers to
        // that stored task.
        Storage.instance.addTask(task);
        // handleIntent runs UploadService synchronously on the test thread, so the upload has
        // finished when this line returns.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        // The result is read back from Storage's last uploaded photo, not from an answer object; a
        // failed upload would surface later, when a test reads the photo's fields.
        return Storage.instance.getLastUploadedPhoto();
    }

    /**
     * Signs an existing account back in with the fixed password every sign-up in these tests uses;
     * the answer is not checked.
     */
    static void signIn(String login) {
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(RuntimeEnvironment.getApplication(), in, login, "secret"));
    }

    @Test
    public void tribunalJudgesAnothersPhoto() throws Exception {
        // Ann uploads and then Ben signs up, which leaves Ben signed in, so the tribunal offers
        // him a photo that belongs to someone else.
        TestApp.restart();
        TestApp.signUpAndConfirm("ann.t@mail.example", "secret", "Ann");
        PhotoObject photo = upload("Judge me");
        TestApp.signUpAndConfirm("ben.t@mail.example", "secret", "Ben");
        TribunalActivity a = open(TribunalActivity.class, null);
        serve();
        ViewPager pager = (ViewPager) a.findViewById(R.id.vpRate);
        TextView views = (TextView) ((View) pager.getParent()).findViewById(R.id.tvViews);
        assertEquals(View.VISIBLE, views.getVisibility());
        // Pages are looked up by an id equal to their position, so the current item's index also
        // finds its view.
        View page = pager.findViewById(pager.getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lApprove).getVisibility());
        // The photo's id is taken from Storage.rateList at the same index before voting, so it can
        // be looked for after the list is fetched again.
        long judged = Storage.instance.rateList.get(pager.getCurrentItem()).id;
        page.findViewById(R.id.ivYes).performClick();
        serve();
        assertEquals(View.GONE, page.findViewById(R.id.lApprove).getVisibility());

        a.findViewById(R.id.ivTopBarLeft).performClick();
        // Idling the main looper lets the dialog the top-bar button posts actually show before it
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());

        // the vote reached the server: the photo is no longer offered to this account
        TestApp.Answer rate = new TestApp.Answer();
        // Fetches the rate list again directly through WHPService; either outcome proves the vote
        // was stored, a finished answer without the judged id or an error answer.
        Robolectric.buildIntentService(WHPService.class, Intents.getRateListIntent(a, rate)).create().handleIntent();
        if (rate.code == WHPService.STATUS_FINISHED) {
            for (PhotoObject p : Storage.instance.rateList) {
                assertFalse(p.id == judged);
            }
        } else {
            assertEquals(WHPService.STATUS_ERROR, rate.code); // the server offers none
        }
    }

    @Test
    public void ownPhotoVoteIsRefusedAsTheServerAnswers() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("own.t@mail.example", "secret", "Own");
        PhotoObject photo = upload("Mine");
        TestApp.Answer vote = new TestApp.Answer();
        // Ann votes on her own photo; the server must refuse it with an error status and the error
        // code stored under EXTRA_ERROR_CODE in the answer's bundle.
        Robolectric.buildIntentService(WHPService.class,
                Intents.getApproveIntent(RuntimeEnvironment.getApplication(), vote, photo.id, 1)).create().handleIntent();
        assertEquals(WHPService.STATUS_ERROR, vote.code);
        assertEquals("API_AccessViolation", vote.data.getString("com.pelnonex.service.EXTRA_ERROR_CODE"));
    }

    @Test
    public void tribunalWithNoPhotosToJudgeKeepsItsWaitPage() {
        // StubServer is stopped and started again before the app restarts, so this test begins
        // without the photos earlier tests uploaded.
        StubServer.stop();
        StubServer.start();
        TestApp.restart();
        TestApp.signUpAndConfirm("none.t@mail.example", "secret", "Nobody");
        TribunalActivity a = open(TribunalActivity.class, null);
        serve();
        ViewPager pager = (ViewPager) a.findViewById(R.id.vpRate);
        // With nothing to judge the pager holds exactly one page, at position 0, and that page
        // shows the wait stub.
        assertEquals(1, pager.getAdapter().getCount());
        View page = pager.findViewById(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlWaitStub).getVisibility());
    }

    /** The first view of a class under root, in drawing order. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order: the root itself is tested first, then each child subtree in index
        // order; null comes back when no view matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the to-do list (it loads one's photos awaiting approval) and taps the first one's
     * approval badge as the screens' ApprovePhotoAdapter shows it; returns the screen it opens.
     */
    static Intent tapOwnApprovePhoto() {
        ToDoActivity todo = open(ToDoActivity.class, null);
        serve();
        ApprovePhotoAdapter adapter = new ApprovePhotoAdapter(todo);
        adapter.setPhotos(Storage.instance.getMyApprovePhotos());
        ApprovePhotoView badge = null;
        // The loop stops at the first row whose view contains an ApprovePhotoView; if none does,
        // badge stays null and the click below fails the test.
        for (int i = 0; badge == null && i < adapter.getCount(); i++) {
            // A FrameLayout parent is passed so row inflation has a parent to take its layout
            // params from.
            badge = find(adapter.getView(i, null, new FrameLayout(todo)), ApprovePhotoView.class);
        }
        badge.performClick();
        // The screen opened depends on the photo's state: PromotePhotoActivity while it is pending
        // and VerdictActivity once decided, as the two tests below assert.
        return shadowOf(todo).getNextStartedActivity();
    }

    @Test
    public void pendingPhotoOffersPromotionOrWithdrawal() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("pen.t@mail.example", "secret", "Pen");
        PhotoObject photo = upload("Pending");
        Intent actions = tapOwnApprovePhoto();
        assertEquals(PromotePhotoActivity.class.getName(), actions.getComponent().getClassName());

        PromotePhotoActivity promote = open(PromotePhotoActivity.class, actions);
        serve();
        // The first tap runs while IabHelper answers unpaid, so no promotion is bought and the
        // screen stays open.
        promote.findViewById(R.id.lActionPromote).performClick();
        serve();
        assertFalse(promote.isFinishing()); // unpaid: nothing bought
        // Switched to paid only around the second tap; the finally block restores unpaid so later
        // tests do not inherit it.
        IabHelper.answerPaid(true);
        try {
            promote.findViewById(R.id.lActionPromote).performClick();
            serve();
            assertTrue(promote.isFinishing()); // the server took the promo (onPromoBought)
        } finally {
            IabHelper.answerPaid(false);
        }
        TestApp.Answer rated = new TestApp.Answer();
        // Fetches the photo again so its rateViews count comes from the server after the
        // promotion.
        TestApp.run(rated, Intents.getPhotoIntent(promote, photo.id, rated));
        assertEquals(300, ((PhotoObject) rated.data.getParcelable("com.pelnonex.service.EXTRA_PHOTO")).rateViews);

        // A second PromotePhotoActivity is built from the same intent; its cancel action withdraws
        // the photo, and the refetched approval list must then be empty.
        PromotePhotoActivity withdraw = open(PromotePhotoActivity.class, actions);
        withdraw.findViewById(R.id.lCancel).performClick();
        serve();
        TestApp.Answer mine = new TestApp.Answer();
        TestApp.run(mine, Intents.getMyApprovePhotosIntent(withdraw, mine));
        assertTrue(Storage.instance.getMyApprovePhotos().isEmpty());
    }

    @Test
    public void decidedPhotoOpensItsVerdictAndGoesOnToTheNextStory() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("ver.t@mail.example", "secret", "Vera");
        // The photo goes into story 101, so the verdict screen's next-story button is expected to
        // carry 102 below.
        PhotoObject photo = upload("Portrait", 101);
        // Five freshly signed-up accounts each send an approve vote with value 1; each sign-up
        // leaves that judge signed in, so Vera signs in again afterwards.
        for (int i = 0; i < 5; i++) {
            TestApp.signUpAndConfirm("judge" + i + ".t@mail.example", "secret", "Judge");
            TestApp.Answer vote = new TestApp.Answer();
            TestApp.run(vote, Intents.getApproveIntent(RuntimeEnvironment.getApplication(), vote, photo.id, 1));
        }
        signIn("ver.t@mail.example");
        Intent verdict = tapOwnApprovePhoto();
        assertEquals(VerdictActivity.class.getName(), verdict.getComponent().getClassName());

        VerdictActivity v = open(VerdictActivity.class, verdict);
        serve();
        // Advances the main looper by three seconds so delayed UI updates on the verdict screen
        // run before the decision text is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(v.getString(R.string.verdict_approved), ((TextView) v.findViewById(R.id.tvDecision)).getText().toString());
        v.findViewById(R.id.lNewStory).performClick();
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(ToDoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));
        serve();
        // seen: no longer among the photos awaiting approval
        TestApp.Answer mine = new TestApp.Answer();
        TestApp.run(mine, Intents.getMyApprovePhotosIntent(v, mine));
        assertTrue(Storage.instance.getMyApprovePhotos().isEmpty());
    }

    @Test
    public void dailyRewardOnFirstOpen() {
        TestApp.restart();
        TestApp.signUpAndConfirm("day.t@mail.example", "secret", "Day");
        // a new process starts with the app left (the state is static; earlier tests leave it minimized)
        PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.LEFT);
        open(SettingsActivity.class, null);
        serve();
        // The failure message prints whatever dialog is latest, to show which one appeared instead
        // of the daily reward.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof DailyRewardDialog);
        assertTrue(Storage.instance.mDailyRewardObject.day > 0);
    }

    @Test
    public void newBadgePopupMarksTheBadgeOld() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("badge.t@mail.example", "secret", "Bea");
        upload("First"); // earns the first-photo badge
        PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.LEFT);
        // The controller is built by hand instead of through open so the test can drive its
        // lifecycle; it is added to SettingsPurchaseJobsTest.opened before setup.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class);
        SettingsPurchaseJobsTest.opened.add(c);
        c.setup();
        serve();
        // The first dialog after opening is the daily reward; it is dismissed so the next latest
        // dialog can be checked on its own.
        ShadowDialog.getLatestDialog().dismiss(); // the daily reward
        // back from the background: new badges are asked for
        c.pause().stop();
        c.restart().resume();
        serve();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NewAchievementDialog);
        TestApp.Answer again = new TestApp.Answer();
        // New badges are asked for again; an empty queue shows that showing the dialog marked the
        // badge as seen.
        TestApp.run(again, Intents.getNewBadgesIntent(c.get(), again));
        assertTrue(Storage.instance.newBadges.isEmpty());
    }

    @Test
    public void ratePointsShowTheirReason() throws Exception {
        TestApp.restart();
        TestApp.signUpAndConfirm("pts.t@mail.example", "secret", "Pat");
        PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.LEFT);
        SettingsActivity a = open(SettingsActivity.class, null);
        serve();
        TestApp.Answer bio = new TestApp.Answer();
        TestApp.run(bio, Intents.getChangeUserBioIntent(a, bio, "I take pictures")); // earns the "bio" points
        TextView notice = (TextView) a.findViewById(R.id.tvNotificationViews);
        String reason = a.getString(R.string.rate_points_bio);
        // the points arrive through the events long poll
        for (int i = 0; i < 100 && !notice.getText().toString().contains(reason); i++) {
            serve();
        }
        assertTrue(notice.getText().toString(), notice.getText().toString().contains(reason));
    }

    @Test
    public void toDoMissionsBadgesAndDailyStory() {
        TestApp.restart();
        TestApp.signUpAndConfirm("todo@mail.example", "secret", "Tod");
        ToDoActivity a = open(ToDoActivity.class, null);
        serve();
        // The list view sits inside TabBarExpandableListView and is reached through
        // getRefreshableView.
        ExpandableListView list = ((TabBarExpandableListView) a.findViewById(R.id.list)).getRefreshableView();
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        // Switching to the achievements tab must load badges into Storage and keep the list
        // populated.
        a.findViewById(R.id.cAchievements).performClick();
        assertFalse(Storage.instance.toDoBadges.isEmpty());
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        a.findViewById(R.id.dailyLay).performClick();
        Intent story = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
    }

    @Test
    public void progressCongratsOnceTheProfileIsComplete() throws Exception {
        TestApp.restart();
        // Ann's id is kept because one of Bo's profile steps follows her.
        long ann = TestApp.signUpAndConfirm("prog.a@mail.example", "secret", "Ann");
        Context ctx = RuntimeEnvironment.getApplication();
        Storage.instance.logOut(); // as the app does before another account signs in (the upload token is kept until then)
        // getNextStartedService removes each queued service intent, so the empty loop drops Ann's
        // log-out request without running it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Ann's log-out request, which the test does not need to send
        }
        TestApp.signUpAndConfirm("prog.b@mail.example", "secret", "Bo");
        // the profile's eight steps, each by the app's own request
        SettingsActivity settings = open(SettingsActivity.class, null);
        serve();
        ((SettingsSwitchView) settings.findViewById(R.id.facebook_checkbox)).toggle();
        SettingsPurchaseJobsTest.facebookSignIn(settings, "Bo Prog");
        // These intents are built with a null receiver; the loop below attaches a fresh Answer
        // under the RECEIVER extra so each step's status can be asserted.
        Intent[] steps = { Intents.getChangeUserBioIntent(ctx, null, "I take pictures"), Intents.getSetAppRated(ctx, null),
                Intents.getFollowIntent(ctx, null, ann, 0, true),
                Intents.getSendInviteIntent(ctx, null, InviteHandler.InviteDest.EMAIL, "Join me", true, "prog.c@mail.example") };
        for (Intent step : steps) {
            TestApp.Answer done = new TestApp.Answer();
            TestApp.run(done, step.putExtra("com.pelnonex.service.RECEIVER", done));
            assertEquals(WHPService.STATUS_FINISHED, done.code);
        }
        upload("First");
        // Avatar and cover uploads use the same blank JPEG, but only the cover is sent to its own
        // server path.
        for (String area : new String[] { "avatar", "bg" }) {
            File jpeg = new File(ctx.getCacheDir(), area + ".jpg");
            ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            UploadTask task = new UploadTask(Uri.fromFile(jpeg).toString(), area, -1, jpeg.getPath());
            if (area.equals("bg")) {
                task.serverURLextention = "profile/uploadbackground/"; // as ProgressActivity.postImage sends a cover
            }
            Storage.instance.addTask(task);
            Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        }
        // the next start of the app asks for the user's progress and congratulates once
        PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.LEFT);
        ToDoActivity a = open(ToDoActivity.class, null);
        // Opening the screen in the left state must make serve() report a collection containing
        // 100.
        assertTrue(serve().contains(100));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("whp.ProgressCongratsDialog"));
        TestApp.Answer me = new TestApp.Answer();
        TestApp.run(me, Intents.getMyUserInfoIntent(ctx, me));
        // The congrats flag reads false after the user info is fetched again, so the
        // congratulation is shown only once.
        assertFalse(Storage.instance.getUserInfo().user.progress.congrats);
    }
}
