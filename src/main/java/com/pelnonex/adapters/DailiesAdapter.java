/*
 * Lays out stories as a grid inside an expandable list: every group is one row of up to three
 * stories, and no group has children. getGroup slices mStories into rows, and getGroupView builds
 * a row once through createGroupView and refills it through updateGroupView, which hides unused
 * cells. Each cell container carries a StoryItemViewHolder recording its row and column, and
 * onStoryClick uses these to look the story up again and pass it to OnStoryClickListener.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.StoryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DailiesAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "whp.DailiesAdapter";
    /**
     * Row width: getGroupCount, getGroup and createGroupView all depend on it, and ITEM_IDS must
     * hold this many ids.
     */
    private static final int ITEMS_IN_ROW = 3;
    /**
     * Cell container ids in column order; createGroupView copies them into ChildViewHolder.items
     * by index.
     */
    private static final int[] ITEM_IDS = new int[] { R.id.item1, R.id.item2, R.id.item3 };

    private Activity mActivity;
    private LayoutInflater mInflater;

    private List<StoryObject> mStories = Collections.emptyList();

    private ImageLoader mImageLoader;

    private OnStoryClickListener mOnStoryClickListener;
    private View.OnClickListener mOnStoryClickListenerInner;

    public DailiesAdapter(Activity activitiy) {
        mActivity = activitiy;
        mInflater = (LayoutInflater) activitiy.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(mActivity);
        mOnStoryClickListenerInner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoryClick(v);
            }
        };
    }

    /**
     * Keeps the given list itself, and rows are sublists of it; nothing is refreshed here, so the
     * caller has to notify the list view.
     */
    public void setStories(ArrayList<StoryObject> stories) {
        mStories = stories;
    }

    public void setOnStoryClickListener(OnStoryClickListener onStoryClickListener) {
        this.mOnStoryClickListener = onStoryClickListener;
    }

    
    
    /*
     * BaseExpandableListAdapter methods
     */
    
    @Override
    public int getGroupCount() {
        // one group per row, the last row may be incomplete
        return (mStories.size() + ITEMS_IN_ROW - 1) / ITEMS_IN_ROW;
    }

    /**
     * Row slice: a row starts at groupPosition * 3 and its end is clamped to the list size.
     * Example: with seven stories, row 2 covers index 6 only, one story. The result is a subList
     * view backed by mStories.
     */
    @Override
    @NotNull
    public List<StoryObject> getGroup(int groupPosition) {
        int fromIndex = groupPosition * ITEMS_IN_ROW;
        int toIndex = fromIndex + ITEMS_IN_ROW;
        if (toIndex > mStories.size()) {
            toIndex = mStories.size();
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        List<StoryObject> list = mStories.subList(fromIndex, toIndex);

        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/pelnonex/adapters/DailiesAdapter", "getGroup"));
        }
        return list;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With zero children every group is a leaf, so the list shows only the rows.
        return 0;
    }

    @Override
    @Nullable
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    @NotNull
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // There is only one group view type, so any convertView was built by createGroupView and
        // has a ChildViewHolder tag.
        if (convertView == null) {
            convertView = createGroupView(parent);
        }
        updateGroupView(convertView, groupPosition);

        if (convertView == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/pelnonex/adapters/DailiesAdapter", "getGroupView"));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Nullable
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    private View createGroupView(ViewGroup parent) {
        // Inflating against the parent without attaching applies story_line's layout params from
        // that parent.
        View groupView = mInflater.inflate(R.layout.story_line, parent, false);

        ChildViewHolder holder = new ChildViewHolder();
        groupView.setTag(holder);

        holder.items = new ViewGroup[ITEMS_IN_ROW];
        for (int i = 0; i < ITEMS_IN_ROW; i++) {
            holder.items[i] = (ViewGroup) groupView.findViewById(ITEM_IDS[i]);
        }

        groupView.findViewById(R.id.footer).setVisibility(View.GONE);
        for (ViewGroup item : holder.items) {
            createAndAddStoryItemViewTo(item);
        }

        return groupView;
    }

    private void createAndAddStoryItemViewTo(ViewGroup parent) {
        View storyItem = mInflater.inflate(R.layout.story_item, null);
        StoryItemViewHolder viewHolder = new StoryItemViewHolder();
        storyItem.setTag(viewHolder);
        // The same holder sits on both the container and the inflated item, so a click handled at
        // the container still finds the row and column.
        parent.setTag(viewHolder);

        viewHolder.lStoryIcon = storyItem.findViewById(R.id.lStoryIcon);
        viewHolder.ivStoryBg = (CacheableImageView) storyItem.findViewById(R.id.ivStoryBg);
        // Hiding the icon, count and close subviews leaves only the background image and the name
        // visible.
        storyItem.findViewById(R.id.ivStoryIcon).setVisibility(View.GONE);

        storyItem.findViewById(R.id.lCount).setVisibility(View.GONE);
        storyItem.findViewById(R.id.tvCount).setVisibility(View.GONE);

        storyItem.findViewById(R.id.lStoryClose).setVisibility(View.GONE);
        storyItem.findViewById(R.id.ivStoryClose).setVisibility(View.GONE);

        viewHolder.tvStoryName = (TextView) storyItem.findViewById(R.id.tvStoryName);

        // updateGroupView replaces this listener on every bind with mOnStoryClickListenerInner, or
        // removes it for empty cells; both listeners end in onStoryClick.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoryClick(v);
            }
        });

        parent.addView(storyItem);
    }

    private void updateGroupView(View convertView, int groupPosition) {
        List<StoryObject> stories = getGroup(groupPosition);
        ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();

        for (int i = 0; i < viewHolder.items.length; i++) {
            ViewGroup item = viewHolder.items[i];

            // Cells past the row's story count become INVISIBLE rather than GONE, so they keep
            // their space and the remaining cells stay in their columns.
            if (stories.size() > i) {
                item.setVisibility(View.VISIBLE);

                StoryItemViewHolder itemViewHolder = (StoryItemViewHolder) item.getTag();
                // Row and column are rewritten on every bind because cells are recycled across
                // rows.
                itemViewHolder.groupPosition = groupPosition;
                itemViewHolder.column = i;

                StoryObject storyObject = stories.get(i);
                updateStoryItemView(itemViewHolder, storyObject);

                item.setOnClickListener(mOnStoryClickListenerInner);
            } else {
                item.setVisibility(View.INVISIBLE);
                item.setOnClickListener(null);
            }
        }
    }

    private void updateStoryItemView(StoryItemViewHolder holder, StoryObject storyObject) {
        holder.lStoryIcon.setVisibility(View.VISIBLE);

        // The default background is set first, so a recycled cell showing a story without
        // lastPhoto does not keep the previous story's image.
        holder.ivStoryBg.setImageResource(R.drawable.bg_story);

        holder.tvStoryName.setText(storyObject.name);
        holder.tvStoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (storyObject.lastPhoto != null) {
            mImageLoader.loadImage(storyObject.lastPhoto.getPhotoUrlForStoryBg(), holder.ivStoryBg, Storage.instance.roundedImageOptions);
        }
    }

    private void onStoryClick(View v) {
        // A hidden cell still holds the row and column from an earlier bind; returning here avoids
        // indexing past the end of a short row.
        if (v.getVisibility() == View.INVISIBLE) {
            return;
        }

        StoryItemViewHolder holder = (StoryItemViewHolder) v.getTag();
        int groupPosition = holder.groupPosition;
        int column = holder.column;

        if (mOnStoryClickListener != null) {
            // The story is looked up in the current list at click time rather than captured at
            // bind time.
            List<StoryObject> row = getGroup(groupPosition);
            StoryObject story = row.get(column);
            mOnStoryClickListener.onStoryClick(story);
        }
    }



    
    /*
     * Inner classes
     */
    
    private static class ChildViewHolder {
        /**
         * The row's three cell containers, in column order.
         */
        private ViewGroup[] items;
    }

    private static class StoryItemViewHolder {
        private int groupPosition;
        private int column;

        private View lStoryIcon;

        private TextView tvStoryName;
        private CacheableImageView ivStoryBg;
    }
}
