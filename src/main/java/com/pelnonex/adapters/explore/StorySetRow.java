/*
 * Draws a story set as a banner: a background image loaded from the set's photo URL, with the set
 * name in bold on top. Tapping the banner starts the screen for that story, by id, through
 * Intents.showStoryIntent. A stub drawable shows while the image loads, and images are scaled by
 * powers of two and cached in memory and on disk.
 */
package com.pelnonex.adapters.explore;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.ImageScaleType;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.StoryObject;

public class StorySetRow extends ExploreBaseRow {

	/**
	 * Each row instance builds its own copy of these options when it is created.
	 */
	DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
    .imageScaleType(ImageScaleType.POWER_OF_2)
    .showStubImage(R.drawable.stories_set_stub).cacheInMemory().cacheOnDisc().build();
	private ImageLoader imageLoader;
	private Context context;

	public StorySetRow(Activity context, LayoutInflater inflater, StoryObject storySet) {
		super(context, inflater, storySet, Gravity.CENTER);
		this.context = context;
		this.imageLoader = ImageLoader.getWrappedInstance(context);	

	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_STORY_SET.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView) {
		final View view;
		final ViewHolder holder;
		if (convertView == null) {
			view = (ViewGroup) inflater.inflate(R.layout.story_set_item_row, null);

			holder = new ViewHolder();
			holder.ivBackground = (CacheableImageView) view.findViewById(R.id.ivBackgr);
			holder.ivGradient = (ImageView) view.findViewById(R.id.ivGradient);
			holder.tvLabel = (TextView) view.findViewById(R.id.tvStorysetName);
			holder.tvLabel.setTypeface(Storage.instance.getTypefaceHelveticaBold());
			// The last-photo frame is hidden only when the view is inflated; recycled views keep
			// it hidden from then on.
			view.findViewById(R.id.ivLastPhotoFrame).setVisibility(View.GONE);
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();

		}

		StoryObject set = (StoryObject) itemObject;
		holder.tvLabel.setText(set.name);
		
		// The background is requested again on every bind, with the options above supplying the
		// stub while it loads.
		imageLoader.loadImage(set.getPhotoUrl(), holder.ivBackground, displayImageOptions);

		// The listener reads itemObject when the tap happens and uses the StoryObject id to build
		// the intent.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				context.startActivity(Intents.showStoryIntent(context, ((StoryObject) itemObject).id));
			}
		});
		return view;
	}

	private static class ViewHolder {
		CacheableImageView ivBackground;
		ImageView ivGradient;
		TextView tvLabel;
	}
}
