/*
 * Backs an expandable list whose groups are rows supplied by the caller and whose children are
 * stories. The group at dailyItemPos, when that is 0, takes its children from the daily stories
 * held by Storage. Every other group takes them from its StoryCategoryObject: all stories, or the
 * user's stories when allStory is false. Child views show the story name and cover, plus a photo
 * counter with a tilted last-photo frame or an add button depending on personalization, showPluses
 * and the per-story map. Binding the last child of a group notifies the load-more listener, and
 * setFilterStory marks one story or group before rebinding.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.explore.ExploreAdapter;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.UserStoryCoverObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@Deprecated
public class StoryListAdapter extends BaseExpandableListAdapter {
    private static final int ITEMS_IN_ROW = 3;
    private static final Random random = new Random();

    /**
     * Group rows in display order; getGroup, getChild and getGroupView all index into this list by
     * group position.
     */
    List<ExploreAdapter.Row> categories = new ArrayList<>();
    /**
     * Per-story user data keyed by story id, read by getFirstPhoto and getUserPhotosCount; null is
     * allowed and means no story has user photos.
     */
    public HashMap<Integer, UserStoryCoverObject> userStoriesObject;

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
	protected OnLoadMoreListener loadMoreListener;

    /**
     * -1 means no story or group is marked by the filter; ids are compared with story and category
     * ids during binding.
     */
    private int filterStoryId = -1;
    private int filterGroupId = -1;

    private boolean paddingTop;
    View.OnClickListener plusClickListener;
    public boolean showPluses, personalization;
	/**
	 * Starts at 0, so group 0 is treated as the daily group even before addDailyCategory is
	 * called; -1 turns that treatment off.
	 */
	public int dailyItemPos = 0;
    private boolean allStory = true;

    boolean pickStory;

	/**
	 * -2 matches no real position, so no child shows the selection marker until a caller sets both
	 * fields.
	 */
	public int selectedStoryPos = -2, selectedCategoryPos = -2;

    Context context;

    public StoryListAdapter(Activity context, OnLoadMoreListener loadMoreListener, boolean showPluses, boolean personalization,
                            boolean pickStory, HashMap<Integer, UserStoryCoverObject> story_objects,
                            boolean paddingTop, View.OnClickListener plusClickListener, boolean allStory) {
	    // The inflater comes from the activity, while the stored context is the application
	    // context, which is only used here to reach resources for drawable loading.
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context.getApplicationContext();

	    this.loadMoreListener = loadMoreListener;
        this.pickStory = pickStory;
        this.showPluses = showPluses;
        this.personalization = personalization;
        this.userStoriesObject = story_objects;
        this.paddingTop = paddingTop;
        this.plusClickListener = plusClickListener;
	    this.allStory = allStory;

        imageLoader = ImageLoader.getWrappedInstance(context);
    }

	public void clear() {
		categories.clear();
	}

	/**
	 * Always inserts at the front, which is the only index the daily checks in getChild,
	 * getChildrenCount and getGroupName recognise.
	 */
	public void addDailyCategory(ExploreAdapter.Row row) {
		categories.add(0, row);
		dailyItemPos = 0;
	}

	/**
	 * dailyItemPos is not adjusted here, so the group at index 0 keeps the daily treatment
	 * whichever row ends up there.
	 */
	public void addCategory(int i, ExploreAdapter.Row c) {
		categories.add(i, c);
	}

	public void addCategory(ExploreAdapter.Row c) {
		categories.add(c);
	}

	public void removeCategory(ExploreAdapter.Row c) {
		// Removing the daily row drops the daily-group mode, after which group 0 is treated as an
		// ordinary category; removing any other category keeps it.
		if (categories.indexOf(c) == dailyItemPos) {
			dailyItemPos = -1;
		}
		categories.remove(c);
	}

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
	    // Only the daily group reports type 1; after removeCategory sets dailyItemPos to -1, no
	    // group matches and every child is type 0.
	    return groupPosition == dailyItemPos ? 1 : 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

	public int getDailyChildrenCount() {
		// A null daily list counts as zero children.
		return Storage.instance.getDailyStories() == null ? 0 : Storage.instance.getDailyStories().size();
	}

    @Override
    public StoryObject getChild(int category_position, int childPosition) {
		StoryObject stories;
		// The daily branch requires both dailyItemPos and the group to be 0. When allStory is
		// false, a category with null userStories yields a null child.
		if (dailyItemPos == 0 && category_position == 0) {
			stories = Storage.instance.getDailyStories() == null ? null : (StoryObject) Storage.instance.getDailyStories().get(childPosition);
		} else {
	        StoryCategoryObject category = (StoryCategoryObject) categories.get(category_position).getItem();
		        stories = allStory ? category.stories.get(childPosition) :
	                    (category.userStories != null ? category.userStories.get(childPosition) : null);
		}
	    return stories;
    }

    @Override
    public int getChildrenCount(int category_position) {
		int size;
		// Mirrors getChild: daily children are counted from Storage. A category counts all its
		// stories, or storiesCompleted when allStory is false.
		if (dailyItemPos == 0 && category_position == dailyItemPos) {
			size = Storage.instance.getDailyStories() == null ? 0 : Storage.instance.getDailyStories().size();
		} else {
	        StoryCategoryObject category = (StoryCategoryObject) categories.get(category_position).getItem();
		    size = allStory ? category.stories.size() : category.storiesCompleted;
		}
	    return size;
    }

    /**
     * Looks up every child-row view once per inflated row and keeps them in a tag for reuse.
     * Static drawables for the counter badge and the add button are loaded here, once per row, and
     * the counter views start hidden.
     */
    public  ViewHolder getViewHolder(View v) {
        ViewHolder holder 			= new ViewHolder();
        holder.vRow 				= (View) v.findViewById(R.id.move_del_row);
	    holder.vStoryFilter 		= (View)v.findViewById(R.id.vStoryFilter);
        holder.ivChevron 			= (CacheableImageView) v.findViewById(R.id.ivChevron);
        holder.ivBackground 		= (CacheableImageView) v.findViewById(R.id.ivBackgr);
        holder.ivUserPhotos 		= (CacheableImageView) v.findViewById(R.id.ivUserPhotos);
	    imageLoader.loadImage(context.getResources(), R.drawable.story_user_photos_counter_n, holder.ivUserPhotos);
        holder.ivUserPhotos.setVisibility(View.GONE);
        holder.tvLabel 				= (TextView) v.findViewById(R.id.tvStorysetName);
        holder.tvLabel.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        holder.tvUserPhotosCount 	= (TextView) v.findViewById(R.id.tvUserPhotoCount);
        holder.tvUserPhotosCount.setVisibility(View.GONE);
        holder.tvUserPhotosCount.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        holder.ivAddPhoto 			= (CacheableImageView) v.findViewById(R.id.ivAddPhoto);
        imageLoader.loadImage(context.getResources(), R.drawable.ic_add_photo, holder.ivAddPhoto);
        holder.ivLastPhoto 			= (CacheableImageView) v.findViewById(R.id.ivLastPhoto);
        holder.ivLastPhotoFrame 	= (View) v.findViewById(R.id.ivLastPhotoFrame);
        holder.ivDisabled 			= (View) v.findViewById(R.id.ivDisabled);
	    holder.vSelected			= (View) v.findViewById(R.id.vCurrentStory);

        v.setTag(holder);

        return holder;
    }

    @Override
    public View getChildView(int category_position, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
	    // Fires every time the last child of a group is bound, so the listener may be called again
	    // for the same group when that row scrolls back into view.
	    if (loadMoreListener != null) {
		    // if we see the last childview
		    if (childPosition == getChildrenCount(category_position) - 1) {
			    loadMoreListener.onLoadMore(category_position);
		    }
	    }

	    ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.story_set_item_row, null);
            holder = getViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        StoryObject so = getChild(category_position, childPosition);

        // The type comparison ignores case; any other type, including a null type, takes the
        // second branch.
        if ("STORY".equalsIgnoreCase(so.type)) {
            holder.tvLabel.setText(so.name);

            // Every indicator is reset before it is decided, because a recycled row can still
            // carry the visibility, image, background and rotation of the story it showed before.
            holder.ivUserPhotos.setVisibility(View.GONE);
            holder.tvUserPhotosCount.setVisibility(View.GONE);
            holder.ivAddPhoto.setVisibility(View.GONE);
            if(!pickStory)
            	holder.ivAddPhoto.setOnClickListener(null);
            holder.ivLastPhotoFrame.setVisibility(View.GONE);
            holder.ivLastPhoto.setImageDrawable(null);
			holder.ivLastPhotoFrame.setBackgroundDrawable(null);
			holder.ivLastPhotoFrame.clearAnimation();
                if (personalization) {    //do we need to show users photos for specified story ?
	                // A story with a cover in the user map shows the counter and a tilted frame
	                // loading that cover; without one, the add button appears only when showPluses
	                // is set, tagged with the story id for the click listener.
	                PhotoObject firstPhoto = getFirstPhoto(so.id);
	                if (firstPhoto != null) {
		                holder.ivUserPhotos.setVisibility(View.VISIBLE);
		                holder.tvUserPhotosCount.setVisibility(View.VISIBLE);
		                holder.tvUserPhotosCount.setText("" + getUserPhotosCount(so.id));

		                doRotateAndVisible(holder.ivLastPhotoFrame);
		                holder.ivLastPhotoFrame.setBackgroundResource(R.drawable.pict_holder);
		                imageLoader.loadImage(firstPhoto.getSquareSmallPhotoUrl(), holder.ivLastPhoto, Storage.instance.smallImageLoadingOptions);
	                } else {
		                if (showPluses) {
			                int id 			   = so.id;
			                holder.ivAddPhoto.setTag(id);
			                // The click listener is attached only when not picking a story, so in
			                // pick mode the button is visible but its click listener is not
			                // changed here.
			                holder.ivAddPhoto.setVisibility(View.VISIBLE);
			                if(!pickStory)
			                	holder.ivAddPhoto.setOnClickListener(plusClickListener);
		                }
	                }
                }
            imageLoader.loadImage(so.getPhotoUrl(), holder.ivBackground, Storage.instance.storySetCoverImageLoadingOptions);
			holder.vStoryFilter.setVisibility(filterStoryId == so.id ? View.VISIBLE: View.GONE);
        } else {
            holder.tvLabel.setText(so.name);

			holder.ivUserPhotos.setVisibility(View.GONE);
			holder.tvUserPhotosCount.setVisibility(View.GONE);
			holder.ivAddPhoto.setVisibility(View.GONE);
			holder.ivLastPhotoFrame.setVisibility(View.GONE);
			holder.ivLastPhoto.setImageDrawable(null);
			holder.ivLastPhotoFrame.setBackgroundDrawable(null);
			holder.ivLastPhotoFrame.clearAnimation();
			if (personalization) {    //do we need to show users photos for specified story ?
				PhotoObject firstPhoto = getFirstPhoto(so.id);
				if (firstPhoto != null) {

					// In this branch the counter and photo frame appear only for children that
					// isChildSelectable accepts.
					if(isChildSelectable( category_position,  childPosition)){
						holder.ivUserPhotos.setVisibility(View.VISIBLE);
						holder.tvUserPhotosCount.setVisibility(View.VISIBLE);
						holder.tvUserPhotosCount.setText("" + getUserPhotosCount(so.id));

						doRotateAndVisible(holder.ivLastPhotoFrame);
						holder.ivLastPhotoFrame.setBackgroundResource(R.drawable.pict_holder);
						imageLoader.loadImage(firstPhoto.getSquareSmallPhotoUrl(), holder.ivLastPhoto, Storage.instance.smallImageLoadingOptions);
					}
				} else {
					if (showPluses) {
						// Only the first child of a group can show the add button in this branch.
						if (childPosition == 0) {
							int id = so.id;
							holder.ivAddPhoto.setTag(id);
							holder.ivLastPhoto.setVisibility(View.GONE);
							holder.ivAddPhoto.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// Rows rejected by isChildSelectable get the disabled overlay.
			holder.ivDisabled.setVisibility(isChildSelectable( category_position,  childPosition) ? View.GONE : View.VISIBLE);
            imageLoader.loadImage(so.getPhotoUrl(), holder.ivBackground, Storage.instance.storySetCoverImageLoadingOptions);
			holder.vStoryFilter.setVisibility(filterStoryId == so.id ? View.VISIBLE: View.GONE);

        }

	    // The marker needs both positions to match, so the same child index in another group stays
	    // unmarked.
	    if(selectedStoryPos == childPosition && selectedCategoryPos == category_position)
		    holder.vSelected.setVisibility(View.VISIBLE);
	    else
		    holder.vSelected.setVisibility(View.GONE);

        // Only the last child of the last group gets the bottom-edge background, closing the box
        // that getGroupView leaves open for an expanded last group.
        if (isLastChild && category_position == getGroupCount() - 1) {
            holder.vRow.setBackgroundResource(R.drawable.box_item_bg_bottom_normal);
        } else {
            holder.vRow.setBackgroundResource(R.drawable.box_item_bg_center_normal);
	    }
        return v;
    }

    private static void doRotateAndVisible(final View view) {
        // Example: nextInt(6) returns 0 to 5, so the frame is rotated by 6 to 11 degrees about a
        // pivot at 10% of its width and height.
        int chio = random.nextInt(6);
        RotateAnimation anim = new RotateAnimation(0, 6 + chio, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
        anim.setStartOffset(0);
        // Zero duration with fill-after applies the rotation immediately and keeps it after the
        // animation ends.
        anim.setDuration(0);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The frame becomes visible only when the animation ends, after the rotation has
                // been applied.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

	private PhotoObject getFirstPhoto(int id) {
		// Returns null when the map is null or has no entry for the id, which callers use to
		// choose between the photo frame and the add button.
		return userStoriesObject != null && userStoriesObject.containsKey(id) ? userStoriesObject.get(id).cover : null;
	}

	private int getUserPhotosCount(int id) {
		return userStoriesObject != null && userStoriesObject.containsKey(id) ? userStoriesObject.get(id).photosCount : 0;
	}

    @Override
    public Object getGroup(int groupPosition) {
	    // Positions past the end return the position itself as an Integer instead of throwing.
	    return groupPosition < categories.size() ? categories.get(groupPosition).getItem() : (Integer) groupPosition;
    }

	public String getGroupName(int groupPosition) {
		String name;
		// The daily group's item is read as a StoryObject and every other group's item as a
		// StoryCategoryObject, so an item of the other type at these positions fails the cast.
		if (dailyItemPos == 0 && groupPosition == 0) {
			StoryObject so = (StoryObject) categories.get(groupPosition).getItem();
			name = so.name;
		} else {
			StoryCategoryObject category = (StoryCategoryObject) categories.get(groupPosition).getItem();
			name = category.name;
		}
		return name;
    }

    @Override
    public int getGroupCount() {
	    return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
	    return groupPosition;
    }

    @Override
    public View getGroupView(int i, boolean isExpanded, View view, ViewGroup parent) {
	    int count = categories.size();
	    if (i < count) {
		    // The row builds or recycles its own view. A null result, or a position past the end,
		    // is returned as null without decoration.
		    view = categories.get(i).getView(i, view);
	    } else {
		    view = null;
	    }
	    if (view == null)
		    return null;
        View vRow = view.findViewById(R.id.move_del_row);
	    View vDelimiterTop = view.findViewById(R.id.row_content_delimiter_top);
	    View vDelimiterBottom = view.findViewById(R.id.row_content_delimiter_bottom);
	    CacheableImageView ivChevron = (CacheableImageView) view.findViewById(R.id.ivChevron);

	    // Decoration is applied only when the row layout has all four of these views.
	    if (vRow != null && vDelimiterTop != null && vDelimiterBottom != null && ivChevron != null) {
		    int resId = isExpanded ? R.drawable.ic_arrow_collapse_gray : R.drawable.ic_arrow_expand_gray;
	        imageLoader.loadImage(context.getResources(), resId, ivChevron);
		    vDelimiterTop.setVisibility(View.GONE);
		    vDelimiterBottom.setVisibility(View.GONE);
		    // Backgrounds join groups into one box. Example: with three groups and paddingTop set,
		    // group 0 gets the top background and top delimiter, group 1 the center, and group 2
		    // the bottom with its delimiter when collapsed or the center when expanded so its
		    // children continue the box. A single group gets the full box with both delimiters.
		    if (i == 0) {
			    if (i + 1 < count) {
				    if (paddingTop) {
					    vRow.setBackgroundResource(R.drawable.box_bg_top);
					    vDelimiterTop.setVisibility(View.VISIBLE);
				    } else {
					    vRow.setBackgroundResource(R.drawable.box_bg_center);
				    }
			    } else {
				    vRow.setBackgroundResource(R.drawable.box_bg_full);
				    vDelimiterTop.setVisibility(View.VISIBLE);
				    vDelimiterBottom.setVisibility(View.VISIBLE);
			    }
		    } else {
			    if (i + 1 < count) {
				    vRow.setBackgroundResource(R.drawable.box_bg_center);
			    } else {
				    if (!isExpanded) {
					    vRow.setBackgroundResource(R.drawable.box_bg_bottom);
					    vDelimiterBottom.setVisibility(View.VISIBLE);
				    } else {
					    vRow.setBackgroundResource(R.drawable.box_bg_center);
				    }
			    }
		    }

		    View vStoryFilter = view.findViewById(R.id.vStoryFilter);
		    if (vStoryFilter != null) {
			    Object object = categories.get(i).getItem();
			    // Only category rows can carry the group filter marker; any other item hides it.
			    if (object instanceof StoryCategoryObject) {
				    int id = ((StoryCategoryObject) object).id;
				    vStoryFilter.setVisibility(id == filterGroupId ? View.VISIBLE : View.GONE);
			    } else {
				    vStoryFilter.setVisibility(View.GONE);
			    }
		    }
	    }
	    return view;
    }


    @Override
    public  boolean isChildSelectable(int groupPosition, int childPosition) {
	    // Only group 0 can refuse a child: in pick mode just its first child is selectable.
	    // Example: pickStory true, group 0, child 2 gives false; group 1 gives true for every
	    // child.
	    return  groupPosition != 0 ||
			    (pickStory && childPosition == 0)
			    ||  !pickStory;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

	public static interface OnLoadMoreListener {
		void onLoadMore(int category_position);
	}

	/**
	 * A story filter wins over a group filter. Example: setFilterStory(5, 12) marks story 12 and
	 * clears the group, while setFilterStory(5, -1) marks group 5.
	 */
	public void setFilterStory(int groupId, int storyId) {
		this.filterStoryId = storyId;
		this.filterGroupId = groupId;
		if (storyId != -1) {
			this.filterGroupId = -1;
		}
		// The change notice makes the list rebind every row so the filter markers refresh.
		notifyDataSetChanged();
	}

    private static class ViewHolder {
	    public CacheableImageView ivBackground;
	    public View ivLastPhotoFrame;
	    public View ivDisabled;
	    public TextView tvUserPhotosCount;
        public TextView tvLabel;
        public CacheableImageView ivChevron;
        public CacheableImageView ivLastPhoto;
        public CacheableImageView ivUserPhotos;
        public CacheableImageView ivAddPhoto;
        public View vRow;
        public View vStoryFilter;
	    public View vSelected;
    }
}
