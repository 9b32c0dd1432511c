/*
 * Exercises the Tops screen, StoryActivity and StorySetActivity under Robolectric, reusing
 * SearchJobsTest's server start, photo posting and serve(), which answers the queued requests and
 * returns how many there were. Tests post photos, open a screen, serve its requests and compare
 * what Storage.instance holds or the adapter shows with the expected order, page size or story.
 * Photos posted by other tests share the server, so checks compare relative positions or bound
 * counts rather than fixed totals. After each test the receivers are dropped through
 * SearchJobsTest.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.SearchActivity;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.StorySetActivity;
import com.pelnonex.view.VerticalPager;
import com.pelnonex.activity.TopsActivity;
import com.pelnonex.adapters.PopPhotoAdapter;
import com.pelnonex.adapters.explore.ExploreAdapter;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.utils.PhotoSort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Tops and stories: the menu's Tops with its Popular, Daily and Recent
 * tabs, pull to refresh and the end of pages; a story's and a hashtag's photos in their sorts; the
 * story sets and daily stories of StorySetActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TopsStoriesJobsTest {

    /**
     * The pull-to-refresh list's adapter is a HeaderViewListAdapter once headers or footers are
     * added; unwrapping it gives the PopPhotoAdapter in either case.
     */
    private static PopPhotoAdapter photos(Activity a) {
        ListAdapter l = ((PullToRefreshListView) a.findViewById(R.id.gvPopPhotos)).getRefreshableView().getAdapter();
        return (PopPhotoAdapter) (l instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) l).getWrappedAdapter() : l);
    }

    /**
     * Linear search by id over the stored popular list; -1 means the photo is not held.
     */
    private static int index(PhotoObject p) {
        for (int i = 0; i < Storage.instance.getPopularPhotos().size(); i++) {
            if (Storage.instance.getPopularPhotos().get(i).id == p.id) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the list to its end, as the user does to load more; returns the requests that made. */
    private static int scrollToEnd(Activity a) {
        // A layout 100000 pixels tall lets the list lay out every row, so selecting the last one
        // counts as reaching the end; serve's count tells how many requests that scroll made.
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.gvPopPhotos)).getRefreshableView();
        lv.layout(0, 0, 480, 100000);
        lv.setSelection(lv.getCount() - 1);
        return SearchJobsTest.serve();
    }

    @After
    public void forgetReceivers() throws Exception {
        // Delegates to a fresh SearchJobsTest so the receivers registered in these tests are
        // dropped the same way.
        new SearchJobsTest().forgetReceivers();
    }

    @Test
    public void topsFromTheMenuShowsPopularDailyAndRecentAndRefreshes() throws Exception {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("topper@mail.example", "secret", "Topper");
        SearchActivity menu = Robolectric.buildActivity(SearchActivity.class, Intents.showSearchIntent(RuntimeEnvironment.getApplication())).setup().get();
        SearchJobsTest.serve();
        // The liked photo is posted first and liked, the daily one later on the daily story, so
        // popular order must differ from date order.
        PhotoObject liked = SearchJobsTest.post("Liked one", 0);
        TestApp.Answer like = new TestApp.Answer();
        TestApp.run(like, Intents.getLikeIntent(RuntimeEnvironment.getApplication(), like, liked.user, liked.id, true));
        PhotoObject daily = SearchJobsTest.post("On the daily story", Storage.instance.getDailyStory().id);

        // The top bar button opens the side menu; idling the main looper runs its posted work
        // before Tops is clicked.
        menu.findViewById(R.id.ibTopBarMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.tvTops).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TopsActivity.class.getName(), next.getComponent().getClassName());
        TopsActivity tops = Robolectric.buildActivity(TopsActivity.class, next).setup().get();
        SearchJobsTest.serve();
        // the liked photo before the newer one with no like
        assertTrue(index(liked) < index(daily));

        tops.findViewById(R.id.cDaily).performClick();
        SearchJobsTest.serve();
        // only the daily story's photos (other tests may have posted there too)
        ArrayList<Long> onDaily = new ArrayList<Long>();
        // Daily's photos are read from Storage for the daily story in TREND sort.
        for (PhotoObject p : Storage.instance.getStoryPhotos(Storage.instance.getDailyStory().id, -1L, -1, PhotoSort.TREND).list) {
            onDaily.add(p.id);
        }
        assertTrue(onDaily.contains(daily.id));
        assertFalse(onDaily.contains(liked.id));

        tops.findViewById(R.id.cRecent).performClick();
        SearchJobsTest.serve();
        // Recent is newest first; a refresh after another post brings that post to the top.
        assertEquals(daily.id, photos(tops).getItem(0).id);
        PhotoObject newest = SearchJobsTest.post("Newest", 0);
        ((PullToRefreshListView) tops.findViewById(R.id.gvPopPhotos)).setRefreshing();
        SearchJobsTest.serve();
        assertEquals(newest.id, photos(tops).getItem(0).id);

        tops.findViewById(R.id.cPopular).performClick();
        SearchJobsTest.serve();
        // A refresh replaces the list with the first page: 29 held gives 30, while 30 held stays
        // 30.
        int before = Storage.instance.getPopularPhotos().size();
        PhotoObject another = SearchJobsTest.post("Another", 0);
        ((PullToRefreshListView) tops.findViewById(R.id.gvPopPhotos)).setRefreshing();
        SearchJobsTest.serve();
        // one page of 30 at most (other tests may have posted more)
        assertEquals(Math.min(before + 1, 30), Storage.instance.getPopularPhotos().size());
        assertTrue(index(another) >= 0);
    }

    @Test
    public void scrollingToTheEndOfPopularLoadsTheNextPageUntilTheLast() throws Exception {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("pager15@mail.example", "secret", "Pager");
        // 31 posts make sure the popular total exceeds one page of 30.
        for (int i = 0; i < 31; i++) {
            SearchJobsTest.post("Page photo " + i, 0);
        }
        TopsActivity tops = Robolectric.buildActivity(TopsActivity.class, Intents.showTopsIntent(RuntimeEnvironment.getApplication())).setup().get();
        SearchJobsTest.serve();
        // a page is 30 photos
        assertEquals(30, Storage.instance.getPopularPhotos().size());
        // Keeps the 30th photo and the server's total to check the paging below.
        PhotoObject last = Storage.instance.getPopularPhotos().get(29);
        int total = Storage.instance.popularPhotosCount;
        assertTrue(total > 30);
        // each scroll to the end asks for one more page and appends it after the photos held
        while (Storage.instance.getPopularPhotos().size() < total) {
            int held = Storage.instance.getPopularPhotos().size();
            assertEquals(1, scrollToEnd(tops));
            assertEquals(Math.min(total, held + 30), Storage.instance.getPopularPhotos().size());
        }
        // the first page stays where it was and the later pages bring only photos not yet held
        assertEquals(last.id, Storage.instance.getPopularPhotos().get(29).id);
        java.util.HashSet<Long> ids = new java.util.HashSet<Long>();
        for (PhotoObject p : Storage.instance.getPopularPhotos()) {
            ids.add(p.id);
        }
        // As many distinct ids as the total means no page repeated a photo.
        assertEquals(total, ids.size());
        // the last page asks for nothing more
        assertEquals(0, scrollToEnd(tops));
    }

    private static void deviceAt(double lat, double lng) {
        // Enabling GPS and simulating a fix with the current time gives the location sort a fresh
        // device position.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    private static PhotoObject postAt(String caption, int story, double lat, double lng) throws Exception {
        LocationObject where = new LocationObject();
        where.latitude = lat;
        where.longitude = lng;
        where.name = caption;
        // SearchJobsTest.nextLocation is set before posting so the post carries these coordinates,
        // with the caption as place name.
        SearchJobsTest.nextLocation = where;
        return SearchJobsTest.post(caption, story);
    }

    /** The first photo StoryActivity took from the answer into its list (after its add-photo header). */
    private static PhotoObject shown(int story, String tag, PhotoSort sort) {
        // Reads the first photo Storage holds for the story in the given sort.
        return Storage.instance.getStoryPhotos(story, -1L, -1, sort).list.get(0);
    }

    private static StoryActivity story(Intent intent) {
        StoryActivity a = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
        SearchJobsTest.serve();
        return a;
    }

    @Test
    public void aStorysPhotosInTheirSortsAndAHashtagsPhotos() throws Exception {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("storier@mail.example", "secret", "Storier");
        // Both photos go on story 301 at distant points; only the far one has the skyline hashtag
        // and a like.
        PhotoObject far = postAt("Far away #skyline", 301, 59.9398, 30.3146);
        PhotoObject near = postAt("Near here", 301, 55.7539, 37.6208);
        TestApp.Answer like = new TestApp.Answer();
        TestApp.run(like, Intents.getLikeIntent(RuntimeEnvironment.getApplication(), like, far.user, far.id, true));
        Context ctx = RuntimeEnvironment.getApplication();

        // by date, the default: the newest first
        story(Intents.showStoryIntent(ctx, 301));
        // Date order is newest first, so the later post comes first.
        assertEquals(near.id, shown(301, null, PhotoSort.DATE).id);

        story(Intents.showStoryIntent(ctx, 301).putExtra("com.pelnonex.service.EXTRA_STORY_SORT", PhotoSort.LIKE));
        // With the like sort, the one liked photo leads.
        assertEquals(far.id, shown(301, null, PhotoSort.LIKE).id);

        // Moving the device next to each photo makes that photo lead the location sort.
        deviceAt(59.93, 30.31);
        story(Intents.showStoryIntent(ctx, 301).putExtra("com.pelnonex.service.EXTRA_STORY_SORT", PhotoSort.LOCATION));
        assertEquals(far.id, shown(301, null, PhotoSort.LOCATION).id);
        deviceAt(55.75, 37.62);
        story(Intents.showStoryIntent(ctx, 301).putExtra("com.pelnonex.service.EXTRA_STORY_SORT", PhotoSort.LOCATION));
        assertEquals(near.id, shown(301, null, PhotoSort.LOCATION).id);

        // The hashtag view holds only the far photo, so the adapter counts one.
        StoryActivity a = story(Intents.showStoriesByHashtag(ctx, "skyline"));
        assertEquals(far.id, shown(-1, "skyline", PhotoSort.DATE).id);
        // the add-photo header and the one photo
        assertEquals(1, photos(a).getCount());
    }

    @Test
    public void aStoryWithNoPhotosShowsTheEmptyText() {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("empty@mail.example", "secret", "Empty");
        // A hashtag with no photos shows the empty-list view.
        StoryActivity a = story(Intents.showStoriesByHashtag(RuntimeEnvironment.getApplication(), "nosuchtagatall"));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.lEmptyList).getVisibility());
    }

    @Test
    public void aCategorysStorySetsAndTheDailyStoriesInTheVerticalPager() {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("setter@mail.example", "secret", "Setter");
        Context ctx = RuntimeEnvironment.getApplication();
        // The extra set to false opens explore mode; clicking child 2 of the categories group
        // opens StorySetActivity, which the checks tie to category index 1.
        SearchActivity explore = Robolectric.buildActivity(SearchActivity.class,
                Intents.showSearchIntent(ctx).putExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", false)).setup().get();
        SearchJobsTest.serve();
        ExpandableListView el = (ExpandableListView) explore.findViewById(R.id.listView);
        el.getExpandableListAdapter().getChildView(ExploreAdapter.GroupType.TYPE_CATEGORIES.ordinal(), 2, false, null, el)
                .findViewById(R.id.move_del_row).performClick();
        Intent next = shadowOf(explore).getNextStartedActivity();
        StorySetActivity sets = Robolectric.buildActivity(StorySetActivity.class, next).setup().get();
        // Idling the looper 100 ms lets the pager settle on its page before the requests are
        // served.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        SearchJobsTest.serve();
        // the second category (City) shows its stories, and the pager stands on its page
        VerticalPager pager = (VerticalPager) sets.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentPage());
        ListView stories = (ListView) sets.findViewById(R.id.lvStoryList);
        assertEquals(Storage.instance.getStoryCategories().get(1).stories.size(), stories.getAdapter().getCount());
        // Clicking the first story starts StoryActivity with that story's id in EXTRA_STORY_ID.
        stories.performItemClick(null, 0, 0);
        next = shadowOf(sets).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Storage.instance.getStoryCategories().get(1).stories.get(0).id, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));

        // page 0 is the daily stories, loaded page by page from stories/daily/list/
        pager.jumpToPage(0);
        // Jumping to page 0 makes exactly one request for the daily stories.
        assertEquals(1, SearchJobsTest.serve());
        int daily = Storage.instance.getDailyStories().size();
        assertTrue(daily > 0);
        // The footer rows are subtracted so only story rows are compared with the stored daily
        // stories.
        assertEquals(daily, stories.getAdapter().getCount() - stories.getFooterViewsCount());
        stories.performItemClick(null, 0, 0);
        next = shadowOf(sets).getNextStartedActivity();
        assertEquals(Storage.instance.getDailyStories().get(0).id, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));
    }
}
