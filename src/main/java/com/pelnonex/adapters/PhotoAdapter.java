/*
 * Shows a flat list of photos as rows of PHOTOS_IN_ROW images, so each adapter position is one
 * row. getCount rounds the photo count up to whole rows, and getItem slices that row's photos out
 * of the list. getView fills a recycled or newly inflated row through its ViewHolderRow. Each
 * filled image gets the shared click listener, with the row in its tag and its slot as its id.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Photo list, show photos group by 3 on row
 * 
 */
public class PhotoAdapter extends BaseAdapter {

	public static final int PHOTOS_IN_ROW = 3;

	private static final String TAG = "whp.PhotoAdapter";

	private ArrayList<PhotoObject> items = new ArrayList<PhotoObject>();
	private Activity activity;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private Typeface helvetica;
	private int displayWidth;
	private View.OnClickListener onPhotoClickListener;
	public boolean fling = false;

	public PhotoAdapter(Activity context) {
		activity = context;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getWrappedInstance(activity);
		helvetica = Storage.instance.getTypefaceHelvetica();
		displayWidth = DisplayUtils.instance.getDisplayWidthPx();
	}

	protected Context getContext() {
		return activity;
	}

	/**
	 * Appends without calling notifyDataSetChanged; the caller must call it for new rows to show.
	 */
	public void addPhotos(List<PhotoObject> photoObjects) {
		for (PhotoObject photo : photoObjects) {
			items.add(photo);
		}
	}

	public ArrayList<PhotoObject> getItems() {
		return items;
	}

	public void setOnPhotoClickListener(View.OnClickListener listener) {
		onPhotoClickListener = listener;
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	@Override
	public int getCount() {
		// Ceiling division: 7 photos give 2 full rows plus 1 for the remainder, so 3 rows.
		int rows = items.size() / PHOTOS_IN_ROW;
		if ((items.size() % PHOTOS_IN_ROW) != 0) {
			rows++;
		}
		return rows;
	}

	@Override
	public List<PhotoObject> getItem(int position) {
		// The last row may be short: row 2 of 7 photos is subList(6, 7). The result is a view
		// backed by items, not a copy.
		final int endPos = Math.min(position * PHOTOS_IN_ROW + PHOTOS_IN_ROW, items.size());
		return items.subList(position * PHOTOS_IN_ROW, endPos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		List<PhotoObject> item = getItem(position);
		View view;

		if (item == null) {
			Log.e(TAG, "item is null!. pos = " + position);
			view = null;
		} else {
			if (convertView == null) {
				view = createRowView();
				convertView = view;
			} else {
				view = convertView;
			}

			// The tag is the ViewHolderRow set in createRowView.
			ViewHolderRow holder = (ViewHolderRow) view.getTag();
			updateRowView(item, holder, position);

			if (view != null) {
				// The row's id is set to its position.
				view.setId(position);
			}
		}
		return view;
	}

	private View createRowView() {
		View v = inflater.inflate(R.layout.feed_like_item, null);
		ViewHolderRow viewHolder = new ViewHolderRow();
		viewHolder.ivLikes1 = (CacheableImageView) v.findViewById(R.id.ivLike1);
		viewHolder.ivLikes2 = (CacheableImageView) v.findViewById(R.id.ivLike2);
		viewHolder.ivLikes3 = (CacheableImageView) v.findViewById(R.id.ivLike3);
		v.setTag(viewHolder);
		return v;
	}

	private void updateRowView(List<PhotoObject> photos, ViewHolderRow holder, int position) {

		// Nothing is bound while the adapter is empty.
		if (holder != null && items != null && items.size() != 0) {
			CacheableImageView[] ivLikes = { holder.ivLikes1, holder.ivLikes2, holder.ivLikes3 };

			for (int i = 0; i < PHOTOS_IN_ROW; i++) {
				final CacheableImageView ivLike = ivLikes[i];

				// Slots past the row's photo count lose their image and listener, so a recycled
				// row shows no stale photo there.
				if (photos.size() > i) {
					PhotoObject photo = photos.get(i);
					// The white background shows until the image loads; the load listener then
					// clears it.
					ivLike.setBackgroundResource(R.color.white);
					ivLike.setOnClickListener(onPhotoClickListener);
					// The tag holds the row and the id holds the slot 0 to 2, so a click handler
					// can work out the photo index as row times 3 plus slot.
					ivLike.setTag(position);
					ivLike.setId(i);
					// Each image asks for a URL sized to a third of the display width.
					final int width = displayWidth / 3;
					final String url = photo.getMaxSizeUrl(width);
					mImageLoader.loadImage(url, ivLike, Storage.instance.smallImageLoadingOptions,
							new ImageLoader.SimpleOnImageLoadedListener() {
								@Override
								public void onImageLoaded(CacheableBitmapDrawable value) {
									ivLike.setBackgroundResource(0);
								}

							});
				} else {
					ivLike.setImageDrawable(null);
					ivLike.setOnClickListener(null);
				}
			}
		}

	}

	private static class ViewHolderRow {
		public CacheableImageView ivLikes1;
		public CacheableImageView ivLikes2;
		public CacheableImageView ivLikes3;
	}

}
