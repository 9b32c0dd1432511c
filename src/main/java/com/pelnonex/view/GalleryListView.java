package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The photo view's list. Its rows hold horizontal gestures (the photo gallery pager in the
 * header, swipe to delete on comments), so the list only takes over a gesture that moves more up
 * or down than sideways.
 */
public class GalleryListView extends ListView {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public GalleryListView(final Context context) {
        this(context, null);
    }

    public GalleryListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public GalleryListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept so that later moves can be measured for distance and
                // direction.
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(ev.getX() - mDownX);
                final float dy = Math.abs(ev.getY() - mDownY);
                // A sideways move past the slop is left to the child, the pager or a swipe row.
                // Otherwise ListView's own interception decides. For example, dx 40 and dy 10 stay
                // with the row.
                if (dx > mTouchSlop && dx > dy) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
