/*
 * Draws one row of the story category list in one of two modes, chosen by the daily flag. In daily
 * mode the item must be a StoryObject, shown with a fixed label, its name and an on/off circle.
 * Otherwise it must be a StoryCategoryObject, shown by name with a DiagramView counter of stories,
 * completions and user photos. The row image comes from a fixed drawable table indexed by list
 * position. Clicks go through this class's own OnClickListener, which receives position and item;
 * when an expand listener is given, the chevron and, on daily rows, the whole row call that
 * listener instead.
 */
package com.pelnonex.adapters.explore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.view.DiagramView;

public class StoryCategoryRow extends ExploreBaseRow {

	private static class ViewHolder {
		int position;
		CacheableImageView ivImage;
		DiagramView tvCounter;
		View ivDelimiter;
		View ivChevron;
		View vRow;
		TextView tvSubText, tvLabel;
		View ivDividerChevron;
	}

	/**
	 * expandArrow is never passed in; the constructor derives it from whether an expand listener
	 * was supplied.
	 */
	boolean lastItem, person, daily, expandArrow;
	OnClickListener onClickListener, expandOnClickListener;

	private ImageLoader imageLoader;

	public StoryCategoryRow(Context context, LayoutInflater inflater, Object itemObject, boolean daily, OnClickListener onClickListener, boolean isLastItem, boolean person, OnClickListener expandOnClickListener) {
		super(context, inflater, itemObject, 0);
		this.onClickListener = onClickListener;
		this.daily = daily;
		this.lastItem = isLastItem;
		this.person = person;
		this.expandArrow = expandOnClickListener != null;
		this.expandOnClickListener = expandOnClickListener;
		// The context is cast to Activity here, so a plain non-Activity Context fails with
		// ClassCastException when the row is built.
		this.imageLoader = ImageLoader.getWrappedInstance((Activity) context);		
	}

