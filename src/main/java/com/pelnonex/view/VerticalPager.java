/*
 * Keeps its children as full-size pages placed one below another and shows one of them by
 * scrolling the group vertically. Touch input goes first through onInterceptTouchEvent, which
 * takes a mostly vertical drag away from the children. It then goes to onTouchEvent, which moves
 * the scroll with the finger and on release picks a page from the scroll position and the fling
 * velocity. snapToPage animates to that page with a Scroller that a runnable steps once per
 * animation frame, and listeners hear the page when the animation ends; jumpToPage skips the
 * animation. Every scroll change, whether from a drag, a snap step or a jump, reaches listeners
 * through onScrollChanged.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages stacked one above the other; each child is a page as large as the pager. A drag up or
 * down moves between them and, on release, settles on the nearest page (or the next one in the
 * direction of a fling). Listeners hear every scroll position and the page the pager settled on.
 */
public class VerticalPager extends ViewGroup {

    /**
     * onScroll receives the new vertical scroll offset in pixels from onScrollChanged;
     * onViewScrollFinished receives mCurrentPage once a snap animation ends or jumpToPage has
     * scrolled.
     */
    public interface OnScrollListener {
        /** The pager's vertical scroll position changed to the given offset. */
        void onScroll(int scrollX);

        /** The pager has come to rest on a page, by a drag or by jumpToPage. */
        void onViewScrollFinished(int currentPage);
    }

    /**
     * Length of every settle animation started by snapToPage, whatever the distance.
     */
    private static final int SNAP_DURATION_MS = 300;

    /**
     * Only computes offsets for the settle animation; mSnapStep applies them each frame.
     */
    private final Scroller mScroller;
    private final List<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Created by the first event that reaches onTouchEvent and recycled in endDrag, so it lives
     * for one gesture.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Page chosen by the last snap or jump, clamped to the children; it is set when a snap starts,
     * before the animation arrives there.
     */
    private int mCurrentPage;
    /**
     * Shared by onInterceptTouchEvent and onTouchEvent: true while a vertical drag owns the
     * gesture.
     */
    private boolean mIsBeingDragged;
    private float mDownX;
    private float mDownY;
    /**
     * Y of the previous handled move; each drag step scrolls by its difference from the new Y.
     */
    private float mLastY;

    /**
     * While the Scroller is still running, applies its current Y and reposts itself for the next
     * frame; the first frame after it finishes reports the page to listeners instead.
     */
    private final Runnable mSnapStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, mScroller.getCurrY());
                postOnAnimation(this);
            } else {
                onScrollFinished();
            }
        }
    };

    public VerticalPager(final Context context) {
        this(context, null);
    }

    public VerticalPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        // The slop and fling limits are scaled for screen density, so the thresholds compared
        // below are in pixels.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void addOnScrollListener(final OnScrollListener listener) {
        mListeners.add(listener);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows the page at once, without scrolling to it. */
    public void jumpToPage(final int page) {
        // Stopping the Scroller and removing the pending step keeps a running snap from pulling
        // the view away from the new page.
        mScroller.forceFinished(true);
        removeCallbacks(mSnapStep);
        mCurrentPage = clampPage(page);
        // Page tops are at multiples of the height, as onLayout places them; before layout the
        // height is 0 and this scrolls to the top.
        scrollTo(0, mCurrentPage * getHeight());
        onScrollFinished();
    }

    /**
     * Returns 0 when there are no children, because min(page, -1) is -1 and max lifts it to 0;
     * with 3 children, 5 becomes 2 and -1 becomes 0.
     */
    private int clampPage(final int page) {
        return Math.max(0, Math.min(page, getChildCount() - 1));
    }

    private void snapToPage(final int page) {
        mCurrentPage = clampPage(page);
        // Distance from the current scroll to the page top; with height 800, scroll 1000 and page
        // 1 this is -200, an upward scroll of 200 px.
        final int dy = mCurrentPage * getHeight() - getScrollY();
        // Cancelling the old run first keeps two posted steps from driving the same Scroller and
        // advancing it twice per frame.
        mScroller.forceFinished(true);
        removeCallbacks(mSnapStep);
        mScroller.startScroll(0, getScrollY(), 0, dy, SNAP_DURATION_MS);
        postOnAnimation(mSnapStep);
    }

    private void onScrollFinished() {
        // Iterates over a copy so a listener can add listeners from inside its callback without
        // breaking the loop.
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
            listener.onViewScrollFinished(mCurrentPage);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical offset; scrolls from drags, snap steps, jumps and size changes all
        // arrive here.
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
            listener.onScroll(t);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured at exactly the pager's size, which makes each one a full page.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int width = r - l;
        final int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans i·height to (i+1)·height; with height 800, child 2 covers 1600 to 2400
            // and is shown when the scroll is 1600.
            getChildAt(i).layout(0, i * height, width, (i + 1) * height);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keep the current page in view when the page height changes.
        mScroller.forceFinished(true);
        removeCallbacks(mSnapStep);
        // A running snap targets offsets based on the old height, so it is stopped and the view is
        // placed at the current page's new offset.
        scrollTo(0, mCurrentPage * h);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                // If a snap is still animating, the down itself is intercepted, so a touch catches
                // the moving pages at once.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dy = Math.abs(ev.getY() - mDownY);
                // A move counts as a drag only once it passes the slop and is more vertical than
                // horizontal; with slop 16, a move of 20 px down and 5 across is intercepted,
                // while 20 down and 30 across stays with the children.
                if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mIsBeingDragged = true;
                    // Starting from the current Y keeps the first scroll step from jumping by the
                    // slop already travelled.
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and the children receive a
        // cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Every event, down included, is fed to the tracker so the velocity on release covers the
        // whole gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any snap so the finger holds the pages where they are, and returning true
                // on the down is what delivers the later moves here.
                mScroller.forceFinished(true);
                removeCallbacks(mSnapStep);
                mDownY = ev.getY();
                mLastY = mDownY;
                mIsBeingDragged = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    // Top of the last page; 3 children at height 800 give 1600, and no children
                    // give 0.
                    final int maxScroll = Math.max(0, (getChildCount() - 1) * getHeight());
                    // Moving the finger up (Y falling) raises the scroll, so the content follows
                    // the finger.
                    final int newScroll = (int) (getScrollY() + mLastY - ev.getY());
                    scrollTo(0, Math.max(0, Math.min(newScroll, maxScroll)));
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity is in pixels per second and capped at the system maximum; a
                    // negative value means the finger moved up.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    final float velocity = mVelocityTracker.getYVelocity();
                    // Kept at least 1 so the divisions below cannot divide by zero before the
                    // first layout.
                    final int height = Math.max(1, getHeight());
                    // The page whose top is above the view's middle, or the next one if flung up.
                    final int page;
                    // With height 800 and scroll 1000, a fast upward fling gives 1000/800+1 = 2, a
                    // fast downward one gives 1, and a slow release gives (1000+400)/800 = 1;
                    // snapToPage clamps a page past the last one.
                    if (velocity < -mMinFlingVelocity) {
                        page = getScrollY() / height + 1;
                    } else if (velocity > mMinFlingVelocity) {
                        page = getScrollY() / height;
                    } else {
                        page = (getScrollY() + height / 2) / height;
                    }
                    snapToPage(page);
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag settles back on the page chosen before the drag began.
                    snapToPage(mCurrentPage);
                }
                endDrag();
                return true;
        }
        return true;
    }

    /**
     * Runs on both up and cancel; recycling returns the tracker to the pool, and setting it to
     * null makes the next event obtain a fresh one.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
