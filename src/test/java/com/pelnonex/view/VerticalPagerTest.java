/*
 * Fills a VerticalPager with three labels and hooks a CirclePageIndicator and a scroll listener to
 * it. It then drags upward slowly from 80% to 20% of the height. The pager must end on page 1,
 * scrolled exactly one page, and the last finished-scroll report must name page 1.
 */
package com.pelnonex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The story categories pager: dragging up past half a page settles on the next category. */
@RunWith(RobolectricTestRunner.class)
public class VerticalPagerTest {

    @Test
    public void draggingUpPastHalfAPageSettlesOnTheNextPage() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final VerticalPager pager = new VerticalPager(activity);
        for (int i = 0; i < 3; i++) {
            final TextView label = new TextView(activity);
            label.setText("category " + i);
            pager.addView(label);
        }
        final List<Integer> finished = new ArrayList<Integer>();
        // As StorySetActivity does: the indicator follows the pager, and the screen loads the
        // category of the page the pager settles on.
        final CirclePageIndicator indicator = new CirclePageIndicator(activity);
        indicator.setViewPager(pager);
        // onScroll is left empty; only the page reported when a scroll finishes is recorded.
        pager.addOnScrollListener(new VerticalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
            }

            @Override
            public void onViewScrollFinished(int currentPage) {
                finished.add(currentPage);
            }
        });
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();

        // A slow drag (no fling) up by 60% of a page.
        final int height = pager.getHeight();
        final float x = pager.getWidth() / 2f;
        final long down = SystemClock.uptimeMillis();
        // The finger goes down at 80% of the height and moves up in steps of 10% of the height to
        // about 20%, a travel of roughly 60%.
        touch(pager, down, MotionEvent.ACTION_DOWN, x, height * 0.8f);
        for (float y = height * 0.7f; y >= height * 0.2f; y -= height * 0.1f) {
            // Under Robolectric, SystemClock.sleep advances the clock that touch reads through
            // uptimeMillis, so the event times spread 200 ms apart.
            SystemClock.sleep(200);
            touch(pager, down, MotionEvent.ACTION_MOVE, x, y);
        }
        SystemClock.sleep(200);
        touch(pager, down, MotionEvent.ACTION_UP, x, height * 0.2f);
        // Idling for a second lets the settling scroll run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, pager.getCurrentPage());
        // With pages as tall as the pager, page 1 starts one height down, so scrollY equals the
        // height.
        assertEquals(height, pager.getScrollY());
        assertEquals(Integer.valueOf(1), finished.get(finished.size() - 1));
    }

    /**
     * Each event carries the gesture's downTime and the current uptime, and is recycled once
     * dispatched.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
