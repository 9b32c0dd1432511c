/*
 * Drives the feed screen end to end under Robolectric. Each test resets the app with
 * TestApp.restart, signs up accounts and posts photos through UploadService, then builds
 * FeedActivity and checks its views, started intents, toasts and dialogs. Requests that a click or
 * the activity's setup queues only produce results after TestApp.runServices delivers them. The
 * account currently signed in decides whose requests they are, so the tests switch sessions with
 * signIn or a new sign-up before each step that must come from a given user. Storage.instance
 * holds the session and the answers that the assertions read.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelnonex.Intents;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.TabBarListView;

import java.io.File;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.activity.BannerWebPageActivity;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.adapters.FeedLikesAdapter;
import com.pelnonex.billing.util.IabHelper;
import com.pelnonex.dialogs.DailyRewardDialog;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.dialogs.NewAchievementDialog;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.view.CheckedImageButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The feed jobs, from the signed-in start: FeedActivity as the splash opens it,
 * its requests run through WHPService against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * Writes a 64x64 JPEG into the cache directory and queues it as an UploadTask. It then runs
     * UploadService's handler on the upload intent and returns whatever Storage reports as the
     * last uploaded photo. Every call writes to the same file name.
     */
    static PhotoObject post(Context ctx, String title) throws Exception {
        File jpeg = new File(ctx.getCacheDir(), "feed-job.jpg");
        // The image is never drawn on, so every pixel is zero (black). ImageIO comes from the
        // desktop JVM that runs the Robolectric tests, not from the Android APIs.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        task.title = title;
        Storage.instance.addTask(task);
        // create().handleIntent() runs onHandleIntent on the test thread, so the upload and its
        // updates to Storage are done by the time this line returns.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        return Storage.instance.getLastUploadedPhoto();
    }

    /**
     * Starts FeedActivity from the app's show-feed intent with FLAG_ACTIVITY_CLEAR_TOP added, and
     * takes it through create, start and resume with setup. It then delivers the requests the
     * screen issued on start, so the lists are filled before the caller looks at them.
     */
    static FeedActivity openFeed(Context ctx) {
        Intent start = Intents.showFeedIntent(ctx);
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, start).setup().get();
        TestApp.runServices();
        return feed;
    }

    static ListView list(FeedActivity feed) {
        // The feed's list is wrapped in a TabBarListView; getRefreshableView returns the inner
        // ListView. That ListView's adapter counts header and footer views too, so the tests
        // subtract them.
        return ((TabBarListView) feed.findViewById(com.pelnonex.R.id.list)).getRefreshableView();
    }

    /** The showing dialog of that type; the feed's queue shows one dialog at a time, so those before it are closed. */
    static Dialog shown(Class<?> type) {
        // Makes up to five rounds. Each round scans every shown dialog for a showing instance of
        // the type; if none matches, it dismisses the latest dialog and idles the main looper so
        // the queue can show the next one. The method returns null once no dialog is showing or
        // after five rounds.
        for (int i = 0; i < 5; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    return d;
                }
            }
            // No dialog is up, so the queue has nothing more to show and the search stops.
            if (latest == null || !latest.isShowing()) {
                return null;
            }
            latest.dismiss();
            // Idling runs the dismiss callbacks, which is when the next queued dialog appears.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    static void signIn(Context ctx, String login) {
        // Runs the sign-in request synchronously. Every request after this is sent as that
        // account, which is how the tests switch users partway through.
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(ctx, in, login, "secret"));
    }

    /**
     * Posts 21 photos as one account and follows that account from a second one. It checks that
     * the first page holds 20 items, that scrolling to the end fetches the oldest photo, and that
     * pull-to-refresh puts a newly posted photo on top.
     */
    @Test
    public void photoFeedShowsFollowedPhotosLoadsMoreAndRefreshes() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        // The account signed up last is the active session, so the posts below belong to this
        // first account.
        long ann = TestApp.signUpAndConfirm("feed-ann@mail.example", "secret", "Ann");
        PhotoObject oldest = post(app, "oldest");
        Thread.sleep(1000); // pages are cut by timestamps in whole seconds
        for (int i = 0; i < 20; i++) {
            post(app, "photo " + i);
        }
        // Signing up the second account switches the session to it, so the follow request is sent
        // by it toward the first account's id.
        TestApp.signUpAndConfirm("feed-ben@mail.example", "secret", "Ben");
        TestApp.Answer follow = new TestApp.Answer();
        TestApp.run(follow, Intents.getFollowIntent(app, follow, ann, 0, false));

        FeedActivity feed = openFeed(app);
        ListView lv = list(feed);
        int head = lv.getHeaderViewsCount();
        // 21 photos were posted and only 20 items are on the first page. 'oldest', posted a whole
        // second before the rest, is therefore left for the next page.
        assertEquals(20, lv.getAdapter().getCount() - head - lv.getFooterViewsCount());

        // scrolling to the end asks for the page before the last block's timestamp
        lv.setSelection(lv.getAdapter().getCount() - 1);
        // Selecting the last row triggers the load-more request, and runServices delivers it. The
        // row right after the first 20 items, at adapter index head + 20, must then be the oldest
        // photo.
        TestApp.runServices();
        assertEquals(oldest.id, ((PhotoFeedItemObject) lv.getAdapter().getItem(head + 20)).photo.id);

        // pulling down reloads from the top and shows a photo posted meanwhile
        signIn(app, "feed-ann@mail.example");
        // Posting must come from the photo owner's session, so the test signs in as the first
        // account to post and then signs back in as the follower before refreshing.
        PhotoObject newest = post(app, "newest");
        signIn(app, "feed-ben@mail.example");
        ((TabBarListView) feed.findViewById(com.pelnonex.R.id.list)).setRefreshing(true);
        // setRefreshing(true) fires the refresh listener, which reloads from the top. Once the
        // requests are delivered, the newest photo is the first row after the headers.
        TestApp.runServices();
        assertEquals(newest.id, ((PhotoFeedItemObject) lv.getAdapter().getItem(head)).photo.id);
    }

    /**
     * Shared setup: the first account posts one photo, and a second account signs up and follows
     * it. The method returns that photo with the follower still signed in.
     */
    static PhotoObject annPostsAndBenFollows(Context ctx, String ann, String ben) throws Exception {
        long annId = TestApp.signUpAndConfirm(ann, "secret", "Ann");
        PhotoObject photo = post(ctx, "Ann's photo");
        TestApp.signUpAndConfirm(ben, "secret", "Ben");
        TestApp.Answer follow = new TestApp.Answer();
        TestApp.run(follow, Intents.getFollowIntent(ctx, follow, annId, 0, false));
        return photo;
    }

    /**
     * Tapping the heart updates the block at once, checked with a count of 1, before any request
     * is delivered. After runServices, the likes list fetched back has the signed-in user as its
     * first entry.
     */
    @Test
    public void likingFromAFeedBlockCountsAndFillsTheHeart() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        PhotoObject photo = annPostsAndBenFollows(app, "like-ann@mail.example", "like-ben@mail.example");
        FeedActivity feed = openFeed(app);
        // findViewById returns the first bHeart in the hierarchy; the feed holds only the one
        // photo posted in setup.
        CheckedImageButton heart = (CheckedImageButton) feed.findViewById(R.id.bHeart);
        heart.performClick();
        assertTrue(heart.isChecked());
        assertEquals("1", ((TextView) feed.findViewById(R.id.tvLikeCount)).getText().toString());
        TestApp.runServices();
        TestApp.Answer likers = new TestApp.Answer();
        TestApp.run(likers, Intents.getLikesIntent(app, likers, photo.id));
        // likesNewest is filled by the likes request just run, so entry 0 is the newest like.
        assertEquals(Storage.instance.getMyId(), Storage.instance.likesNewest.likes.get(0).id);
    }

    /**
     * The owner blocks the follower after the feed has opened, so the photo is still shown. The
     * like tap first fills the heart, then the refused request reverts it to unchecked with a
     * count of 0 and a toast formatted from username_blocked_you with the owner's name.
     */
    @Test
    public void aLikeTheOwnerRefusesTakesTheCountAndHeartBackWithTheCodesMessage() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        annPostsAndBenFollows(app, "ban-ann@mail.example", "ban-ben@mail.example");
        // Read here while the follower's session is still active, as annPostsAndBenFollows leaves
        // it.
        long ben = Storage.instance.getMyId();
        FeedActivity feed = openFeed(app);
        signIn(app, "ban-ann@mail.example");
        TestApp.Answer ban = new TestApp.Answer();
        TestApp.run(ban, Intents.getBanUserIntent(app, ban, ben, true));
        // Switches back to the blocked account so that the like below is sent from it.
        signIn(app, "ban-ben@mail.example");
        CheckedImageButton heart = (CheckedImageButton) feed.findViewById(R.id.bHeart);
        heart.performClick();
        TestApp.runServices();
        assertFalse(heart.isChecked());
        assertEquals("0", ((TextView) feed.findViewById(R.id.tvLikeCount)).getText().toString());
        assertEquals(String.format(app.getString(R.string.username_blocked_you), "Ann"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The like is sent from the follower's session before the feed opens. Signing in as the owner
     * then makes the feed show the owner's likes tab, whose label carries the count in
     * parentheses.
     */
    @Test
    public void likesTabShowsWhoLikedAndTheCountersCountIt() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        PhotoObject photo = annPostsAndBenFollows(app, "tab-ann@mail.example", "tab-ben@mail.example");
        TestApp.Answer like = new TestApp.Answer();
        TestApp.run(like, Intents.getLikeIntent(app, like, photo.user, photo.id, true));
        signIn(app, "tab-ann@mail.example");
        FeedActivity feed = openFeed(app);
        CheckedTextView likesTab = (CheckedTextView) feed.findViewById(R.id.cLikes);
        assertTrue(likesTab.getText().toString().contains("(1)"));
        likesTab.performClick();
        TestApp.runServices();
        ListView lv = list(feed);
        // After the tab click and runServices, the list's adapter must wrap a FeedLikesAdapter and
        // hold more rows than its headers plus footers, meaning at least one like row is shown.
        assertTrue(((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() instanceof FeedLikesAdapter);
        assertTrue(lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
    }

    /**
     * Clicks the banner page whose tvTitle reads 'Daily story' and checks that the started intent
     * targets BannerWebPageActivity with that title in its 'page' extra. Building the web activity
     * at the end checks that it can start from that intent without throwing.
     */
    @Test
    public void aPromoBannerOpensItsWebPage() {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("bannerfeed@mail.example", "secret", "Bea");
        FeedActivity feed = openFeed(app);
        ViewPager pager = (ViewPager) feed.findViewById(R.id.vpBanners);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.banner).getVisibility());
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.tvTitle);
            // If no page matches, page stays null and the click below throws, which fails the
            // test.
            if ("Daily story".contentEquals(title.getText())) {
                page = pager.getChildAt(i);
            }
        }
        page.performClick();
        Intent web = shadowOf(feed).getNextStartedActivity();
        assertEquals(BannerWebPageActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("page").contains("Daily story"));
        Robolectric.buildActivity(BannerWebPageActivity.class, web).setup();
    }

    @Test
    public void anEmptyFeedEndsWithTheJoinedLine() {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("emptyfeed@mail.example", "secret", "Emma");
        FeedActivity feed = openFeed(app);
        ListView lv = list(feed);
        assertEquals(0, ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(app.getString(R.string.you__TimeLine), ((TextView) feed.findViewById(R.id.tvUser)).getText().toString());
        // past the last page, reaching the end asks for nothing more
        lv.setSelection(lv.getAdapter().getCount() - 1);
        // Idling runs any load-more that the selection triggered; an empty started-service queue
        // means no request was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
        // the approve header is empty and leads to the to-do list
        feed.findViewById(R.id.lApproveEmpty).performClick();
        assertEquals(ToDoActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstFeedShowsTheFeedTutorialInItsOwnWords() {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("tutorial@mail.example", "secret", "Tia");
        openFeed(app);
        List<String> words = Arrays.asList(app.getString(R.string.help_tutorial_feed_title),
                app.getString(R.string.help_tutorial_feed_text), app.getString(R.string.help_tutorial_feed_look_at_tasks),
                app.getString(R.string.help_tutorial_feed_go_to_tasks));
        boolean seen = false;
        Dialog latest;
        while (!seen && (latest = ShadowDialog.getLatestDialog()) != null && latest.isShowing()) {
            // containsAll requires all four strings to be on the same dialog.
            seen = Screens.texts(latest.getWindow().getDecorView()).containsAll(words);
            latest.dismiss(); // the feed's queue then shows its next dialog
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(seen);
    }

    @Test
    public void theFeedsStartShowsTheDailyRewardAndComingBackANewBadge() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("reward@mail.example", "secret", "Rex");
        post(app, "first photo");
        Intent start = Intents.showFeedIntent(app);
        ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class, start).setup();
        TestApp.runServices();
        // shown() dismisses any dialogs queued ahead of the reward to reach it; if it finds none,
        // the null return makes this line throw.
        shown(DailyRewardDialog.class).dismiss();
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        c.restart().resume();
        TestApp.runServices();
        assertNotNull(shown(NewAchievementDialog.class));
    }

    @Test
    public void linksOpenPhotosUsersTagsAndStories() {
        PelnoNexApplication app = TestApp.restart();
        long me = TestApp.signUpAndConfirm("links@mail.example", "secret", "Lin");
        ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class, Intents.showFeedIntent(app)).setup();
        String[][] links = { { "pelnonex://photo/7", PhotoViewActivity.class.getName() },
                { "pelnonex://user/" + me, ProfileActivity.class.getName() },
                { "pelnonex://tag/sunset", StoryActivity.class.getName() },
                { "pelnonex://story/1", StoryActivity.class.getName() } };
        for (String[] link : links) {
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            assertEquals(link[0], link[1], shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aPaidFilterFromALinkShowsItsCardAndBuyingEndsUnpaid() {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("buyer@mail.example", "secret", "Bo");
        Intent start = Intents.showFeedIntent(app);
        start.setData(Uri.parse("pelnonex://showfilter/filter_9"));
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, start).setup().get();
        TestApp.runServices();
        Dialog card = shown(EffectBuyCardDialog.class);
        // The effect is looked up by the public id taken from the link, and the same object is
        // checked before and after the tap.
        PhotoEffect mojito = PhotoEffectUtils.getEffectByPublicId("filter_9");
        assertTrue(mojito.isLocked());
        card.findViewById(R.id.tvPrice).performClick();
        TestApp.runServices();
        assertTrue(mojito.isLocked());
        // the same tap reaches the store: answered paid (a test's own call), the receipt goes to the server
        IabHelper.answerPaid(true);
        try {
            card.findViewById(R.id.tvPrice).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(108, shadowOf(app).getNextStartedService().getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        } finally {
            // The paid answer is static state, so the finally block resets it even if an assertion
            // fails, keeping later tests on the unpaid answer.
            IabHelper.answerPaid(false);
        }
    }
}
