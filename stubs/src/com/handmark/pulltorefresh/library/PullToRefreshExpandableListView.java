/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshExpandableListView (Chris Banes'
 * Android-PullToRefresh, not served on Maven Central): the pull-to-refresh layout around an
 * ExpandableListView. Written from this app's caller (TabBarExpandableListView).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The list takes this view's XML attributes (dividers, group indicators and the like). */
    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        final ExpandableListView listView = new ExpandableListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }
}
