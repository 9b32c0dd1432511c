/*
 * A yes-or-no check on a single, non-null touch event.
 */
package com.pelnonex.view;

import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

public interface TouchChecker {

    public boolean checkTouchEvent(final @NotNull MotionEvent event);
}
