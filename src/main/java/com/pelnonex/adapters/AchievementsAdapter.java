/*
 * Lays out a flat list of badges as rows of three in an ExpandableListView, using each group as
 * one row with no children. Each row is drawn by a BadgeLineController. The adapter keeps at most
 * one opened badge, by row and column. A click from a row view or through showBadge toggles that
 * badge, redraws all rows and scrolls the list to the opened row. setBadges does not notify the
 * list, so callers refresh it themselves.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelnonex.controllers.BadgeLineController;
import com.pelnonex.service.data.BadgeObject;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AchievementsAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "whp.AchievementsAdapter";
    /**
     * Row width; getGroupCount and getGroup both slice mBadges by it.
     */
    private static final int ITEMS_IN_ROW = 3;

    private Activity mActivity;
    private ExpandableListView mListView;
    private List<BadgeObject> mBadges = Collections.emptyList();

    /**
     * -1 in both fields means no badge is opened.
     */
    private int mOpenedRow = -1;
    private int mOpenedColumn = -1;

    private boolean mShowNextLevelInfo = true;
    /**
     * When set, opening a badge scrolls to the row above the opened one.
     */
    private boolean mIsFromToDoActivity = false;

    public AchievementsAdapter(Activity activity, ExpandableListView listView) {
        mActivity = activity;
        mListView = listView;
    }

    public void setFromToDoActivity(boolean fromToDoActivity) {
        mIsFromToDoActivity = fromToDoActivity;
    }

    public void setBadges(List<BadgeObject> badges) {
        mBadges = badges;
    }

    /**
     * Finds the row and column of the badge with the given id and treats them like a click, so a
     * badge that is already open gets closed. If no id matches, both positions stay -1 and are
     * passed on as they are.
     */
    public void showBadge(int badgeId) {
        BadgeObject badgeItem = null;
        int currentGroupPosition = -1;
        int currentChildPosition = -1;

        for(int j = 0; j < getGroupCount(); j++) {
            List<BadgeObject> line = getGroup(j);
            for(int i = 0; i < line.size(); i++) {
                BadgeObject badge = line.get(i);
                if(badge.id == badgeId) {
                    badgeItem = badge;
                    currentGroupPosition = j;
                    currentChildPosition = i;
                    break;
                }
            }
            if(badgeItem != null) {
                break;
            }
        }

        onItemClick(currentGroupPosition, currentChildPosition);
    }

    public void setShowNextLevelInfo(boolean showNextLevelInfo) {
        mShowNextLevelInfo = showNextLevelInfo;
    }

    public boolean isShowNextLevelInfo() {
        return mShowNextLevelInfo;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupCount() {
        // Rounds up: 7 badges give 7/3 = 2 full rows plus 1 because 7 > 6, so 3 rows; 6 badges
        // give exactly 2.
        return mBadges.size() / ITEMS_IN_ROW + ((mBadges.size() > (mBadges.size() / ITEMS_IN_ROW) * ITEMS_IN_ROW) ? 1 : 0);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Rows have no children; each group view draws the whole row.
        return 0;
    }

    @Nullable
    @Override
    public List<BadgeObject> getGroup(int groupPosition) {
        int start = groupPosition * ITEMS_IN_ROW;
        int end = start + ITEMS_IN_ROW;
        // The last row can be short: with 7 badges, row 2 starts at 6, and its end of 9 is clamped
        // to 7, giving one badge.
        if(end > mBadges.size()) {
            end = mBadges.size();
        }
        // subList returns a view backed by mBadges, not a copy.
        return mBadges.subList(start, end);
    }

    @Nullable
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Nullable
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            BadgeLineController lineController = new BadgeLineController(mActivity);
            lineController.setFooterEnable(true);
            convertView = lineController.getView();
        }
        // The cast expects the view from BadgeLineController.getView to carry its controller as
        // tag, for both new and recycled views.
        BadgeLineController lineController = (BadgeLineController) convertView.getTag();
        List<BadgeObject> badges = getGroup(groupPosition);
        lineController.setRewardBadges(badges);
        // Only the row holding the opened badge shows it open; every other row is closed,
        // including recycled views that were open before.
        if(groupPosition == mOpenedRow) {
            lineController.openItem(mOpenedColumn);
        }
        else {
            lineController.closeItems();
        }
        // A new listener is set on every bind because a recycled view may now stand for a
        // different groupPosition.
        lineController.setOnItemClickListener(new BadgeLineController.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AchievementsAdapter.this.onItemClick(groupPosition, position);
            }
        });
        lineController.updateContent();

        return convertView;
    }

    private void onItemClick(int groupPosition, int position) {
        boolean open = true;
        //open or close item
        if(mOpenedRow == groupPosition && mOpenedColumn == position) {
            open = false;
            mOpenedRow = -1;
            mOpenedColumn = -1;
        }
        else {
            mOpenedRow = groupPosition;
            mOpenedColumn = position;
        }
        // Redraws every row so the old opened row closes and the new one opens.
        notifyDataSetChanged();
        if(open) {
            if(mIsFromToDoActivity) {
                // From the to-do screen the list selects one row above the opened one: opened row
                // 4 selects row 3.
                mListView.setSelectedGroup(mOpenedRow - 1);
            }
            else {
                mListView.setSelectedGroup(mOpenedRow);
            }
        }
    }

    @Nullable
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