	@Override
	public View getView(int position, View convertView) {
		final View view;
		final ViewHolder holder;
		if (convertView == null) {
			view = (ViewGroup) inflater.inflate(R.layout.stories_categories_item_image_2, null);

			holder = new ViewHolder();
			holder.vRow = view.findViewById(R.id.move_del_row);
			holder.ivChevron = view.findViewById(R.id.ivChevron);
			holder.ivImage = (CacheableImageView) view.findViewById(R.id.ivStoryCatPhoto);
			holder.ivDelimiter = view.findViewById(R.id.ivStoryDev);
			holder.ivDividerChevron = view.findViewById(R.id.ivDividerChevron);
			holder.tvLabel = (TextView) view.findViewById(R.id.tvStoryCatLabel);
			holder.tvLabel.setTypeface(Storage.instance.getTypefaceHelvetica());
			holder.tvSubText = (TextView) view.findViewById(R.id.tvStoryCatName);
			holder.tvSubText.setTypeface(Storage.instance.getTypefaceHelvetica());

			holder.tvCounter = (DiagramView) view.findViewById(R.id.tvStoryCounter);
			holder.tvCounter.setTypeface(Storage.instance.getTypefaceHelvetica());
			// Counter visibility is set only when the view is inflated, not on later binds of a
			// recycled view.
			holder.tvCounter.setVisibility(person ? View.VISIBLE : View.GONE);

			view.setTag(holder);
			view.setClickable(true);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (daily) {
			// In daily mode itemObject is cast to StoryObject, so passing a StoryCategoryObject
			// with daily true throws ClassCastException.
			StoryObject dailyStory = (StoryObject) itemObject;
			view.setId(dailyStory.id);
			holder.tvLabel.setText(R.string.daily_StaticStoryCategories);
			holder.tvSubText.setText(dailyStory.name);
			holder.tvSubText.setVisibility(View.VISIBLE);
			
			holder.tvCounter.setStrokeType(1);
			holder.tvCounter.setDrawCircle(false);

			// The filled circle means the user has at least one photo in the daily story; the
			// counter text is emptied so only the drawable shows.
			if (dailyStory.userPhotosCount > 0) {
				holder.tvCounter.setBackgroundResource(R.drawable.ic_circle_full_on);
			} else {
				holder.tvCounter.setBackgroundResource(R.drawable.ic_circle_full_off);
			}
			holder.tvCounter.setText("");
		} else {
			StoryCategoryObject story = (StoryCategoryObject) itemObject;
			view.setId(story.id);
			holder.tvLabel.setText(story.name);
			holder.tvSubText.setText("");
			holder.tvSubText.setVisibility(View.GONE);
			
			holder.tvCounter.setStrokeType(1);
			holder.tvCounter.setNotCompletedColor(context.getResources().getColor(R.color.category_not_completed));
			holder.tvCounter.setCompletedColor(context.getResources().getColor(R.color.category_completed));
			holder.tvCounter.setDrawCircle(true);
			
			// If storiesCount is 0, the size of the stories list is used instead; for example,
			// storiesCount 0 with 5 stories gives a count of 5, while a null list leaves it at 0.
			holder.tvCounter.setCount(story.storiesCount);
			if (holder.tvCounter.getCount() == 0 && story.stories != null) {
				holder.tvCounter.setCount(story.stories.size());
			}
			holder.tvCounter.setCompleted(story.storiesCompleted);
			
			holder.tvCounter.setText(String.valueOf(story.userPhotosCount));
			// Clearing the background removes a circle drawable that a view recycled from a daily
			// row would otherwise keep.
			holder.tvCounter.setBackgroundDrawable(null);
		}

		// The holder keeps the current position because the click handlers read the holder from
		// the clicked view's tag and report holder.position, not the position captured when the
		// listener was made.
		holder.position = position;
		// Positions 0 to 6 map to the seven drawables in CATEGORY_DRAWABLE_RES_ID; for any higher
		// position only a log line is written and no image is loaded.
		if (position < CATEGORY_DRAWABLE_RES_ID.length) {
			imageLoader.loadImage(context.getResources(), CATEGORY_DRAWABLE_RES_ID[position], holder.ivImage);
		} else {
			Log.e("", "error");
		}

		holder.ivDelimiter.setVisibility(lastItem ? View.GONE : View.VISIBLE);
		holder.ivDividerChevron.setVisibility(expandArrow ? View.VISIBLE : View.GONE);

		// The chevron accepts clicks only when an expand listener exists.
		holder.ivChevron.setClickable(expandArrow);

		holder.ivChevron.setTag(holder);
		// New listeners are built on every bind and capture this row's itemObject. With an expand
		// arrow the chevron calls the expand listener; without one it gets a transparent
		// background and calls the plain click listener.
		if (expandArrow) {
			holder.ivChevron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (expandOnClickListener != null) {
						expandOnClickListener.onClick(holder.position, itemObject);
					}
				}
			});
		} else {
			holder.ivChevron.setBackgroundColor(context.getResources().getColor(R.color.arrow_transparent));
			holder.ivChevron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (onClickListener != null) {
						onClickListener.onClick(holder.position, itemObject);
					}
				}
			});
		}

		holder.vRow.setTag(holder);
		holder.vRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();

				// Only daily rows with an expand arrow send a row tap to the expand listener. For
				// example, on a non-daily row with an expand listener, tapping the row calls
				// onClickListener and tapping the chevron calls expandOnClickListener.
				if (daily && expandArrow) {
					if (expandOnClickListener != null) {
						expandOnClickListener.onClick(holder.position, itemObject);
					}
				} else {
					if (onClickListener != null) {
						onClickListener.onClick(holder.position, itemObject);
					}
				}
			}
		});


		return view;
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_STORY_LEFT.ordinal();
	}

	/**
	 * Order matters: the index is the list position, so entry 0 is the image for the row at
	 * position 0.
	 */
	public static final int[] CATEGORY_DRAWABLE_RES_ID = new int[] {
		R.drawable.category_daily_story,
		R.drawable.category_about_me,
		R.drawable.category_family_and_friends,
		R.drawable.category_home,
		R.drawable.category_work_and_study,
		R.drawable.category_places,
		R.drawable.category_city };

	/**
	 * Row callback that gets the position stored in the holder and the row's item object, instead
	 * of a View.
	 */
	public interface OnClickListener {
		void onClick(int position, Object o);
	}
}
