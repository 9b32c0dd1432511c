package com.pelnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tint/blur and heart buttons: a click toggles the checked state before the click listener
 * reads it (PublishActivity.onTintClick), every change reaches the change listener (the like of
 * PhotoBlockController) and the drawable shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckedImageButtonTest {

    @Test
    public void clickTogglesTheStateSeenByBothListenersAndTheDrawable() {
        final CheckedImageButton button = new CheckedImageButton(RuntimeEnvironment.getApplication());
        final List<Boolean> seenByClick = new ArrayList<Boolean>();
        final List<Boolean> changes = new ArrayList<Boolean>();
        // Records the state at click time, which must already be the toggled one.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seenByClick.add(((Checkable) v).isChecked());
            }
        });
        button.setOnCheckedChangeListener(new CheckedImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageButton buttonView, boolean isChecked) {
                changes.add(isChecked);
            }
        });

        button.performClick();
        assertTrue(button.isChecked());
        // state_checked in the drawable state is what lets a selector show the checked image.
        assertTrue(contains(button.getDrawableState(), android.R.attr.state_checked));

        button.setChecked(true);   // no change, no report
        button.setChecked(false);  // e.g. the double tap on a photo

        // setChecked never calls the click listener, so only the one click is seen.
        assertEquals(Arrays.asList(true), seenByClick);
        // The click reports true and the last setChecked reports false; the repeated true in
        // between reports nothing.
        assertEquals(Arrays.asList(true, false), changes);
        assertFalse(button.isChecked());
    }

    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
