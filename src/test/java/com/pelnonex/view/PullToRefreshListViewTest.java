/*
 * Drags a PullToRefreshListView downward with synthetic touch events and checks three things. The
 * refresh listener fires exactly once, setRefreshing while already refreshing does not call it
 * again, and onRefreshComplete ends the refresh.
 */
package com.pelnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed, story and tops lists: pulling the list down from its top and letting go refreshes it
 * once, through the refresh listener, until the screen reports the refresh complete.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    @Test
    public void pullingTheListDownCallsTheRefreshListenerOnce() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PullToRefreshListView listView = new PullToRefreshListView(activity, null);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        // A one-slot array counts the calls, because the anonymous listener can capture only final
        // locals.
        final int[] refreshes = { 0 };
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });
        activity.setContentView(listView);
        shadowOf(Looper.getMainLooper()).idle();

        // Touches run down the horizontal middle of the list, whose width exists only after the
        // idle above has laid it out.
        final float x = listView.getWidth() / 2f;
        final long down = SystemClock.uptimeMillis();
        // The drag starts at y 10 and moves in nine steps of 50 pixels to 460, 450 pixels in all,
        // with one down time so the events form a single gesture.
        touch(listView, down, MotionEvent.ACTION_DOWN, x, 10);
        for (int y = 60; y <= 460; y += 50) {
            touch(listView, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(listView, down, MotionEvent.ACTION_UP, x, 460);

        assertEquals(1, refreshes[0]);
        assertTrue(listView.isRefreshing());

        listView.setRefreshing(true);   // already refreshing: no second call
        listView.onRefreshComplete();
        assertEquals(1, refreshes[0]);
        assertFalse(listView.isRefreshing());
    }

    /**
     * Builds one MotionEvent at the current uptime, dispatches it to the view and recycles it. The
     * shared downTime ties every call into one gesture.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
