/*
 * Wraps a pull-to-refresh list in a frame so that a tab bar scrolls with the list and then stays
 * pinned at the top. Construction creates the inner list, adds one inflated header holding a tab
 * bar slot plus header and subhead containers, and places an empty overlay frame over the list.
 * The view then listens to the list's scroll. On every scroll event it moves the single tab bar
 * view between the header slot and the overlay, according to whether the slot has gone above the
 * visible area. Most other public methods, including setAdapter, delegate to the inner list.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonex.R;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the inner list's scroll listener, so outside listeners go through
 * setOnScrollListener and are forwarded from here.
 */
public class TabBarListView extends FrameLayout implements AbsListView.OnScrollListener {
    private static final String TAG = "whp.TabBarListView";

    /**
     * Added as the first child, so the overlay added later is drawn above it.
     */
    private PullToRefreshListView mInnerListView;
    /**
     * Only one caller listener is kept; null means scroll events only drive the pinning.
     */
    private AbsListView.OnScrollListener mOnScrollListener;

    /**
     * Inflated once and set as the list's header view; its place in the list decides where the tab
     * bar lives.
     */
    private View mListViewHeader;
    /**
     * Null until setTabBar is called, and pinning is skipped while it is null. After that it
     * belongs to exactly one of the two wrappers at a time.
     */
    private View mTabBar;
    /**
     * Top overlay that holds the tab bar only while it is pinned and stays empty otherwise.
     */
    private FrameLayout mTabBarFrameLayoutWrapper;
    /**
     * Slot inside the list header that holds the tab bar while the header is on screen.
     */
    private FrameLayout mTabBarListViewWrapper;

    /**
     * Views from addHeaderView go here, inside the single list header, rather than becoming list
     * rows of their own.
     */
    private ViewGroup mHeadersLay;
    private ViewGroup mSubheadsLay;

    public TabBarListView(final Context context) {
        super(context);
        init(context, null);
    }

    public TabBarListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabBarListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Order matters: the list goes in before the overlay, and the scroll listener is attached
     * last, once the header and both wrappers exist.
     */
    private void init(final Context context, final AttributeSet attrs) {
        // The XML attributes of this frame are also passed on to the inner list.
        mInnerListView = new PullToRefreshListView(context, attrs);
        super.addView(mInnerListView);
        // The indicator is hidden by default; setShowIndicator can turn it back on.
        mInnerListView.setShowIndicator(false);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListViewHeader = inflater.inflate(R.layout.tab_bar_list_view_header, null);
        // Added during construction, so the header is in place before any adapter can be set
        // through setAdapter.
        getRefreshableView().addHeaderView(mListViewHeader);
        mTabBarListViewWrapper = (FrameLayout)mListViewHeader.findViewById(R.id.lTabBarWrapper);
        mHeadersLay = (ViewGroup)mListViewHeader.findViewById(R.id.lHeaders);
        mSubheadsLay = (ViewGroup)mListViewHeader.findViewById(R.id.lSubheads);

        // The overlay takes its height from this dimension rather than from the tab bar, so a
        // taller tab bar is cut off while pinned.
        final int tabBarHeigth = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        final LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabBarHeigth);

        mTabBarFrameLayoutWrapper = new FrameLayout(context);
        mTabBarFrameLayoutWrapper.setLayoutParams(params);
        // As the later child with the default gravity, the overlay is anchored to the top edge and
        // drawn over the list.
        super.addView(mTabBarFrameLayoutWrapper);

