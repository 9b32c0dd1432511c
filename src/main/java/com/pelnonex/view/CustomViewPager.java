/*
 * Gates both of the pager's touch paths on one flag, so paging by finger can be switched off
 * without affecting code-driven page changes.
 */
package com.pelnonex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by finger can be switched off (setSlidingEnabled(false)); pages can
 * still be changed with setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean mSlidingEnabled = true;

    public CustomViewPager(final Context context) {
        super(context);
    }

    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlidingEnabled(final boolean enabled) {
        mSlidingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // With sliding off, the && short-circuits: the superclass never sees the event, so its
        // drag state is untouched, and returning false leaves the touch for other views.
        return mSlidingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        return mSlidingEnabled && super.onTouchEvent(ev);
    }
}
