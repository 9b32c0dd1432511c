/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes'
 * Android-PullToRefresh, not served on Maven Central). Written from this app's callers
 * (TabBarListView, TabBarExpandableListView, Feed/Story/Tops activities): a vertical layout with a
 * header above a list. Pulling down while the list is at its top opens the header; letting go
 * past the header's height (or calling setRefreshing) starts a refresh and calls the refresh
 * listeners until onRefreshComplete. Settings the stand-in has no use for are only kept.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Differs from the library, where the layout scrolls to reveal a header held above the list and
 * animates it back. Here the header's layout height is set directly, so the list below is pushed
 * down while the header opens. Only a pull from the top of a vertical list is handled.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout implements AbsListView.OnScrollListener {

    /**
     * The library's Mode also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY. With only these two
     * values, a pull here always starts from the top.
     */
    public enum Mode { DISABLED, PULL_FROM_START }

    /**
     * The library's Orientation also has HORIZONTAL.
     */
    public enum Orientation { VERTICAL }

    /**
     * The library's State also has MANUAL_REFRESHING and OVERSCROLLING. Here setRefreshing enters
     * the same REFRESHING state that a release does.
     */
    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The library's OnRefreshListener2 also declares onPullUpToRefresh. This stub has no pull from
     * the end, so it never needs it.
     */
    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends AbsListView> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** Finger travel is divided by this, so the header opens at half the finger's speed. */
    private static final float FRICTION = 2f;
    private static final int HEADER_HEIGHT_DP = 60;

    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeader;
    private final int mHeaderHeight;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private OnPullEventListener<T> mOnPullEventListener;
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mLastItemVisible;

    private boolean mShowIndicator = true;
    private boolean mFilterTouchEvents = true;
    private boolean mShowViewWhileRefreshing = true;
    private boolean mOverScrollEnabled = true;
    private boolean mScrollingWhileRefreshingEnabled = false;
    private boolean mScrollEmptyView = true;
    private View mEmptyView;

    private boolean mIsBeingDragged;
    private float mInitialX;
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_HEIGHT_DP,
                getResources().getDisplayMetrics());

        mHeader = new LoadingLayout(context, mHeaderHeight);
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setOnScrollListener(this);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mRefreshableViewWrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    // ---- refreshing

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /** Starts a refresh as a release would, with the header shown when doScroll is true. */
    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            setState(State.REFRESHING);
            setHeaderHeight(doScroll ? mHeaderHeight : 0);
            callRefreshListeners();
        }
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
            setHeaderHeight(0);
        }
    }

    /**
     * Both listeners run when both were set. In the library, setting one kind of refresh listener
     * clears the other, so only one is ever called.
     */
    private void callRefreshListeners() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
        if (mOnRefreshListener2 != null) {
            mOnRefreshListener2.onPullDownToRefresh(this);
        }
    }

    private void setState(State state) {
        if (mState == state) {
            return;
        }
        mState = state;
        mHeader.show(state);
        if (state == State.REFRESHING && !mShowViewWhileRefreshing) {
            mRefreshableViewWrapper.setVisibility(View.INVISIBLE);
        } else {
            mRefreshableViewWrapper.setVisibility(View.VISIBLE);
        }
        if (mOnPullEventListener != null) {
            mOnPullEventListener.onPullEvent(this, state, getCurrentMode());
        }
    }

    private void setHeaderHeight(int height) {
        final ViewGroup.LayoutParams params = mHeader.getLayoutParams();
        params.height = height;
        mHeader.setLayoutParams(params);
    }

    // ---- pulling

    /** The list can be pulled when it shows its first row at the top, or has no rows. */
    private boolean isReadyForPull() {
        final T list = mRefreshableView;
        if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        if (isRefreshing() && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isRefreshing() && isReadyForPull()) {
                    final float dy = event.getY() - mInitialY;
                    final float dx = event.getX() - mInitialX;
                    if (dy > mTouchSlop && (!mFilterTouchEvents || dy > Math.abs(dx))) {
                        mIsBeingDragged = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled() || isRefreshing()) {
            return isRefreshing() && !mScrollingWhileRefreshingEnabled;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE: {
                final int pulled = Math.max(0, Math.round((event.getY() - mInitialY) / FRICTION));
                mIsBeingDragged = true;
                setHeaderHeight(pulled);
                setState(pulled >= mHeaderHeight ? State.RELEASE_TO_REFRESH
                        : pulled > 0 ? State.PULL_TO_REFRESH : State.RESET);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing(true);
                    } else {
                        setState(State.RESET);
                        setHeaderHeight(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    // ---- list callbacks

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnLastItemVisibleListener != null) {
            final boolean lastVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            // Reported once each time the end comes into view.
            if (lastVisible && !mLastItemVisible) {
                mOnLastItemVisibleListener.onLastItemVisible();
            }
            mLastItemVisible = lastVisible;
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    /** The empty view is shown over the list, in the list's place, while the adapter is empty. */
    public final void setEmptyView(View newEmptyView) {
        if (mEmptyView != null) {
            mRefreshableViewWrapper.removeView(mEmptyView);
        }
        mEmptyView = newEmptyView;
        if (newEmptyView != null) {
            if (newEmptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
            }
            mRefreshableViewWrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        mRefreshableView.setEmptyView(newEmptyView);
    }

    public final void setScrollEmptyView(boolean doScroll) {
        mScrollEmptyView = doScroll;
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        mRefreshableView.setLongClickable(longClickable);
    }

    // ---- listeners and settings

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        mOnPullEventListener = listener;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * The library reports the direction of the pull in progress. The stub answers PULL_FROM_START
     * whenever pulling is enabled, even when no pull is under way.
     */
    public final Mode getCurrentMode() {
        return isPullToRefreshEnabled() ? Mode.PULL_FROM_START : Mode.DISABLED;
    }

    public final State getState() {
        return mState;
    }

    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    public final boolean isPullToRefreshEnabled() {
        return mMode != Mode.DISABLED;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    /**
     * Both arguments are ignored and the header itself is returned. The library instead builds a
     * proxy over the start layout, the end layout or both, as selected.
     */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return mHeader;
    }

    /** The stand-in has no demonstration pull to show, so it answers that none was shown. */
    public final boolean demo() {
        return false;
    }

    public final boolean getFilterTouchEvents() {
        return mFilterTouchEvents;
    }

    public final void setFilterTouchEvents(boolean filterEvents) {
        mFilterTouchEvents = filterEvents;
    }

    public final boolean getShowViewWhileRefreshing() {
        return mShowViewWhileRefreshing;
    }

    public final void setShowViewWhileRefreshing(boolean showView) {
        mShowViewWhileRefreshing = showView;
    }

    public final boolean isPullToRefreshOverScrollEnabled() {
        return mOverScrollEnabled;
    }

    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
        mOverScrollEnabled = enabled;
    }

    public final boolean isScrollingWhileRefreshingEnabled() {
        return mScrollingWhileRefreshingEnabled;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    /** The stand-in moves its header without animation, so there is nothing to interpolate. */
    public void setScrollAnimationInterpolator(Interpolator interpolator) {
    }

    public boolean getShowIndicator() {
        return mShowIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        mShowIndicator = showIndicator;
    }

    /** The header above the list: a spinner and a line of text that follow the state. */
    private static class LoadingLayout extends FrameLayout implements ILoadingLayout {
        private final TextView mLabel;
        private final ProgressBar mProgress;

        LoadingLayout(Context context, int contentHeight) {
            super(context);
            final LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            mProgress = new ProgressBar(context);
            mProgress.setIndeterminate(true);
            mProgress.setVisibility(View.GONE);
            content.addView(mProgress, new LinearLayout.LayoutParams(contentHeight / 2, contentHeight / 2));
            mLabel = new TextView(context);
            mLabel.setGravity(Gravity.CENTER);
            content.addView(mLabel);
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight,
                    Gravity.BOTTOM));
            show(State.RESET);
        }

        /**
         * The labels are fixed English texts. The library takes them from its string resources,
         * lets ILoadingLayout setters change them, and shows an indicator image beside them.
         */
        void show(State state) {
            mProgress.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
            switch (state) {
                case RELEASE_TO_REFRESH:
                    mLabel.setText("Release to refresh…");
                    break;
                case REFRESHING:
                    mLabel.setText("Loading…");
                    break;
                default:
                    mLabel.setText("Pull to refresh…");
                    break;
            }
        }
    }
}
