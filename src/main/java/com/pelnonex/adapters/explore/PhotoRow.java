/*
 * Draws one grid row of up to three photo thumbnails. The row holds three PhotoObject slots.
 * getView inflates the layout only when no recycled view is supplied, and caches the three image
 * views in a ViewHolder stored as the view's tag. Each slot then either starts an asynchronous
 * load of its square small URL and becomes clickable, or is blanked. A filled image view carries
 * its PhotoObject as its tag, so one shared click listener can tell which photo was tapped.
 */
package com.pelnonex.adapters.explore;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;

public class PhotoRow extends ExploreBaseRow {

	PhotoObject left, center, right;
	private static class ViewHolder {
		CacheableImageView ivPhotoLeft;
		CacheableImageView ivPhotoCenter;
		CacheableImageView ivPhotoRight;
	}
	View.OnClickListener photoClickListener;
	private ImageLoader imageLoader;

	public PhotoRow(Activity context, LayoutInflater inflater, PhotoObject left, PhotoObject center, PhotoObject right, View.OnClickListener photoClickListener) {
		// Only the left photo is handed to the base row as its item object; the center and right
		// photos are kept only in this class's fields.
		super(context, inflater, left, Gravity.CENTER);
		this.left = left;
		this.center = center;
		this.right = right;
		this.photoClickListener = photoClickListener;
		// The image loader is taken once per row from the activity and reused on every bind.
		this.imageLoader = ImageLoader.getWrappedInstance(context);	
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_PHOTO.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView) {
		final View view;
		final ViewHolder holder;
		
		// A null convertView means nothing can be recycled, so the layout is inflated and a new
		// holder built; otherwise the holder is read back from the tag, which assumes the adapter
		// only recycles views made for the photo view type.
		if (convertView == null) {
			view = (ViewGroup) inflater.inflate(R.layout.explore_item_photo, null);

			holder = new ViewHolder();
			holder.ivPhotoLeft = (CacheableImageView) view.findViewById(R.id.ivPhotoLeft);
			holder.ivPhotoCenter = (CacheableImageView) view.findViewById(R.id.ivPhotoCenter);
			holder.ivPhotoRight = (CacheableImageView) view.findViewById(R.id.ivPhotoRight);
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// The view id is set to the list position on every bind, not only on inflation.
		view.setId(position);

		// A slot is filled only when its image view exists, the photo is non-null and it has a
		// URL; for example, a last row with two photos has right == null, so the right view is
		// cleared and loses its listener instead of keeping a recycled row's image and click.
		if (holder.ivPhotoLeft != null && left != null && left.getSquareSmallPhotoUrl() != null) {
			imageLoader.loadImage(left.getSquareSmallPhotoUrl(), holder.ivPhotoLeft, Storage.instance.smallImageLoadingOptions);
			// The clicked view's tag is how photoClickListener finds the PhotoObject, so the tag
			// must be set along with the listener.
			holder.ivPhotoLeft.setTag(left);
			holder.ivPhotoLeft.setOnClickListener(photoClickListener);
		} else if (holder.ivPhotoLeft != null) {
			holder.ivPhotoLeft.setImageDrawable(null);
			holder.ivPhotoLeft.setOnClickListener(null);
		}
		
		if (holder.ivPhotoCenter != null && center != null && center.getSquareSmallPhotoUrl() != null) {
			imageLoader.loadImage(center.getSquareSmallPhotoUrl(), holder.ivPhotoCenter, Storage.instance.smallImageLoadingOptions);
			holder.ivPhotoCenter.setTag(center);
			holder.ivPhotoCenter.setOnClickListener(photoClickListener);
		} else if (holder.ivPhotoCenter != null) {
			holder.ivPhotoCenter.setImageDrawable(null);
			holder.ivPhotoCenter.setOnClickListener(null);
		}
		
		if (holder.ivPhotoRight != null && right != null && right.getSquareSmallPhotoUrl() != null) {
			imageLoader.loadImage(right.getSquareSmallPhotoUrl(), holder.ivPhotoRight, Storage.instance.smallImageLoadingOptions);
			holder.ivPhotoRight.setTag(right);
			holder.ivPhotoRight.setOnClickListener(photoClickListener);
		} else if (holder.ivPhotoRight != null) {
			holder.ivPhotoRight.setImageDrawable(null);
			holder.ivPhotoRight.setOnClickListener(null);
		}
		return view;
	}

}
