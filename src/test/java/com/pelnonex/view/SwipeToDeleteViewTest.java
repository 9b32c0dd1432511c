/*
 * Builds a list of one header and three comment rows, each a SwipeToDeleteView wired to the list,
 * the comments adapter, the merge adapter and a delete delegate. It then drags the middle comment
 * two thirds across and checks that the delegate received that comment and that the adapter lost
 * it.
 */
package com.pelnonex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The photo view's comments: a comment row swiped sideways is deleted through the delegate. */
@RunWith(RobolectricTestRunner.class)
public class SwipeToDeleteViewTest {

    @Test
    public void swipingACommentRowDeletesThatComment() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GalleryListView listView = new GalleryListView(activity);
        final MergeAdapter mergeAdapter = new MergeAdapter();
        final List<Object> deleted = new ArrayList<Object>();

        // Wired as PhotoViewActivity wires it: a header view, then the comments adapter whose
        // rows are SwipeToDeleteViews.
        final ArrayAdapter<String> comments = new ArrayAdapter<String>(activity, 0,
                new ArrayList<String>(Arrays.asList("first", "second", "third"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused: a recycled view is already wired, so only its text is set again
                // below.
                SwipeToDeleteView row = (SwipeToDeleteView) convertView;
                if (row == null) {
                    row = new SwipeToDeleteView(activity);
                    // Each row gets a fixed height of 100 pixels, so the row positions are
                    // predictable.
                    row.addView(new TextView(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                    // The row keeps references to the list and to both adapters, and the
                    // assertions expect the swiped comment to be gone from the comments adapter.
                    row.setListView(listView);
                    row.setInnerAdapter(this);
                    row.setMergeAdapter(mergeAdapter);
                    row.setDeleteCommentDelegate(new SwipeToDeleteView.DeleteDelegate() {
                        @Override
                        public void deleteItem(Object object) {
                            deleted.add(object);
                        }
                    });
                }
                ((TextView) row.getChildAt(0)).setText(getItem(position));
                return row;
            }
        };
        final TextView header = new TextView(activity);
        header.setHeight(100);
        // The header takes list position 0, so the comments occupy positions 1 to 3.
        mergeAdapter.addView(header);
        mergeAdapter.addAdapter(comments);
        listView.setAdapter(mergeAdapter);
        activity.setContentView(listView);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 2 of the list is the second comment; swipe it two thirds of the way across.
        final View row = listView.getChildAt(2);
        // The gesture runs along the vertical middle of the chosen row, starting 10 pixels from
        // the left edge.
        final float y = row.getTop() + row.getHeight() / 2f;
        final float width = listView.getWidth();
        final long down = SystemClock.uptimeMillis();
        // Events go to the list, not to the row, so they reach the row through the list's normal
        // touch dispatch.
        touch(listView, down, MotionEvent.ACTION_DOWN, 10, y);
        touch(listView, down, MotionEvent.ACTION_MOVE, width / 3, y);
        touch(listView, down, MotionEvent.ACTION_MOVE, width * 2 / 3, y);
        touch(listView, down, MotionEvent.ACTION_UP, width * 2 / 3, y);
        // Idling for a second lets any delayed or animated work after the release finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.<Object>asList("second"), deleted);
        assertEquals(2, comments.getCount());
        assertEquals("third", comments.getItem(1));
    }

    /**
     * Sends one MotionEvent per call, sharing downTime so the events form one gesture, and
     * recycles it after dispatch.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
