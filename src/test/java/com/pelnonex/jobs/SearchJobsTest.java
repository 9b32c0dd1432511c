/*
 * Robolectric tests that drive SearchActivity through the app's own screens and the WHPService
 * requests those screens start. start() restarts the app and makes AsyncTasks run inline, and
 * open() builds the search screen. serve() then drains the service queue on the test thread, so
 * every request and its answer finish before the next assertion. search() types a query and fires
 * the keyboard's search action. row() inflates one adapter child so its click listeners can be
 * triggered, and each test reads the intent the activity started to check where a tap leads.
 * forgetReceivers() drops the shared LocalBroadcastManager after each test.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.SearchActivity;
import com.pelnonex.adapters.explore.ExploreAdapter;
import com.pelnonex.adapters.explore.ExploreAdapter.GroupType;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.PhotoObject;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Search and explore: the menu's search opens SearchActivity, typing shows
 * suggestions, a query shows the head groups and pages on through search/list/, and each explore
 * row opens its photo, profile, story or hashtag; the categories open their story sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** Runs the WHPService requests the screens started and lets their answers reach the screens; returns how many ran. */
    static int serve() {
        // Counts only WHPService intents; other services are taken off the queue and skipped
        // without running.
        int ran = 0;
        // At most 30 rounds, so a request whose answer starts another request cannot loop forever;
        // after 30 the count is returned even if intents are still queued.
        for (int i = 0; i < 30; i++) {
            // Idling first delivers the answer of the previous round's request and lets the screen
            // post the work that starts the next service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // An empty queue after idling means nothing more was started, so the count so far is
            // the result.
            if (next == null) {
                return ran;
            }
            if (WHPService.class.getName().equals(next.getComponent().getClassName())) {
                // handleIntent runs the request synchronously on the test thread; its answer
                // reaches the screen on the next idle() above.
                Robolectric.buildIntentService(WHPService.class, next).create().handleIntent();
                ran++;
            }
        }
        return ran;
    }

    /**
     * The screens a test opened stay registered with LocalBroadcastManager, whose instance
     * Robolectric keeps for the next tests (of other classes too): forget them after each test.
     */
    @After
    public void forgetReceivers() throws Exception {
        // The support library keeps its singleton in the private static mInstance; setting it to
        // null makes the next getInstance build an empty manager with no receivers.
        java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Restarts the app; AsyncTasks (screen loaders, suggestion and place tasks) run as they are started. */
    static void start() {
        TestApp.restart();
        // An executor that runs each task on the calling thread means a task's work is done by the
        // time execute returns. It is set after restart().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The place the next post() carries, if any. */
    static com.pelnonex.service.data.LocationObject nextLocation;

    /** Posts a photo of the signed-in account through UploadService, as PublishActivity's upload does. */
    static PhotoObject post(String caption, int story) throws Exception {
        // nanoTime keeps the file name unique, so several posts in one test don't overwrite each
        // other's JPEG in the cache dir.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "j15-" + System.nanoTime() + ".jpg");
        // A 640x640 RGB image written as JPEG gives the upload a real file to read.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 640, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A positive story id makes a "story" upload to that story; 0 or less makes a "timeline"
        // upload with -2. For example post(..., 101) gives ("story", 101) and post(..., 0) gives
        // ("timeline", -2).
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), story > 0 ? "story" : "timeline", story > 0 ? story : -2, jpeg.getPath());
        task.title = caption;
        task.locationObject = nextLocation;
        // Cleared after use, so a place set for one post does not carry over to the next.
        nextLocation = null;
        // The task is registered with Storage before the upload intent is built from it and run.
        Storage.instance.addTask(task);
        // Runs UploadService to the end on the test thread, so the last uploaded photo read next
        // is this one.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(RuntimeEnvironment.getApplication(), task)).create().handleIntent();
        return Storage.instance.getLastUploadedPhoto();
    }

    private SearchActivity open() {
        // setup() creates, starts and resumes the screen; serve() then runs the requests it made
        // on opening.
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, Intents.showSearchIntent(RuntimeEnvironment.getApplication())).setup().get();
        serve();
        return a;
    }

    private static ExpandableListView list(Activity a) {
        return (ExpandableListView) a.findViewById(R.id.listView);
    }

    private static ExploreAdapter adapter(Activity a) {
        return (ExploreAdapter) list(a).getExpandableListAdapter();
    }

    private static View row(Activity a, GroupType g, int child) {
        // A null convertView makes the adapter inflate a fresh row bound to that child. Index 0 of
        // each group is its name row, so data rows start at 1.
        return adapter(a).getChildView(g.ordinal(), child, false, null, list(a));
    }

    private static void search(Activity a, String q) {
        EditText et = (EditText) a.findViewById(R.id.etSearch);
        et.setText(q);
        // Fires the same editor action the keyboard's search key sends, which is what makes the
        // screen search.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        serve();
    }

    @Test
    public void typingShowsSuggestionsAndTappingOneSearchesIt() {
        start();
        TestApp.signUpAndConfirm("sugg@mail.example", "secret", "Suggo");
        SearchActivity a = open();
        ((EditText) a.findViewById(R.id.etSearch)).setText("Sugg");
        // The text change alone starts the suggestion task; idling lets its result reach the
        // adapter without any service running.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Suggo", adapter(a).getChild(GroupType.TYPE_SUGGESTIONS.ordinal(), 0));
        assertTrue(list(a).isGroupExpanded(GroupType.TYPE_SUGGESTIONS.ordinal()));

        adapter(a).getChildView(GroupType.TYPE_SUGGESTIONS.ordinal(), 0, false, null, list(a));
        // performItemClick takes a flat list position, so the (group, child) pair is packed and
        // converted first.
        int pos = list(a).getFlatListPosition(ExpandableListView.getPackedPositionForChild(GroupType.TYPE_SUGGESTIONS.ordinal(), 0));
        // The list's item click reaches the child click handling, which searches the suggested
        // name.
        list(a).performItemClick(null, pos, 0);
        serve();
        assertEquals("Suggo", ((EditText) a.findViewById(R.id.etSearch)).getText().toString());
        // the group's name row, then the one user
        assertEquals(2, adapter(a).getChildrenCount(GroupType.TYPE_PEOPLES.ordinal()));
    }

    @Test
    public void aQueryShowsTheHeadGroupsAndTheRowsOpenTheirScreens() throws Exception {
        start();
        long me = TestApp.signUpAndConfirm("finder@mail.example", "secret", "Finder");
        PhotoObject photo = post("Portrait of the harbour #harbour", 101);
        SearchActivity a = open();

        search(a, "portrait");
        // GONE means the query found results; the no-results test checks the VISIBLE case.
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
        // stories 101 and 102 are named Portrait (after the group's name row); the photo's caption says it too
        assertEquals(3, adapter(a).getChildrenCount(GroupType.TYPE_STORIES.ordinal()));
        // Photo rows carry their PhotoObject as the tag of ivPhotoLeft, which is how the row is
        // matched to the posted photo.
        assertEquals(photo.id, ((PhotoObject) row(a, GroupType.TYPE_PHOTOS, 1).findViewById(R.id.ivPhotoLeft).getTag()).id);

        row(a, GroupType.TYPE_PHOTOS, 1).findViewById(R.id.ivPhotoLeft).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.PhotoViewActivity", next.getComponent().getClassName());

        row(a, GroupType.TYPE_STORIES, 1).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.StoryActivity", next.getComponent().getClassName());
        // Row 1 is the first story after the name row, here story 101, the one the photo was
        // posted to.
        assertEquals(101, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));

        // Searching the account's own name puts it in the people group, whose first data row opens
        // its profile.
        search(a, "finder");
        row(a, GroupType.TYPE_PEOPLES, 1).findViewById(R.id.move_del_row).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.ProfileActivity", next.getComponent().getClassName());
        assertEquals(me, next.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));

        search(a, "#harb");
        // The child holds the tag without its leading '#', though the query carried one.
        assertEquals("harbour", adapter(a).getChild(GroupType.TYPE_HASHTAGS.ordinal(), 1));
        row(a, GroupType.TYPE_HASHTAGS, 1).findViewById(R.id.move_del_row).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.StoryActivity", next.getComponent().getClassName());
        assertEquals("harbour", next.getStringExtra("com.pelnonex.service.EXTRA_HASHTAG"));
    }

    @Test
    public void moreRowsPageOnUntilTheLastPage() throws Exception {
        start();
        TestApp.signUpAndConfirm("tagger@mail.example", "secret", "Tagger");
        post("#kite1 #kite2 #kite3 #kite4 #kite5 #kite6 #kite7", 0);
        SearchActivity a = open();
        // The post made seven tags sharing the prefix, more than the first page shows.
        search(a, "#kite");
        // the group's name row, the head's 5 tags and a load-more row
        assertEquals(7, adapter(a).getChildrenCount(GroupType.TYPE_HASHTAGS.ordinal()));
        row(a, GroupType.TYPE_HASHTAGS, 6).findViewById(R.id.tvLoadMore).performClick();
        // Exactly one request ran for the load-more tap.
        assertEquals(1, serve());
        // the next page (from offset 5) is the last one: its two tags and no load-more row
        assertEquals(8, adapter(a).getChildrenCount(GroupType.TYPE_HASHTAGS.ordinal()));
        // Index 7 is the seventh tag: 1 name row plus kite1 to kite7.
        assertEquals("kite7", adapter(a).getChild(GroupType.TYPE_HASHTAGS.ordinal(), 7));
    }

    @Test
    public void aQueryWithNoResultsShowsTheEmptyTextAndAnEmptyQueryIsNotSearched() {
        start();
        TestApp.signUpAndConfirm("nobody@mail.example", "secret", "Nobody");
        SearchActivity a = open();
        EditText et = (EditText) a.findViewById(R.id.etSearch);
        // The field is still empty here; serve() returning 0 shows no request was queued for it.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, serve());

        // A query nothing matches; the screen then shows tvEmpty instead of groups.
        search(a, "qwxzqwxz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void theStoryCategoriesOpenTheirStorySets() {
        start();
        TestApp.signUpAndConfirm("cats@mail.example", "secret", "Cats");
        // EXTRA_SEARCH_MODE false opens the screen in its explore state, where the category group
        // is expanded.
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
                Intents.showSearchIntent(RuntimeEnvironment.getApplication()).putExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", false)).setup().get();
        serve();
        assertTrue(list(a).isGroupExpanded(GroupType.TYPE_CATEGORIES.ordinal()));
        // the daily story, then the categories of stories.json
        int cats = adapter(a).getChildrenCount(GroupType.TYPE_CATEGORIES.ordinal());
        // One row per category from Storage plus the daily story row at index 0; for example 4
        // categories give 5 children.
        assertEquals(Storage.instance.getStoryCategories().size() + 1, cats);

        row(a, GroupType.TYPE_CATEGORIES, 1).findViewById(R.id.move_del_row).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.StorySetActivity", next.getComponent().getClassName());
        // Row 1 maps to the first category, so the rows follow Storage's category order.
        assertEquals(Storage.instance.getStoryCategories().get(0).id, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", -1));
        row(a, GroupType.TYPE_CATEGORIES, 0).findViewById(R.id.move_del_row).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.StorySetActivity", next.getComponent().getClassName());
        // The daily story row opens StorySetActivity without an action, unlike the category rows,
        // which pass a category id.
        assertNull(next.getAction());
    }
}
