/*
 * Drives the profile screen and the screens it opens end to end under Robolectric, with no device.
 * Each test starts from TestApp.restart, signs users up, opens ProfileActivity for a user id, then
 * calls TestApp.runServices so that queued service requests get their replies before any
 * assertion. The most recent sign-up or sign-in is the acting user, so the order of those calls
 * decides whether a profile counts as one's own or another's. Screens opened by a click are not
 * launched automatically: each test takes the next started intent and builds the activity from it
 * by hand.
 */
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
import com.pelnonex.activity.AchievementsActivity;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.ProgressActivity;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.SubscribersActivity;
import com.pelnonex.activity.ThemesActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.dialogs.ProfilePromoDialog;
import com.pelnonex.service.OpenGraphService;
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
 * ProfileActivity and the screens it opens, for one's own and another's profile,
 * through the app's screens, WHPService and handlers against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * The application for the current test, replaced in setUp; used to build intents, read strings
     * and reach the cache directory.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so no signed-up user or stored state is assumed to carry over
        // from an earlier test.
        app = TestApp.restart();
        // AsyncMenuBaseActivity builds its content in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String text(Activity a, int id) {
        // Reads a view's text as a String; a ClassCastException here means the id is not a
        // TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void upload() throws Exception {
        // Shortcut for the plain timeline upload used by the photo-count and badge tests.
        upload("timeline", -2);
    }

    private void upload(String area, int story) throws Exception {
        // Every call writes to the same cache file name, so a second upload in one test overwrites
        // the first image on disk.
        File jpeg = new File(app.getCacheDir(), "profile-job.jpg");
        // A 640 by 640 blank RGB image, written as JPEG with the desktop ImageIO, which the JVM
        // test run provides.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 640, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), area, story, jpeg.getPath());
        // The task is added to Storage before the service handles the intent built from it.
        Storage.instance.addTask(task);
        // The upload service runs synchronously through handleIntent rather than through
        // TestApp.runServices, so the photo is uploaded when this line returns.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(app, task)).create().handleIntent();
        // Fails at once if the upload produced no photo, before any profile is opened.
        assertNotNull(Storage.instance.getLastUploadedPhoto());
    }

    private ProfileActivity profile(long uid) {
        // setup() takes the activity through create, start and resume, so it has already queued
        // its profile requests.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, Intents.showProfileIntent(app, uid)).setup().get();
        // Delivers those requests' replies, so counts, grid and buttons are filled in when the
        // activity is returned.
        TestApp.runServices();
        return a;
    }

    /** Clicks an item of the last list dialog (the profile's settings and report menus). */
    private static void choose(int item) {
        // Must follow the click that opened the menu, since it always acts on the most recently
        // shown alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void viewAnothersProfileWithItsPhotoGridAndCounts() throws Exception {
        // Ann is the acting user while uploading, so the photo belongs to her profile.
        long ann = TestApp.signUpAndConfirm("p-view-a@mail.example", "secret", "Ann");
        upload();
        // Ben signs up after the upload and becomes the acting user, which makes Ann's profile
        // another user's.
        TestApp.signUpAndConfirm("p-view-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        // One upload gives "1 photo"; no one follows Ann yet, so the followers count is "0".
        assertEquals("1 photo", text(a, R.id.tvPhotosCount));
        assertEquals("0", text(a, R.id.tvFollowersCount));
        assertEquals("followers", text(a, R.id.tvFollowers));
        assertEquals("Ann", text(a, R.id.tvTopBarLabel).trim());
        ListView grid = a.findViewById(R.id.listView);
        // The list has header views, so its adapter is a HeaderViewListAdapter, and the
        // PhotoAdapter inside it is unwrapped to count only photo items.
        assertEquals(1, ((com.pelnonex.adapters.PhotoAdapter) ((android.widget.HeaderViewListAdapter) grid.getAdapter())
                .getWrappedAdapter()).getItems().size());
    }

    @Test
    public void ownProfileHasSettingsButNoFollowOrReport() {
        long ann = TestApp.signUpAndConfirm("p-own@mail.example", "secret", "Ann");
        // With only Ann signed up, her profile is her own: the follow, message and report controls
        // are hidden and the settings icon shows.
        ProfileActivity mine = profile(ann);
        assertEquals(View.GONE, mine.findViewById(R.id.lAnotherButtons).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.ivReport).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ivTopBarLeft).getVisibility());
        TestApp.signUpAndConfirm("p-own-b@mail.example", "secret", "Ben");
        // The same uid, opened after Ben's sign-up, swaps every visibility checked above.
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
        // The first click follows Ann; the label only changes once runServices delivers the reply.
        follow.performClick();
        TestApp.runServices();
        assertEquals("Following", follow.getText().toString());
        // The acting user is Ben, so his following count rises to 1, while a freshly opened copy
        // of Ann's profile shows her follower count as 1.
        assertEquals(1, Storage.instance.getUserInfo().user.followingCount);
        assertEquals("1", text(profile(ann), R.id.tvFollowersCount));
        // The same button toggles back to unfollow on a second click, and the count returns to
        // "0".
        follow.performClick();
        TestApp.runServices();
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0", text(profile(ann), R.id.tvFollowersCount));
    }

    @Test
    public void followersAndFollowingsLists() {
        long ann = TestApp.signUpAndConfirm("p-subs-a@mail.example", "secret", "Ann");
        long ben = TestApp.signUpAndConfirm("p-subs-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        a.findViewById(R.id.bFollowing).performClick();
        TestApp.runServices();
        // Tapping the followers count opens SubscribersActivity; the intent is captured and the
        // screen built from it.
        a.findViewById(R.id.tvFollowersCount).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscribersActivity.class.getName(), open.getComponent().getClassName());
        SubscribersActivity followers = Robolectric.buildActivity(SubscribersActivity.class, open).setup().get();
        TestApp.runServices();
        ListView list = followers.findViewById(R.id.scrollView);
        // Ben, who followed Ann, is read from position 1 of the list, and the empty view stays
        // hidden.
        assertEquals(ben, ((com.pelnonex.service.data.UserObject) list.getItemAtPosition(1)).id);
        assertEquals(View.GONE, followers.findViewById(R.id.vEmpty).getVisibility());
        // the new faces request reports its list as the followers one does
        TestApp.Answer faces = new TestApp.Answer();
        // The new-faces request goes through TestApp.run with its own answer object; the test
        // asserts nothing after it.
        TestApp.run(faces, Intents.getNewFacesIntent(app, faces));
    }

    @Test
    public void anEmptyFollowingsListShowsItsEmptyView() {
        long ann = TestApp.signUpAndConfirm("p-empty@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        // Ann follows no one, so the followings list built from this tap has no entries.
        a.findViewById(R.id.tvFollowing).performClick();
        SubscribersActivity followings = Robolectric.buildActivity(SubscribersActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TestApp.runServices();
        // An empty reply makes the list screen show vEmpty.
        assertEquals(View.VISIBLE, followings.findViewById(R.id.vEmpty).getVisibility());
    }

    @Test
    public void editNameAndBio() {
        long ann = TestApp.signUpAndConfirm("p-name@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        // On one's own profile the top-left icon opens the settings list: item 0 edits the name,
        // item 1 the bio.
        a.findViewById(R.id.ivTopBarLeft).performClick();
        choose(0);
        android.app.Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etEmail)).setText("Anna");
        ((EditText) names.findViewById(R.id.etPassword)).setText("Smith");
        // In this dialog etEmail and etPassword hold the first and last name; the label joins them
        // with one space, giving "Anna Smith".
        names.findViewById(R.id.bDone).performClick();
        TestApp.runServices();
        // trim() ignores any whitespace around the label text.
        assertEquals("Anna Smith", text(a, R.id.tvTopBarLabel).trim());
        assertEquals("Anna Smith", Storage.instance.getUserInfo().user.name);

        a.findViewById(R.id.ivTopBarLeft).performClick();
        choose(1);
        // Choosing the bio item reveals an inline EditText on the profile rather than a dialog.
        EditText bio = a.findViewById(R.id.edBio);
        assertEquals(View.VISIBLE, bio.getVisibility());
        bio.setText("I take photos");
        // The IME send action submits the bio, as the send key on a keyboard would.
        bio.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestApp.runServices();
        assertEquals("I take photos", text(a, R.id.tvBio));
        // A freshly opened profile shows the bio too, so it does not live only in the first
        // screen's views.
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
        // With an empty first name, Done is pressed on a dialog that should reject it.
        names.findViewById(R.id.bDone).performClick();
        // No service request is started and the dialog stays open, so the empty name never reaches
        // the server.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(names.isShowing());
    }

    @Test
    public void messageAUser() {
        long ann = TestApp.signUpAndConfirm("p-msg-a@mail.example", "secret", "Ann");
        TestApp.signUpAndConfirm("p-msg-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        // Message asks for a conversation with Ann; runServices delivers the reply that opens it.
        a.findViewById(R.id.bMessage).performClick();
        TestApp.runServices();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), open.getComponent().getClassName());
        // The conversation is handed to DialogActivity as a parcelable extra under this key.
        DialogObject dialog = open.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOG");
        assertNotNull(dialog);
        // The button is enabled again once the request has finished.
        assertTrue(a.findViewById(R.id.bMessage).isEnabled());
    }

    @Test
    public void banAndUnbanAndABannedUserCannotFollow() {
        long ann = TestApp.signUpAndConfirm("p-ban-a@mail.example", "secret", "Ann");
        long ben = TestApp.signUpAndConfirm("p-ban-b@mail.example", "secret", "Ben");
        TestApp.Answer in = new TestApp.Answer();
        // Ann signs in again and becomes the acting user, so the report menu below is on Ben's
        // profile.
        TestApp.run(in, Intents.getSignInIntent(app, in, "p-ban-a@mail.example", "secret"));
        ProfileActivity a = profile(ben);
        a.findViewById(R.id.ivReport).performClick();
        // Item 1 of the report menu toggles blocking; after the block, reopening the menu shows
        // the unblock label in that slot.
        choose(1);
        TestApp.runServices();
        a.findViewById(R.id.ivReport).performClick();
        assertEquals(app.getString(R.string.profile_unblock),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());

        TestApp.Answer back = new TestApp.Answer();
        // Ben signs in and tries to follow Ann, who has blocked him.
        TestApp.run(back, Intents.getSignInIntent(app, back, "p-ban-b@mail.example", "secret"));
        ProfileActivity b = profile(ann);
        b.findViewById(R.id.bFollowing).performClick();
        TestApp.runServices();
        // The refusal is reported as a toast naming the blocker, and the button stays on "Follow".
        assertEquals("Ann has blocked you", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", text(b, R.id.bFollowing));

        TestApp.Answer again = new TestApp.Answer();
        TestApp.run(again, Intents.getSignInIntent(app, again, "p-ban-a@mail.example", "secret"));
        ProfileActivity c = profile(ben);
        c.findViewById(R.id.ivReport).performClick();
        // Ann back again: the same item 1 now unblocks, and the menu label returns to the block
        // string.
        choose(1);
        TestApp.runServices();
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
        // Item 0 opens a second list of reasons; choose(2) picks its third entry.
        choose(0);
        choose(2);
        // getNextStartedService captures the report request without running it, so its extras can
        // be checked.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(76, report.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        assertEquals(1, report.getIntExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", -1));
        assertEquals(ann, report.getLongExtra("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID", -1));
        // The chosen reason is sent as this string, with complaint type 1 and Ann's id as the item
        // reported.
        assertEquals("ABUSIVE_PRIVATE_MESSAGES", report.getStringExtra("com.pelnonex.EXTRA_COMPLAINT_REASON"));
        TestApp.Answer sent = new TestApp.Answer();
        // A receiver is added so TestApp.run can deliver the server's reply to sent.
        report.putExtra("com.pelnonex.service.RECEIVER", sent);
        TestApp.run(sent, report);
    }

    /** Links Facebook from one's own profile: its unlinked icon opens the sign-in, then settings reload. */
    private void linkFacebook(ProfileActivity mine, String name) throws Exception {
        // While the account is unlinked, this icon opens WebAuthActivity for sign-in rather than a
        // profile page.
        mine.findViewById(R.id.ivFb).performClick();
        Intent signIn = shadowOf(mine).getNextStartedActivity();
        assertEquals(WebAuthActivity.class.getName(), signIn.getComponent().getClassName());
        WebAuthActivity web = Robolectric.buildActivity(WebAuthActivity.class, signIn).setup().get();
        // Completes the web sign-in under the given display name, then lets its requests finish.
        TestApp.socialSignIn(web, name);
        TestApp.runServices();
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // Robolectric does not route results between activities, so the sign-in result is handed
        // to the profile by hand, which reloads settings.
        shadowOf(mine).receiveResult(signIn, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        TestApp.runServices();
        assertTrue(Storage.instance.isLinkedFb());
    }

    @Test
    public void openAUsersFacebookPage() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-fb-a@mail.example", "secret", "Ann");
        linkFacebook(profile(ann), "Ann Fb");
        TestApp.signUpAndConfirm("p-fb-b@mail.example", "secret", "Ben");
        ProfileActivity a = profile(ann);
        // Ann linked only the fb account, so the other social icon stays hidden on her profile.
        assertEquals(View.GONE, a.findViewById(R.id.ivTw).getVisibility());
        a.findViewById(R.id.ivFb).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().matches("fb://profile/\\d+"));
    }

    @Test
    public void followSendsTheOpenGraphFollowWhenFacebookIsLinked() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-og-a@mail.example", "secret", "Ann");
        TestApp.signUpAndConfirm("p-og-b@mail.example", "secret", "Ben");
        // Ben, the last to sign up, is the acting user, so getMyId opens his own profile for
        // linking.
        ProfileActivity mine = profile(Storage.instance.getMyId());
        linkFacebook(mine, "Ben Og");
        TestApp.Answer og = new TestApp.Answer();
        // Turns the opengraph setting on at the server, reloads the settings, and sets the local
        // Storage flag as well.
        TestApp.run(og, Intents.getSetSettingsIntent(app, og, "opengraph", true));
        TestApp.Answer settings = new TestApp.Answer();
        TestApp.run(settings, Intents.getSettingsIntent(app, settings));
        Storage.instance.setPostToOpengraph(true);

        ProfileActivity a = profile(ann);
        a.findViewById(R.id.bFollowing).performClick();
        // runServices returns a list of intents, and the follow's OpenGraphService request is
        // expected as its last entry.
        List<Intent> others = TestApp.runServices();
        Intent follow = others.get(others.size() - 1);
        assertEquals(OpenGraphService.class.getName(), follow.getComponent().getClassName());
        // The action extra must be 4 and the uid must be Ann, the user followed.
        assertEquals(4, follow.getIntExtra("com.pelnonex.service.EXTRA_ACTION", -1));
        assertEquals(ann, follow.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
        // The OpenGraphService runs synchronously on the captured intent so its handling is
        // exercised too.
        Robolectric.buildIntentService(OpenGraphService.class, follow).create().handleIntent();
    }

    @Test
    public void badgesAndAllAchievements() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-badge@mail.example", "secret", "Ann");
        // After Ann's upload, her profile shows the achievements block.
        upload();
        ProfileActivity a = profile(ann);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lAchievementsBlock).getVisibility());
        // "See all" opens AchievementsActivity for Ann's uid.
        a.findViewById(R.id.tvSeeAll).performClick();
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals(ann, all.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
        AchievementsActivity list = Robolectric.buildActivity(AchievementsActivity.class, all).setup().get();
        TestApp.runServices();
        // The list has no id to look up, so it is found by type under the window's decor view.
        android.widget.ExpandableListView view = find(list.getWindow().getDecorView(), android.widget.ExpandableListView.class);
        assertTrue(view.getExpandableListAdapter().getGroupCount() > 0);
    }

    @Test
    public void aUsersStoriesOpenAStory() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-story@mail.example", "secret", "Ann");
        // Uploads into the "story" area with story id 101, so Ann has a story to list.
        upload("story", 101);
        ProfileActivity a = profile(ann);
        // The categories icon opens ThemesActivity, built here from the captured intent.
        a.findViewById(R.id.ivCategories).performClick();
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TestApp.runServices();
        android.widget.ExpandableListView list = themes.findViewById(R.id.lvThemes);
        android.widget.ExpandableListAdapter stories = list.getExpandableListAdapter();
        assertTrue(stories.getGroupCount() > 0);
        // getChildView with a null convertView inflates the first story row of the first group so
        // it can be clicked.
        View row = stories.getChildView(0, 0, false, null, list);
        clickFirst(row);
        Intent story = shadowOf(themes).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(ann, story.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
        // The story intent carries Ann's uid and a positive story id.
        assertTrue(story.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1) > 0);
    }

    /**
     * Depth-first, pre-order search that returns v itself if it matches, else the first matching
     * descendant, else null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first view, depth-first, that is VISIBLE and has a click listener, and returns
     * performClick's result.
     */
    private static boolean clickFirst(View v) {
        if (v.getVisibility() == View.VISIBLE && v.hasOnClickListeners()) {
            return v.performClick();
        }
        // A view that fails the check is still searched, so children of a hidden or listener-less
        // group can be clicked.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickFirst(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        // Nothing in the tree was clickable.
        return false;
    }

    @Test
    public void progressChecklistStepsBioAndRate() {
        long ann = TestApp.signUpAndConfirm("p-progress@mail.example", "secret", "Ann");
        org.robolectric.android.controller.ActivityController<ProfileActivity> screen =
                Robolectric.buildActivity(ProfileActivity.class, Intents.showProfileIntent(app, ann)).setup();
        TestApp.runServices();
        ProfileActivity a = screen.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lProgress).getVisibility());
        a.findViewById(R.id.lProgress).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // The profile is paused and stopped, as it would be when the progress screen covers it.
        screen.pause().stop();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, open).setup().get();
        TestApp.runServices();
        android.view.ViewGroup steps = find(progress.findViewById(R.id.ivClose).getRootView(), com.pelnonex.view.LinearLayoutWithAdapter.class);
        // The checklist has eight steps; the last one is the rate step.
        assertEquals(8, steps.getChildCount());
        assertTrue(steps.getChildAt(7).isEnabled());
        steps.getChildAt(7).performClick();
        // The rate step opens the app's store page by a market URI, then becomes disabled once
        // services run.
        assertEquals("market://details?id=com.pelnonex", shadowOf(progress).getNextStartedActivity().getDataString());
        TestApp.runServices();
        assertTrue(!steps.getChildAt(7).isEnabled());

        // the bio step asks the profile, behind it, to open its bio editor
        steps.getChildAt(2).performClick();
        // The bio step finishes ProgressActivity instead of editing the bio itself.
        assertTrue(progress.isFinishing());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // After the main looper idles, the RESULT_OK is delivered by hand to the profile, which is
        // then restarted and resumed.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        screen.restart().resume();
        TestApp.runServices();
        // On resuming with that result, the profile opens its inline bio editor.
        assertEquals(View.VISIBLE, a.findViewById(R.id.edBio).getVisibility());
    }

    @Test
    public void profilePromoIsGeneratedAndShared() throws Exception {
        long ann = TestApp.signUpAndConfirm("p-promo@mail.example", "secret", "Ann");
        ProfileActivity a = profile(ann);
        linkFacebook(a, "Ann Promo");
        // Promote, after linking the fb account, shows a ProfilePromoDialog whose content comes
        // from the services run next.
        a.findViewById(R.id.bPromote).performClick();
        android.app.Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo instanceof ProfilePromoDialog);
        TestApp.runServices();
        promo.findViewById(R.id.shareFb).performClick();
        // The fb share button starts a service request with request type 129, captured here and
        // then run with a receiver.
        Intent share = shadowOf(app).getNextStartedService();
        assertEquals(129, share.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        TestApp.Answer shared = new TestApp.Answer();
        share.putExtra("com.pelnonex.service.RECEIVER", shared);
        TestApp.run(shared, share);
    }
}
