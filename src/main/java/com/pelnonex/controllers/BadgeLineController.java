/*
 * Lays out a row of three badge slots, each run by its own BadgeController, above an info footer.
 * setRewardBadges gives each slot a badge or null, and updateContent redraws every slot and then
 * the footer. When the footer is enabled, tapping a column toggles it between open and closed and
 * then notifies the listener. The footer shows a triangle under the open column and the name and
 * description of that badge, or of its next level. mOpenedColumn holds the open column, with -1
 * meaning none.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.service.data.BadgeObject;

import java.util.List;

public class BadgeLineController extends BaseController {

    private static final String TAG = "whp.BadgeLineController";
    public static final int ITEMS_IN_ROW = 3;
    /**
     * Both arrays are indexed by column from 0 to ITEMS_IN_ROW - 1, so each needs at least
     * ITEMS_IN_ROW entries.
     */
    private static final int[] ITEM_IDS = {R.id.item1, R.id.item2, R.id.item3};
    private static final int[] TRIANGLE_IDS = {R.id.triangle1, R.id.triangle2, R.id.triangle3};
    private static final boolean TYPE_LOCKED_INFO = true;
    private static final boolean TYPE_UNLOCK_INFO = false;

    private ViewGroup[] items;
    private ViewGroup footer;
    private TextView tvInfoTitle;
    private TextView tvInfoDescription;

    private List<BadgeObject> mBadges;
    private OnItemClickListener mOnItemClickListener;
    private boolean mIsFooterEnable = false;
    private int mOpenedColumn = -1;
    private boolean mShowNextLevelInfo = true;

    public BadgeLineController(Activity activity, int layoutId) {
        super(activity, layoutId);
    }

    public BadgeLineController(Activity activity) {
        this(activity, R.layout.badge_line);
    }

    @Override
    protected View createView() {
        return getInflater().inflate(getLayoutId(), null);
    }

    @Override
    protected void initView(View v) {
        v.setTag(this);
        items = new ViewGroup[ITEMS_IN_ROW];
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            items[i] = (ViewGroup) v.findViewById(ITEM_IDS[i]);
        }
        footer = (ViewGroup) v.findViewById(R.id.footer);
        // The footer stays hidden until a column is open and updateContent runs.
        footer.setVisibility(View.GONE);

        tvInfoTitle = (TextView) footer.findViewById(R.id.tvTitle);
        tvInfoDescription = (TextView) footer.findViewById(R.id.tvDescription);

        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            ViewGroup item = items[i];
            createAndAddStoryItemViewTo(item, i);
        }
    }

    private void createAndAddStoryItemViewTo(ViewGroup parent, final int column) {
        BadgeController badgeController = new BadgeController(getActivity());
        View v = badgeController.getView();
        parent.addView(v);
        // The container's tag holds the slot's controller; setRewardBadges, updateContent,
        // openItem and closeItems read it back with getTag.
        parent.setTag(badgeController);
        // column is captured per slot, so each click reports the column it came from.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, column);
            }
        });
    }

    public void setRewardBadges(List<BadgeObject> badges) {
        mBadges = badges;

        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            ViewGroup v = items[i];
            BadgeObject badge;
            // Slots past the list's end get null, which hides them: two badges leave slot 2 empty;
            // badges after the third are never shown.
            if (i < mBadges.size()) {
                badge = mBadges.get(i);
            } else {
                badge = null;
            }

            BadgeController badgeController = (BadgeController) v.getTag();
            badgeController.setRewardObject(badge);
        }
    }

    public void updateContent() {
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            ViewGroup v = items[i];
            BadgeController badgeController = (BadgeController) v.getTag();
            badgeController.updateContent();
        }

        // The footer is redrawn after the slots and reads mBadges, so setRewardBadges must have
        // been called first.
        updateFooter();
    }

    private void updateFooter() {
        // The footer may hold at most one direct child.
        if (footer.getChildCount() > 1) {
            throw new IllegalStateException("More than one child can't be placed in footer");
        }
        if (mOpenedColumn > mBadges.size()) {
            throw new IndexOutOfBoundsException("Opened column index: " + mOpenedColumn + " exceeded badges size: " + mBadges.size());
        }
        // With no open column the footer is hidden and nothing is read from mBadges.
        if (mOpenedColumn < 0) {
            footer.setVisibility(View.GONE);
            return;
        }

        footer.setVisibility(View.VISIBLE);
        setTriangle(footer, mOpenedColumn);
        BadgeObject badge = mBadges.get(mOpenedColumn);
        // For an unlocked badge that has a next level, the footer describes that next level unless
        // mShowNextLevelInfo is off.
        if (mShowNextLevelInfo && !badge.locked && badge.nextLevel != null) {
            badge = badge.nextLevel;
        }
        tvInfoTitle.setText(badge.name);
        tvInfoDescription.setText(badge.description);
    }

    private void setTriangle(View v, int column) {
        if (column > ITEMS_IN_ROW - 1 || column < 0) {
            throw new IndexOutOfBoundsException("column = " + column + ", items in row = " + ITEMS_IN_ROW);
        }
        // Exactly one triangle, the one under the open column, is left visible.
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            int id = TRIANGLE_IDS[i];
            View triangle = v.findViewById(id);
            if (i == column) {
                triangle.setVisibility(View.VISIBLE);
            } else {
                triangle.setVisibility(View.GONE);
            }
        }
    }

    private void onItemClick(View v, int column) {
        // With the footer disabled, clicks change nothing and the listener is not called; when
        // enabled, the open state changes, but the footer is redrawn only by the next
        // updateContent.
        if (mIsFooterEnable) {
            if (mOpenedColumn == column) {
                closeItems();
            } else {
                openItem(column);
            }


            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, column);
            }
        }
    }

    public void setFooterEnable(boolean enable) {
        mIsFooterEnable = enable;
    }

    public void openItem(int column) {
        // The column must be 0, 1 or 2; any other value throws before any slot changes.
        if (column < 0 || column >= ITEMS_IN_ROW) {
            throw new IndexOutOfBoundsException("column: " + column + " exceeded bounds [0, " + ITEMS_IN_ROW + ")");
        }
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            ViewGroup v = items[i];
            BadgeController badgeController = (BadgeController) v.getTag();
            // Exactly one slot is marked opened and the others are cleared.
            badgeController.setOpened(column == i);
        }
        mOpenedColumn = column;
    }

    public void closeItems() {
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            ViewGroup v = items[i];
            BadgeController badgeController = (BadgeController) v.getTag();
            badgeController.setOpened(false);
        }
        // -1 marks that no column is open, so the next updateFooter hides the footer.
        mOpenedColumn = -1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public boolean isShowNextLevelInfo() {
        return mShowNextLevelInfo;
    }

    public void setShowNextLevelInfo(boolean showNextLevelInfo) {
        mShowNextLevelInfo = showNextLevelInfo;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int column);
    }
}
