/*
 * Binds story categories to an ExpandableListView: each group is a category and each child row
 * shows up to three story tiles taken from that category's story list. At most one story across
 * the whole list is "opened", tracked as a group index plus a flat story index within that group.
 * Tapping a tile either hands the story to an external listener or toggles the opened story, then
 * rebinds the rows and scrolls. The row holding the opened story gets one info view in its footer,
 * either unlocked (description, reward points, a strip of the user's photos awaiting approval) or
 * locked (pointing to the root story). Footer views carry a Boolean type tag and move between rows
 * through a shared pool, and one ApprovePhotoAdapter instance serves whichever unlocked footer is
 * currently bound.
 */
package com.pelnonex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.TapeView;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.MenuBaseActivity;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ThemesAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "whp.ThemesAdapter";
    /**
     * Sentinel for "nothing opened" in the group, row, column and flat position fields; valid
     * positions start at 0, so -1 can never match a real one.
     */
    private static final int INVALID_STORY_POSITION = -1;
    private static final int INVALID_STORY_ID = -1;

    /**
     * The row loops index ITEM_IDS and TRIANGLE_IDS by this value, so both arrays must keep
     * exactly ITEMS_IN_ROW entries.
     */
    private static final int ITEMS_IN_ROW = 3;
    private static final int[] ITEM_IDS = new int[]{R.id.item1, R.id.item2, R.id.item3};
    private static final int[] TRIANGLE_IDS = new int[]{R.id.triangle1, R.id.triangle2, R.id.triangle3};

    /**
     * These values become footer view tags and are compared with StoryObject.locked, so true must
     * mean the locked layout and false the unlocked one.
     */
    private static final boolean TYPE_LOCKED_INFO = true;
    private static final boolean TYPE_UNLOCK_INFO = false;

    /**
     * Shared instance handed to the photo adapter when storage has no list for a story, so a null
     * list never reaches it.
     */
    private static final ArrayList<PhotoObject> EMPTY_PHOTO_OBJECT_LIST = new ArrayList<>();

    private MenuBaseActivity mActivity;
    private ExpandableListView mListView;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private Resources res;
    private ApprovePhotoAdapter mApprovePhotoAdapter;
    private List<StoryCategoryObject> mCategories = Collections.emptyList();

    /**
     * Read only by onApprovePhotoChanged to look up photos; isOpened compares the group and flat
     * position instead.
     */
    private int mOpenedStoryId = INVALID_STORY_ID;
    /**
     * Flat index of the opened story within its group's stories list, i.e. row * ITEMS_IN_ROW +
     * column.
     */
    private int mOpenedStoryPosition = INVALID_STORY_POSITION;
    private int mOpenedStoryGroup = INVALID_STORY_POSITION;

    // Info footers removed from rows, kept for reuse
    private Set<View> mDetachedFooters = new HashSet<>();
    /**
     * When set, a tile tap is only forwarded here and the opened-story state is left unchanged.
     */
    private OnStoryClickListener mOnStoryClickListener;
    private boolean isShowCategoryInfo = true;
    /**
     * Copied into the photo adapter every time an unlocked info view is bound, so a change shows
     * on the next rebind.
     */
    private boolean mIsApprovePhotoClickable = true;
    /**
     * One listener instance reused for every tile on every bind, so updateChildView creates no new
     * listener objects.
     */
    private View.OnClickListener mOnStoryClickListenerInner;

    public ThemesAdapter(MenuBaseActivity activity, ExpandableListView listView) {
        mActivity = activity;
        mListView = listView;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(activity);
        res = activity.getResources();
        mOnStoryClickListenerInner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoryClick(v);
            }
        };
    }

    public void setOnStoryClickListener(OnStoryClickListener listener) {
        mOnStoryClickListener = listener;
    }

    public void setShowCategoryInfo(boolean showCategoryInfo) {
        isShowCategoryInfo = showCategoryInfo;
    }

    public boolean isShowCategoryInfo() {
        return isShowCategoryInfo;
    }

    /**
     * Delegates with showLocked true, so locked next levels are appended to every category.
     */
    public void setCategories(ArrayList<StoryCategoryObject> input) {
        setCategories(input, true);
    }

    public boolean isApprovePhotoClickable() {
        return mIsApprovePhotoClickable;
    }

    public void setApprovePhotoClickable(boolean isApprovePhotoClickable) {
        mIsApprovePhotoClickable = isApprovePhotoClickable;
    }

    /**
     * The stories lists of the passed categories are changed in place, and mCategories then holds
     * the caller's list itself. The capacities given to the two collections below are only initial
     * sizes.
     */
    public void setCategories(ArrayList<StoryCategoryObject> input, boolean showLocked) {
        if (showLocked) {
            // Append each story's not yet unlocked next level as a locked entry
            for (StoryCategoryObject categoryObject : input) {
                // Locked entries are gathered first and appended after the scan, because adding to
                // stories during the for-each loop would throw ConcurrentModificationException.
                ArrayList<StoryObject> lockedStories = new ArrayList<>(categoryObject.unlockedCount);
                HashSet<Integer> unlockedIds = new HashSet<>(categoryObject.unlockedCount);
                for (StoryObject story : categoryObject.stories) {
                    unlockedIds.add(story.id);
                }
                // Example: stories with ids 1 (nextLevel 4) and 4 (nextLevel 7): 4 is already
                // present, so only the story with id 7 is appended. lockedStories is not checked
                // for itself, so two stories naming the same absent next level both append it.
                for (StoryObject story : categoryObject.stories) {
                    if (story.nextLevel != null) {
                        if (!unlockedIds.contains(story.nextLevel.id)) {
                            lockedStories.add(story.nextLevel);
                        }
                    }
                }
                for (StoryObject locked : lockedStories) {
                    categoryObject.stories.add(locked);
                }
            }
        }

        mCategories = input;
    }

    /**
     * Linear search over every row of every group; the first tile with the id wins. If no tile
     * matches, nothing is opened and the list is not touched.
     */
    public void showStoryId(int storyId) {
        int groupPosition = INVALID_STORY_POSITION;
        int childPosition = INVALID_STORY_POSITION;
        int column = INVALID_STORY_POSITION;

        for (int i = 0, groupCount = getGroupCount(); i < groupCount; i++) {
            int childrenCount = getChildrenCount(i);
            for (int j = 0; j < childrenCount; j++) {
                List<StoryObject> stories = getChild(i, j);
                if (stories == null) continue;

                for (int k = 0; k < stories.size(); k++) {
                    StoryObject story = stories.get(k);
                    // Example: id found at flat index 4 of group 1 gives row 1, column 1; the
                    // break leaves only the column loop, so the two checks below stop the outer
                    // loops.
                    if (story.id == storyId) {
                        column = k;
                        groupPosition = i;
                        childPosition = j;
                        break;
                    }
                }

                if (childPosition != INVALID_STORY_POSITION) break;
            }
            if (groupPosition != INVALID_STORY_POSITION) break;
        }

        if (groupPosition != INVALID_STORY_POSITION) {
            openInfo(groupPosition, childPosition, column);
            notifyDataSetChanged();
            // Passing true makes the list expand the group if it is collapsed, so the opened row
            // becomes visible.
            mListView.setSelectedChild(groupPosition, childPosition, true);
        }
    }

    /**
     * Reloads the shared photo strip from storage for the opened story. Does nothing until an
     * unlocked info view has created the adapter or while no story is opened.
     */
    public void onApprovePhotoChanged() {
        if (mApprovePhotoAdapter != null && mOpenedStoryId != INVALID_STORY_ID) {
            ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotosByStories().get(mOpenedStoryId);
            if (approvePhotos == null) {
                approvePhotos = EMPTY_PHOTO_OBJECT_LIST;
            }
            mApprovePhotoAdapter.setPhotos(approvePhotos);
            mApprovePhotoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The photo adapter is refreshed too, so the strip inside the opened footer redraws with
        // the rows.
        super.notifyDataSetChanged();
        if (mApprovePhotoAdapter != null) mApprovePhotoAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        if (mApprovePhotoAdapter != null) mApprovePhotoAdapter.notifyDataSetInvalidated();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are never selectable as a whole; taps are handled by the listeners on each tile
        // container.
        return false;
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns the number of rows, i.e. the ceiling of size / 3. The division is integer
        // division, so Math.floor changes nothing and the comparison adds one row for any
        // remainder. Examples: 7 stories give 2 + 1 = 3 rows, 6 give 2, 0 give 0.
        ArrayList<StoryObject> stories = mCategories.get(groupPosition).stories;
        return (int) (Math.floor(stories.size() / ITEMS_IN_ROW) +
                ((stories.size() > Math.floor(stories.size() / ITEMS_IN_ROW) * ITEMS_IN_ROW) ? 1 : 0));
    }

    @Nullable
    @Override
    public StoryCategoryObject getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Nullable
    @Override
    public List<StoryObject> getChild(int groupPosition, int childPosition) {
        // Returns a subList view over the category's stories, not a copy. Example: with 7 stories,
        // row 2 gives start 6 and end 9 clamped to 7, a single story. childPosition must be below
        // getChildrenCount, or subList throws because start passes the list size.
        int start = childPosition * ITEMS_IN_ROW;
        ArrayList<StoryObject> stories = mCategories.get(groupPosition).stories;

        int end = (childPosition * ITEMS_IN_ROW + ITEMS_IN_ROW);

        if (end > stories.size()) end = stories.size();
        return mCategories.get(groupPosition).stories.subList(start, end);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the row index, so ids repeat across groups; hasStableIds reports false accordingly.
        return childPosition;
    }

    /**
     * Example: row 2, column 1 gives 2 * 3 + 1 = 7.
     */
    private int getStoryPosition(int childPosition, int column) {
        return childPosition * ITEMS_IN_ROW + column;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    @Nullable
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createGroupView(parent);
        }

        // Recycled views always come from createGroupView, so their tag is a GroupViewHolder.
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();

        StoryCategoryObject category = getGroup(groupPosition);
        updateGroupView(holder, category, isExpanded);
        return convertView;
    }

    private View createGroupView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.story_category_item, parent, false);

        GroupViewHolder holder = new GroupViewHolder();
        v.setTag(holder);

        holder.tvName = (TextView) v.findViewById(R.id.tvName);
        holder.icNewStory = v.findViewById(R.id.icNewStory);
        holder.ivExpand = (CacheableImageView) v.findViewById(R.id.ivExpand);
        holder.vGroupDivider = v.findViewById(R.id.vGroupDivider);

        return v;
    }

    private void updateGroupView(GroupViewHolder holder, StoryCategoryObject category, boolean isExpanded) {
        String categoryInfo;

        // The format string receives the unlocked and total counts; when info is hidden the title
        // still ends with the separating space.
        if (isShowCategoryInfo) {
            int unlockedCount = category.unlockedCount;
            int allCount = category.allCount;
            categoryInfo = mActivity.getString(R.string.tasks_stories_opened, unlockedCount, allCount);
        } else {
            categoryInfo = "";
        }

        String title = category.name + " " + categoryInfo;
        holder.tvName.setText(title);

        // Expanded groups get blue text and the close icon and hide the divider; collapsed groups
        // get black text and the open icon.
        if (isExpanded) {
            holder.tvName.setTextColor(res.getColor(R.color.awesome_blue));
            mImageLoader.loadImage(res, R.drawable.ic_group_close, holder.ivExpand);
            holder.vGroupDivider.setVisibility(View.GONE);
        } else {
            holder.tvName.setTextColor(res.getColor(R.color.black_text));
            mImageLoader.loadImage(res, R.drawable.ic_group_open, holder.ivExpand);
            holder.vGroupDivider.setBackgroundColor(Color.TRANSPARENT);
        }

        if (hasNewStories(category)) {
            holder.icNewStory.setVisibility(View.VISIBLE);
        } else {
            holder.icNewStory.setVisibility(View.GONE);
        }
    }

    /**
     * True if any story in the category, appended locked entries included, is marked new; the loop
     * always visits every story.
     */
    private boolean hasNewStories(StoryCategoryObject category) {
        boolean hasNewStories = false;
        for (StoryObject story : category.stories) {
            hasNewStories |= story.isNew;
        }
        return hasNewStories;
    }

    @Nullable
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createChildView(parent);
        }
        updateChildView(convertView, groupPosition, childPosition);
        return convertView;
    }

    /**
     * Inflates one row, finds its three tile containers in column order, and fills each with its
     * own inflated story tile.
     */
    private View createChildView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.story_line, parent, false);

        ChildViewHolder holder = new ChildViewHolder();
        v.setTag(holder);
        holder.items = new ViewGroup[ITEMS_IN_ROW];
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            holder.items[i] = (ViewGroup) v.findViewById(ITEM_IDS[i]);
        }
        holder.footer = (ViewGroup) v.findViewById(R.id.footer);

        for (ViewGroup item : holder.items) {
            createAndAddStoryItemViewTo(item);
        }
        return v;
    }

    private void createAndAddStoryItemViewTo(ViewGroup parent) {
        // Inflated without a parent and then added to the container by hand at the end of this
        // method.
        View v = mInflater.inflate(R.layout.story_item, null);

        StoryItemViewHolder holder = new StoryItemViewHolder();
        v.setTag(holder);
        // The holder is also set on the container because the click listener is attached to the
        // container and onStoryClick reads the tag from the view it receives.
        parent.setTag(holder);

        holder.lStoryIcon = v.findViewById(R.id.lStoryIcon);
        holder.ivStoryBg = (CacheableImageView) v.findViewById(R.id.ivStoryBg);
        holder.ivStoryIcon = (CacheableImageView) v.findViewById(R.id.ivStoryIcon);
        holder.lCount = v.findViewById(R.id.lCount);
        holder.tvCount = (TextView) v.findViewById(R.id.tvCount);
        holder.lStoryClose = v.findViewById(R.id.lStoryClose);

        CacheableImageView ivStoryClose = (CacheableImageView) v.findViewById(R.id.ivStoryClose);
        // The close icon does not depend on the story, so it is loaded once per tile at creation.
        mImageLoader.loadImage(res, R.drawable.ic_story_close, ivStoryClose);

        holder.tvStoryName = (TextView) v.findViewById(R.id.tvStoryName);

        // Replaced by mOnStoryClickListenerInner whenever updateChildView binds a story to this
        // tile.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoryClick(v);
            }
        });
        parent.addView(v);
    }

    /**
     * Binds the row's tiles and then its footer. Row and column are saved in each tile holder
     * because recycled views move between positions and the click handler reads them there.
     */
    private void updateChildView(View v, int groupPosition, int childPosition) {
        List<StoryObject> stories = getChild(groupPosition, childPosition);
        ChildViewHolder holder = (ChildViewHolder) v.getTag();

        for (int i = 0; i < holder.items.length; i++) {
            ViewGroup item = holder.items[i];

            if (stories.size() > i) {
                item.setVisibility(View.VISIBLE);
                StoryItemViewHolder itemHolder = (StoryItemViewHolder) item.getTag();
                itemHolder.groupPosition = groupPosition;
                itemHolder.childPosition = childPosition;
                itemHolder.column = i;

                StoryObject storyObject = stories.get(i);
                // Same flat index as getStoryPosition(childPosition, i).
                boolean isOpened = isOpened(groupPosition, childPosition * ITEMS_IN_ROW + i);
                updateStoryItemView(itemHolder, storyObject, isOpened);

                item.setOnClickListener(mOnStoryClickListenerInner);
            } else {
                // INVISIBLE keeps the empty slot's space so the remaining tiles stay in their
                // columns; onStoryClick also ignores INVISIBLE views, and the listener is removed.
                item.setVisibility(View.INVISIBLE);
                item.setOnClickListener(null);
            }
        }
        updateFooterView(holder, stories, groupPosition, childPosition);
    }

    /**
     * An opened tile shows only the close overlay; otherwise it shows the icon, and for unlocked
     * stories a background photo and a badge counting photos awaiting approval.
     */
    private void updateStoryItemView(StoryItemViewHolder holder, StoryObject story, boolean isOpened) {
        if (isOpened) {
            holder.lStoryIcon.setVisibility(View.GONE);
            holder.lStoryClose.setVisibility(View.VISIBLE);
            holder.lCount.setVisibility(View.GONE);
        } else {
            holder.lStoryIcon.setVisibility(View.VISIBLE);
            holder.lStoryClose.setVisibility(View.INVISIBLE);
            if (story.locked) {
                mImageLoader.loadImage(res, R.drawable.ic_story_closed, holder.ivStoryIcon);
                holder.ivStoryBg.setImageDrawable(null);
                holder.ivStoryBg.setImageResource(R.drawable.bg_story);
                holder.lCount.setVisibility(View.GONE);
            } else {
                // Images are cleared first so a recycled tile does not keep the previous story's
                // pictures while the new ones load.
                holder.ivStoryIcon.setImageDrawable(null);
                holder.ivStoryBg.setImageDrawable(null);
                holder.ivStoryBg.setImageResource(R.drawable.bg_story);
                // Set when the last photo is used as background; getIconUrl receives it to choose
                // the icon variant.
                boolean filledIcon = false;
                if (story.lastPhoto != null) {
                    mImageLoader.loadImage(story.lastPhoto.getPhotoUrlForStoryBg(), holder.ivStoryBg, Storage.instance.roundedImageOptions);
                    filledIcon = true;
                }
                mImageLoader.loadImage(story.getIconUrl(filledIcon), holder.ivStoryIcon);

                SparseArray<ArrayList<PhotoObject>> myApprovePhotosByStories = Storage.instance.getMyApprovePhotosByStories();
                ArrayList<PhotoObject> approvePhotos = myApprovePhotosByStories.get(story.id);
                // The badge is hidden for a missing or empty list and otherwise shows the list
                // size.
                if (approvePhotos == null || approvePhotos.isEmpty()) {
                    holder.lCount.setVisibility(View.GONE);
                } else {
                    holder.lCount.setVisibility(View.VISIBLE);
                    holder.tvCount.setText(String.valueOf(approvePhotos.size()));
                }
            }
        }

        // Name and "new" marker are set whether or not the tile is opened.
        if (story.locked) {
            holder.tvStoryName.setText(R.string.tasks_story_locked);
        } else {
            holder.tvStoryName.setText(story.name);
        }

        if (story.isNew) {
            holder.tvStoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.story_new, 0, 0, 0);
        } else {
            holder.tvStoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The footer holds zero or one info view. Because only one story is opened across the list, at
     * most one column in this row matches. With no opened column the current info view goes into
     * the pool; otherwise the current view is kept if its type matches, or swapped for a pooled or
     * newly inflated one.
     */
    private void updateFooterView(ChildViewHolder holder, List<StoryObject> stories, int groupPosition, int childPosition) {
        if (holder.footer.getChildCount() > 1)
            throw new IllegalStateException("More than one child can't be in footer");

        int openedColumn = -1;
        int firstStoryPosition = getStoryPosition(childPosition, 0);

        for (int i = 0; i < ITEMS_IN_ROW && i < stories.size(); i++) {
            if (isOpened(groupPosition, firstStoryPosition + i)) {
                openedColumn = i;
                break;
            }
        }

        // The footer view goes into the pool rather than being dropped, so another row can reuse
        // it.
        if (openedColumn == -1) {
            if (holder.footer.getChildCount() > 0) {
                View infoView = holder.footer.getChildAt(0);
                mDetachedFooters.add(infoView);
                holder.footer.removeAllViews();
            }
        } else {
            StoryObject openedStory = stories.get(openedColumn);

            // Footer views are tagged with their type (locked or unlocked info)
            View infoView = null;
            if (holder.footer.getChildCount() > 0) {
                infoView = holder.footer.getChildAt(0);
                // The tag is a Boolean and is compared with the autoboxed locked flag. Example:
                // the footer holds an unlocked view (false) and a locked story opens in this row
                // (true): the view is pooled and a locked one is sought.
                if (!infoView.getTag().equals(openedStory.locked)) {
                    infoView = null;
                    mDetachedFooters.add(holder.footer.getChildAt(0));
                    holder.footer.removeAllViews();
                }
            }

            if (holder.footer.getChildCount() == 0) {
                // Removing inside the for-each is followed at once by break, so the iteration
                // never continues over the changed set.
                for (View detachedView : mDetachedFooters) {
                    if (detachedView.getTag().equals(openedStory.locked)) {
                        infoView = detachedView;
                        mDetachedFooters.remove(infoView);
                        break;
                    }
                }
                if (infoView == null) {
                    if (openedStory.locked)
                        infoView = createLockedInfo(holder);
                    else infoView = createUnlockedInfo(holder);
                }
                // Only a view taken from the pool or newly inflated is added; a kept view is
                // already attached.
                holder.footer.addView(infoView);
            }

            if (openedStory.locked)
                updateLockedInfo(infoView, openedStory, groupPosition, openedColumn);
            else
                updateUnlockedInfo(infoView, openedStory, openedColumn);
        }

        if (holder.footer.getChildCount() > 1)
            throw new IllegalStateException("More than one child can't be in footer");
    }

    /**
     * v is a tile container whose tag holds its row and column.
     */
    private void onStoryClick(View v) {
        if (v.getVisibility() != View.INVISIBLE) {
            StoryItemViewHolder holder = (StoryItemViewHolder) v.getTag();
            int groupPosition = holder.groupPosition;
            int childPosition = holder.childPosition;
            int column = holder.column;
            int storyPosition = getStoryPosition(childPosition, column);

            // An external listener only receives the story; the opened state and scroll position
            // stay unchanged.
            if (mOnStoryClickListener != null) {
                List<StoryObject> row = getChild(groupPosition, childPosition);
                mOnStoryClickListener.onStoryClick(row.get(column));
            } else {
                boolean isOpened = isOpened(groupPosition, storyPosition);
                if (isOpened) {
                    closeInfo();
                } else {
                    openInfo(groupPosition, childPosition, column);
                }
                notifyDataSetChanged();

                // After opening, the row above the opened one is selected so the opened row and
                // its footer appear beneath it: the previous row in the same group, else the last
                // row of the previous group, else the first row of group 0.
                if (!isOpened) {
                    // Scroll so that the row above the opened one is at the top
                    int groupSelectedPosition, childSelectedPosition;

                    childSelectedPosition = groupSelectedPosition = INVALID_STORY_POSITION;

                    if (childPosition - 1 >= 0) {
                        childSelectedPosition = childPosition - 1;
                        groupSelectedPosition = groupPosition;
                    } else if (groupPosition - 1 >= 0) {
                        groupSelectedPosition = groupPosition - 1;
                    }

                    if (groupSelectedPosition == INVALID_STORY_POSITION) {
                        groupSelectedPosition = 0;
                        childSelectedPosition = 0;
                    } else if (childSelectedPosition == INVALID_STORY_POSITION) {
                        childSelectedPosition = getChildrenCount(groupSelectedPosition) - 1;
                    }

                    // For the first row of a group, or when the target group is collapsed, the
                    // group header is selected instead. Example: opening row 0 of group 2 selects
                    // group 2; opening row 3 of group 1 selects child (1, 2).
                    if (childPosition == 0 || !mListView.isGroupExpanded(groupSelectedPosition)) {
                        mListView.setSelectedGroup(groupPosition);
                    } else
                        mListView.setSelectedChild(groupSelectedPosition, childSelectedPosition, false);
                }

            }
        }
    }

    /**
     * Resets the previous state first, so at most one story stays opened. It does not refresh the
     * list; callers call notifyDataSetChanged themselves.
     */
    private void openInfo(int groupPosition, int childPosition, int column) {
        closeInfo();
        List<StoryObject> stories = getChild(groupPosition, childPosition);
        StoryObject story = stories.get(column);
        mOpenedStoryId = story.id;
        mOpenedStoryPosition = getStoryPosition(childPosition, column);
        mOpenedStoryGroup = groupPosition;
    }

    private View createUnlockedInfo(ChildViewHolder holder) {
        // The footer is passed only for layout params; updateFooterView attaches the view itself.
        // The tag marks it as the unlocked type.
        View v = mInflater.inflate(R.layout.story_info, holder.footer, false);
        v.setTag(TYPE_UNLOCK_INFO);
        return v;
    }

    /**
     * The triangle points at the opened column. The prize text is the points of the "approved"
     * reward, or empty when storage has no reward map.
     */
    private void updateUnlockedInfo(View v, StoryObject storyObject, int column) {
        setTriangle(v, column);

        TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
        if (TextUtils.isEmpty(storyObject.description)) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(storyObject.description);
        }

        TextView tvPrizeCount = (TextView) v.findViewById(R.id.tvPrizesCount);
        HashMap<String, RewardObject> rewards = Storage.instance.getSimpleRewards();
        if (rewards != null) {
            RewardObject approvedReward = rewards.get("approved");
            int prizeCount = approvedReward.getPoints();

            tvPrizeCount.setText(String.valueOf(prizeCount));
        } else
            tvPrizeCount.setText("");

        CacheableImageView ivUnlock = (CacheableImageView) v.findViewById(R.id.ivUnlock);
        mImageLoader.loadImage(res, R.drawable.ic_story_prizes_unlock, ivUnlock);

        CacheableImageView ivStory = (CacheableImageView) v.findViewById(R.id.ivStory);
        mImageLoader.loadImage(storyObject.getPhotoUrl(), ivStory, Storage.instance.storySetCoverImageLoadingOptions);

        TapeView lPhotos = (TapeView) v.findViewById(R.id.lPhotos);
        // Created once, on the first unlocked bind, and then reused; story id, clickability and
        // photos are reset on every bind and it is set on the strip again.
        if (mApprovePhotoAdapter == null) {
            mApprovePhotoAdapter = new ApprovePhotoAdapter(mActivity);
            mApprovePhotoAdapter.setShowStoryIcons(false);
            mApprovePhotoAdapter.setOnAddPhotoClickListener(mActivity);
            mApprovePhotoAdapter.setAddPhotoAbility(true);
        }
        mApprovePhotoAdapter.setApprovePhotoClickable(mIsApprovePhotoClickable);
        mApprovePhotoAdapter.setStoryId(storyObject.id);
        ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotosByStories().get(storyObject.id);
        if (approvePhotos == null) approvePhotos = EMPTY_PHOTO_OBJECT_LIST;
        mApprovePhotoAdapter.setPhotos(approvePhotos);
        lPhotos.setAdapter(mApprovePhotoAdapter);
    }

    private View createLockedInfo(ChildViewHolder holder) {
        // Tagged as the locked type so updateFooterView can match it against pooled views.
        View v = mInflater.inflate(R.layout.story_closed_info, holder.footer, false);
        v.setTag(TYPE_LOCKED_INFO);
        return v;
    }

    /**
     * The description names the root story found by findParent. Tapping the lock icon opens that
     * root story's info instead.
     */
    private void updateLockedInfo(View v, final StoryObject storyObject, int groupPosition, final int column) {
        setTriangle(v, column);

        final StoryObject parent = findParent(groupPosition, storyObject);

        TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
        tvDescription.setText(res.getString(R.string.tasks_story_closed_info, parent.name));

        final int groupPos = groupPosition;

        CacheableImageView ivLocked = (CacheableImageView) v.findViewById(R.id.ivLocked);
        // Pooled views keep their drawable, so the icon is loaded only while the view has none.
        if (ivLocked.getDrawable() == null)
            mImageLoader.loadImage(res, R.drawable.ic_story_closed_white, ivLocked);

        // Replaced on each bind, so the click always refers to the story currently shown.
        ivLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockedInfoClick(storyObject, groupPos);
            }
        });

        CacheableImageView ivStory = (CacheableImageView) v.findViewById(R.id.ivStory);
        mImageLoader.loadImage(storyObject.getPhotoUrl(), ivStory, Storage.instance.storySetCoverImageLoadingOptions);
    }

    /**
     * A story whose rootLevelId equals its own id is its own root. Otherwise the group's stories
     * are searched by id, and null comes back if none matches.
     */
    private StoryObject findParent(int groupPosition, StoryObject child) {
        if (child.rootLevelId != child.id) {
            StoryCategoryObject storyCategoryObject = getGroup(groupPosition);
            StoryObject parent = null;
            for (StoryObject s : storyCategoryObject.stories) {
                if (s.id == child.rootLevelId) {
                    parent = s;
                    break;
                }
            }
            return parent;
        } else
            return child;
    }

    /**
     * Finds the root story's row and column and opens it. Both breaks skip the loop increments, so
     * i and column still hold the row and column of the match.
     */
    private void onLockedInfoClick(StoryObject storyObject, int groupPosition) {
        int rootId = storyObject.rootLevelId;
        int column = INVALID_STORY_POSITION;
        StoryObject rootStory = null;
        int childrenCount = getChildrenCount(groupPosition);

        int i;
        for (i = 0; rootStory == null && i < childrenCount; i++) {
            List<StoryObject> stories = getChild(groupPosition, i);
            for (column = 0; rootStory == null && column < stories.size(); column++) {
                if (stories.get(column).id == rootId) {
                    rootStory = stories.get(column);
                    break;
                }
            }
            if (rootStory != null) break;
        }

        // A locked story whose root is not in the same group throws here instead of opening a
        // wrong tile.
        if (rootStory == null) {
            throw new IllegalStateException("Don't find root story (id=" + rootId + ") in story (id=" + storyObject.id +
                    ")");
        } else {
            openInfo(groupPosition, i, column);
            notifyDataSetChanged();

            // False keeps the group's expanded state unchanged; the group is already expanded
            // because the locked footer was on screen.
            mListView.setSelectedChild(groupPosition, i, false);
        }
    }

    /**
     * Shows only the pointer above the opened column; columns outside 0 to 2 throw
     * IndexOutOfBoundsException.
     */
    private void setTriangle(View v, int column) {
        if (column > ITEMS_IN_ROW - 1 || column < 0)
            throw new IndexOutOfBoundsException("column = " + column + ", items in row = " + ITEMS_IN_ROW);

        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            int id = TRIANGLE_IDS[i];
            View triangle = v.findViewById(id);
            if (i == column)
                triangle.setVisibility(View.VISIBLE);
            else
                triangle.setVisibility(View.GONE);
        }
    }

    private void closeInfo() {
        mOpenedStoryId = INVALID_STORY_ID;
        mOpenedStoryPosition = INVALID_STORY_POSITION;
        mOpenedStoryGroup = INVALID_STORY_POSITION;
    }

    /**
     * Matches on group and flat position only; after setCategories changes the lists, the same
     * position may hold a different story.
     */
    private boolean isOpened(int groupPosition, int storyPosition) {
        return mOpenedStoryPosition == storyPosition && mOpenedStoryGroup == groupPosition;
    }

    private static class GroupViewHolder {
        private TextView tvName;
        private View icNewStory;
        private CacheableImageView ivExpand;
        private View vGroupDivider;
    }

    /**
     * items holds the three tile containers in column order; footer holds at most one info view.
     */
    private static class ChildViewHolder {
        private ViewGroup[] items;
        private ViewGroup footer;
    }

    private static class StoryItemViewHolder {
        private View lStoryIcon;
        private CacheableImageView ivStoryBg;
        private CacheableImageView ivStoryIcon;
        private View lStoryClose;
        private TextView tvStoryName;
        private View lCount;
        private TextView tvCount;

        /**
         * Rewritten on every bind by updateChildView and read by onStoryClick to find the tapped
         * story.
         */
        private int groupPosition;
        private int childPosition;
        private int column;
    }
}