        mInnerListView.setOnScrollListener(this);
    }

    public PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
        return mInnerListView.getPullToRefreshScrollDirection();
    }

    public boolean getShowIndicator() {
        return mInnerListView.getShowIndicator();
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // The caller's listener is called first, with the same arguments.
        if( mOnScrollListener != null ) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Pin the tab bar on top once its place in the list header scrolls out of sight
        if( mTabBar != null ) {
            final int pos;
            // A header with no parent is not laid out among the list's rows, so it is treated as
            // scrolled away without asking the list.
            if( mListViewHeader.getParent() == null ) {
                pos = AdapterView.INVALID_POSITION;
            } else {
                pos = view.getPositionForView(mListViewHeader);
            }

            // The header is not among the visible rows, so its slot is off screen and the bar is
            // pinned.
            if( pos == AdapterView.INVALID_POSITION ) {
                glueTabBar(true);
            } else {
                final int top = mListViewHeader.getTop();
                // The slot's top in list coordinates is the header's top plus the slot's offset
                // inside the header. For example, -120 plus 80 gives -40, so the bar is pinned;
                // -50 plus 80 gives 30, so it stays in the list.
                final int listViewHeaderRealTop = top + mTabBarListViewWrapper.getTop();

                // Below zero, the slot's top edge has passed the list's top, even if the lower
                // part of the header is still visible.
                if( listViewHeaderRealTop < 0 ) {
                    glueTabBar(true);
                } else {
                    glueTabBar(false);
                }
            }
        }
    }

    /**
     * Called on each scroll event. The child-count checks let repeated calls with the same state
     * do nothing, so the view only moves when its target wrapper is empty.
     */
    private void glueTabBar(final boolean glue) {
        if( glue ) {
            if( mTabBarFrameLayoutWrapper.getChildCount() == 0 ) {
                // The bar is detached first because a view may have only one parent; adding it
                // while it is still attached makes addView throw IllegalStateException.
                mTabBarListViewWrapper.removeView(mTabBar);
                mTabBarFrameLayoutWrapper.addView(mTabBar);
            }
        } else {
            if( mTabBarListViewWrapper.getChildCount() == 0 ) {
                mTabBarFrameLayoutWrapper.removeView(mTabBar);
                mTabBarListViewWrapper.addView(mTabBar);
            }
        }
    }

    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if( mOnScrollListener != null ) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public final void setEmptyView(final View newEmptyView) {
        mInnerListView.setEmptyView(newEmptyView);
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mInnerListView.setOnItemClickListener(listener);
    }

    public final void setOnLastItemVisibleListener(final PullToRefreshBase.OnLastItemVisibleListener listener) {
        mInnerListView.setOnLastItemVisibleListener(listener);
    }

    /**
     * Overwrites any earlier listener. The inner list still reports to this object, so pinning
     * keeps working when null is passed.
     */
    public final void setOnScrollListener(final AbsListView.OnScrollListener L) {
        mOnScrollListener = L;
    }

    public final void setScrollEmptyView(final boolean doScroll) {
        mInnerListView.setScrollEmptyView(doScroll);
    }

    public void setShowIndicator(final boolean showIndicator) {
        mInnerListView.setShowIndicator(showIndicator);
    }

    /* Base from PullToRefreshBase */
    public final boolean demo() {
        return mInnerListView.demo();
    }

    public final PullToRefreshBase.Mode getCurrentMode() {
        return mInnerListView.getCurrentMode();
    }

    public final boolean getFilterTouchEvents() {
        return mInnerListView.getFilterTouchEvents();
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mInnerListView.getLoadingLayoutProxy();
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return mInnerListView.getLoadingLayoutProxy(includeStart, includeEnd);
    }

    public final PullToRefreshBase.Mode getMode() {
        return mInnerListView.getMode();
    }

    /**
     * Views added to this list directly become separate rows, outside the header that holds the
     * tab bar slot.
     */
    public final ListView getRefreshableView() {
        return mInnerListView.getRefreshableView();
    }

    public final boolean getShowViewWhileRefreshing() {
        return mInnerListView.getShowViewWhileRefreshing();
    }

    public final PullToRefreshBase.State getState() {
        return mInnerListView.getState();
    }

    public final boolean isPullToRefreshEnabled() {
        return mInnerListView.isPullToRefreshEnabled();
    }

    public final boolean isPullToRefreshOverScrollEnabled() {
        return mInnerListView.isPullToRefreshOverScrollEnabled();
    }

    public final boolean isRefreshing() {
        return mInnerListView.isRefreshing();
    }

    public final boolean isScrollingWhileRefreshingEnabled() {
        return mInnerListView.isScrollingWhileRefreshingEnabled();
    }

    public final void onRefreshComplete() {
        mInnerListView.onRefreshComplete();
    }

    public final void setScrollingWhileRefreshingEnabled(final boolean allowScrollingWhileRefreshing) {
        mInnerListView.setScrollingWhileRefreshingEnabled(allowScrollingWhileRefreshing);
    }

    public final void setFilterTouchEvents(final boolean filterEvents) {
        mInnerListView.setFilterTouchEvents(filterEvents);
    }

    @Override
    public void setLongClickable(final boolean longClickable) {
        mInnerListView.setLongClickable(longClickable);
    }

    public final void setMode(final PullToRefreshBase.Mode mode) {
        mInnerListView.setMode(mode);
    }

    public void setOnPullEventListener(final PullToRefreshBase.OnPullEventListener<ListView> listener) {
        mInnerListView.setOnPullEventListener(listener);
    }

    public final void setOnRefreshListener(final PullToRefreshBase.OnRefreshListener<ListView> listener) {
        mInnerListView.setOnRefreshListener(listener);
    }

    public final void setOnRefreshListener(final PullToRefreshBase.OnRefreshListener2<ListView> listener) {
        mInnerListView.setOnRefreshListener(listener);
    }

    public final void setPullToRefreshOverScrollEnabled(final boolean enabled) {
        mInnerListView.setPullToRefreshOverScrollEnabled(enabled);
    }

    public final void setRefreshing() {
        mInnerListView.setRefreshing();
    }

    public final void setRefreshing(final boolean doScroll) {
        mInnerListView.setRefreshing(doScroll);
    }

    public void setScrollAnimationInterpolator(final Interpolator interpolator) {
        mInnerListView.setScrollAnimationInterpolator(interpolator);
    }

    public final void setShowViewWhileRefreshing(final boolean showView) {
        mInnerListView.setShowViewWhileRefreshing(showView);
    }

    /**
     * The list already holds the tab bar header at this point, so the header shows at the top of
     * whatever the adapter supplies.
     */
    public void setAdapter(final ListAdapter adapter) {
        mInnerListView.setAdapter(adapter);
    }

    public void addHeaderView(final @NotNull View header) {
        mHeadersLay.addView(header);
    }

    public void removeHeaderView(final @NotNull View header) {
        mHeadersLay.removeView(header);
    }

    public void addSubheadView(final @NotNull View view) {
        mSubheadsLay.addView(view);
    }

    public void removeSubheadView(final @NotNull View view) {
        mSubheadsLay.removeView(view);
    }

    /**
     * Footers, unlike headers and subheads, go straight to the list as list footers.
     */
    public void addFooterView(final @NotNull View view) {
        mInnerListView.getRefreshableView().addFooterView(view);
    }

    public void removeFooterView(final @NotNull View view) {
        mInnerListView.getRefreshableView().removeFooterView(view);
    }

    /**
     * Can be called once; a second call throws. The bar starts in the in-list slot, and the next
     * scroll event pins it if the slot is already off screen.
     */
    public void setTabBar(final @NotNull View tabBar) {
        if( mTabBar != null ) {
            throw new IllegalStateException("Tab bar has already set");
        }
        mTabBar = tabBar;
        mTabBarListViewWrapper.addView(mTabBar);
    }
}
