/*
 * Builds a MergeAdapter of a header, a two-item adapter, a second header and a one-item adapter,
 * then shows it in a GalleryListView. It checks list positions and enabled flags, and that
 * removing an item from one part shifts the later positions.
 */
package com.pelnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The subscriptions screen's merged list (header, new faces, a second header, subscriptions):
 * each list position reaches the right item, headers are not clickable, and a change in one
 * adapter shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeAdapterTest {

    @Test
    public void listPositionsReachTheItemsOfEachPartInOrder() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextView newFacesHeader = new TextView(activity);
        final TextView subscriptionsHeader = new TextView(activity);
        final ArrayAdapter<String> newFaces = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("face1", "face2")));
        final ArrayAdapter<String> subscriptions = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("sub1")));

        final MergeAdapter mergeAdapter = new MergeAdapter();
        // The false argument marks the header as not enabled, which the isEnabled(3) check below
        // relies on.
        mergeAdapter.addView(newFacesHeader, false);
        mergeAdapter.addAdapter(newFaces);
        mergeAdapter.addView(subscriptionsHeader, false);
        mergeAdapter.addAdapter(subscriptions);
        final GalleryListView listView = new GalleryListView(activity);
        listView.setAdapter(mergeAdapter);
        activity.setContentView(listView);
        // Idling the main looper lets the pending layout run, so the list has a count and
        // children.
        shadowOf(Looper.getMainLooper()).idle();

        // The five positions are header 0, face1 1, face2 2, header 3 and sub1 4.
        assertEquals(5, listView.getCount());
        assertSame(newFacesHeader, listView.getItemAtPosition(0));
        assertEquals("face2", listView.getItemAtPosition(2));
        assertSame(subscriptionsHeader, listView.getItemAtPosition(3));
        assertEquals("sub1", listView.getItemAtPosition(4));
        assertFalse(mergeAdapter.isEnabled(3));
        assertTrue(mergeAdapter.isEnabled(4));

        // ArrayAdapter.remove notifies its observers, and the test expects the merged list to
        // follow: after idling, sub1 moves from 4 to 3 and four rows are laid out.
        newFaces.remove("face1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, listView.getCount());
        assertEquals("sub1", listView.getItemAtPosition(3));
        assertEquals(4, listView.getChildCount());
    }
}
