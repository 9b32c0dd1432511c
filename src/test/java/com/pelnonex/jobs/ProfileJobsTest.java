package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.SubscribersActivity;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.DialogObject;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 14: ProfileActivity and the screens it opens, for one's own and another's profile,
 * through the app's screens, WHPService and handlers against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.restart();
        // AsyncMenuBaseActivity builds its content in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void upload() throws Exception {
        File jpeg = new File(app.getCacheDir(), "profile-job.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 640, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(app, task)).create().handleIntent();
        assertNotNull(Storage.instance.getLastUploadedPhoto());
    }

    private ProfileActivity profile(long uid) {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, Intents.showProfileIntent(app, uid)).setup().get();
        TestApp.serve();
        return a;
    }

    /** Clicks an item of the last list dialog (the profile's settings and report menus). */
    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void viewAnothersProfileWithItsPhotoGridAndCounts() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-view-a@mail.example", "secret", "Ann");
        upload();
        TestApp.signUpAndConfirm("p-view-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        assertEquals("1 photo", text(a, R.id.tvPhotosCount));
        assertEquals("0", text(a, R.id.tvFollowersCount));
        assertEquals("followers", text(a, R.id.tvFollowers));
        assertEquals("Ann", text(a, R.id.tvTopBarLabel).trim());
        ListView grid = a.findViewById(R.id.listView);
        assertEquals(1, ((com.pelnonex.adapters.PhotoAdapter) ((android.widget.HeaderViewListAdapter) grid.getAdapter())
                .getWrappedAdapter()).getItems().size());
    }

    @Test
    public void ownProfileHasSettingsButNoFollowOrReport() {
        long ann = TestApp.signUpAndConfirm("p-own@mail.example", "secret", "Ann");
        ProfileActivity mine = profile(ann);
        assertEquals(View.GONE, mine.findViewById(R.id.lAnotherButtons).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.ivReport).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ivTopBarLeft).getVisibility());
        TestApp.signUpAndConfirm("p-own-b@mail.example", "secret", "Ben");
        ProfileActivity other = profile(ann);
        assertEquals(View.VISIBLE, other.findViewById(R.id.lAnotherButtons).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.ivReport).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ivTopBarLeft).getVisibility());
    }

    @Test
    public void followAndUnfollow() {
        long ann = TestApp.signUpAndConfirm("p-follow-a@mail.example", "secret", "Ann");
        TestApp.signUpAndConfirm("p-follow-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        TextView follow = a.findViewById(R.id.bFollowing);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestApp.serve();
        assertEquals("Following", follow.getText().toString());
        assertEquals(1, Storage.instance.getUserInfo().user.followingCount);
        assertEquals("1", text(profile(ann), R.id.tvFollowersCount));
        follow.performClick();
        TestApp.serve();
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0", text(profile(ann), R.id.tvFollowersCount));
    }

    @Test
    public void followersAndFollowingsLists() {
        long ann = TestApp.signUpAndConfirm("p-subs-a@mail.example", "secret", "Ann");
        long ben = TestApp.signUpAndConfirm("p-subs-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.bFollowing).performClick();
        TestApp.serve();
        a.findViewById(R.id.tvFollowersCount).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscribersActivity.class.getName(), open.getComponent().getClassName());
        SubscribersActivity followers = Robolectric.buildActivity(SubscribersActivity.class, open).setup().get();
        TestApp.serve();
        ListView list = followers.findViewById(R.id.scrollView);
        assertEquals(ben, ((com.pelnonex.service.data.UserObject) list.getItemAtPosition(1)).id);
        assertEquals(View.GONE, followers.findViewById(R.id.vEmpty).getVisibility());
    }

    @Test
    public void anEmptyFollowingsListShowsItsEmptyView() {
        long ann = TestApp.signUpAndConfirm("p-empty@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.tvFollowing).performClick();
        SubscribersActivity followings = Robolectric.buildActivity(SubscribersActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TestApp.serve();
        assertEquals(View.VISIBLE, followings.findViewById(R.id.vEmpty).getVisibility());
    }

    @Test
    public void editNameAndBio() {
        long ann = TestApp.signUpAndConfirm("p-name@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.ivTopBarLeft).performClick();
        choose(0);
        android.app.Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etEmail)).setText("Anna");
        ((EditText) names.findViewById(R.id.etPassword)).setText("Smith");
        names.findViewById(R.id.bDone).performClick();
        TestApp.serve();
        assertEquals("Anna Smith", text(a, R.id.tvTopBarLabel).trim());
        assertEquals("Anna Smith", Storage.instance.getUserInfo().user.name);

        a.findViewById(R.id.ivTopBarLeft).performClick();
        choose(1);
        EditText bio = a.findViewById(R.id.edBio);
        assertEquals(View.VISIBLE, bio.getVisibility());
        bio.setText("I take photos");
        bio.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestApp.serve();
        assertEquals("I take photos", text(a, R.id.tvBio));
        assertEquals("I take photos", text(profile(ann), R.id.tvBio));
    }

    @Test
    public void anEmptyNameIsRefused() {
        long ann = TestApp.signUpAndConfirm("p-noname@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.ivTopBarLeft).performClick();
        choose(0);
        android.app.Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etEmail)).setText("");
        names.findViewById(R.id.bDone).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(names.isShowing());
    }

    @Test
    public void messageAUser() {
        long ann = TestApp.signUpAndConfirm("p-msg-a@mail.example", "secret", "Ann");
        TestApp.signUpAndConfirm("p-msg-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.bMessage).performClick();
        TestApp.serve();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), open.getComponent().getClassName());
        DialogObject dialog = open.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOG");
        assertNotNull(dialog);
        assertTrue(a.findViewById(R.id.bMessage).isEnabled());
    }

    @Test
    public void banAndUnbanAndABannedUserCannotFollow() {
        long ann = TestApp.signUpAndConfirm("p-ban-a@mail.example", "secret", "Ann");
        long ben = TestApp.signUpAndConfirm("p-ban-b@mail.example", "secret", "Ben");
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(app, in, "p-ban-a@mail.example", "secret"));
        ProfileActivity a = profile(ben);
        a.findViewById(R.id.ivReport).performClick();
        choose(1);
        TestApp.serve();
        a.findViewById(R.id.ivReport).performClick();
        assertEquals(app.getString(R.string.profile_unblock),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());

        TestApp.Answer back = new TestApp.Answer();
        TestApp.run(back, Intents.getSignInIntent(app, back, "p-ban-b@mail.example", "secret"));
        ProfileActivity b = profile(ann);
        b.findViewById(R.id.bFollowing).performClick();
        TestApp.serve();
        assertEquals("Ann has blocked you", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", text(b, R.id.bFollowing));

        TestApp.Answer again = new TestApp.Answer();
        TestApp.run(again, Intents.getSignInIntent(app, again, "p-ban-a@mail.example", "secret"));
        ProfileActivity c = profile(ben);
        c.findViewById(R.id.ivReport).performClick();
        choose(1);
        TestApp.serve();
        c.findViewById(R.id.ivReport).performClick();
        assertEquals(app.getString(R.string.profile_block),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
    }

    @Test
    public void reportAUser() {
        long ann = TestApp.signUpAndConfirm("p-report-a@mail.example", "secret", "Ann");
        TestApp.signUpAndConfirm("p-report-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.ivReport).performClick();
        choose(0);
        choose(2);
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(76, report.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        assertEquals(1, report.getIntExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", -1));
        assertEquals(ann, report.getLongExtra("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID", -1));
        assertEquals("ABUSIVE_PRIVATE_MESSAGES", report.getStringExtra("com.pelnonex.EXTRA_COMPLAINT_REASON"));
        TestApp.Answer sent = new TestApp.Answer();
        report.putExtra("com.pelnonex.service.RECEIVER", sent);
        TestApp.run(sent, report);
    }
}
