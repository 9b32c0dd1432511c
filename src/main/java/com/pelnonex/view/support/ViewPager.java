package com.pelnonex.view.support;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager under the name the layouts and screens use; its nested
 * OnPageChangeListener and SimpleOnPageChangeListener are reached through this class.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public ViewPager(final Context context) {
        super(context);
    }

    public ViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
