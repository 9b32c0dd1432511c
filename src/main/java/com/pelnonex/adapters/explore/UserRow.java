/*
 * Shows one user as a photo and a name in a single row. On each bind the user's small square photo
 * is loaded when it has one; otherwise a stub drawable is loaded from resources. For a non-null
 * user the row is tagged with the user id and given the shared click listener, so the listener
 * reads the tapped user from the view's tag.
 */
package com.pelnonex.adapters.explore;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.UserObject;

public class UserRow extends ExploreBaseRow {

	private static class ViewHolder {
		public CacheableImageView ivPhoto;
		public TextView tvName;
		public View vRow;
	}

	View.OnClickListener userClickListener;
	private ImageLoader imageLoader;

	public UserRow(Activity context, LayoutInflater inflater, UserObject user, View.OnClickListener userClickListener) {
		// Both center flags are combined into the gravity passed to the base row.
		super(context, inflater, user, Gravity.CENTER | Gravity.CENTER_VERTICAL);
		this.userClickListener = userClickListener;
		this.imageLoader = ImageLoader.getWrappedInstance(context);	
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_USER.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView) {
		final View view;
		final ViewHolder holder;
		if (convertView == null) {
			view = (ViewGroup) inflater.inflate(R.layout.explore_item_user, null);

			holder = new ViewHolder();
			holder.ivPhoto = ((CacheableImageView) view.findViewById(R.id.ivPhoto));
			holder.tvName = ((TextView) view.findViewById(R.id.tvName));
			holder.vRow = view.findViewById(R.id.move_del_row);
			
			holder.tvName.setTypeface(Storage.instance.getTypefaceHelveticaLight());
				
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		UserObject user = (UserObject) itemObject;

		if (user != null && user.photo != null && user.photo.getSquareSmallPhotoUrl() != null) {
			holder.ivPhoto.setTag(user.photo.getSquareSmallPhotoUrl());
			imageLoader.loadImage(holder.ivPhoto.getTag().toString(), holder.ivPhoto, Storage.instance.smallImageLoadingOptions);
			// Both branches set the photo view's id to the list position.
			holder.ivPhoto.setId(position);
		} else {
			imageLoader.loadImage(context.getResources(), R.drawable.profile_user_photo_stub, holder.ivPhoto);
			holder.ivPhoto.setId(position);
		}
		// Name, row tag and listener are set only for a non-null user.
		if (user != null) {
			holder.tvName.setText(user.name);
			// userClickListener finds out which user was tapped by reading user.id from the row's
			// tag.
			holder.vRow.setTag(user.id);
			holder.vRow.setOnClickListener(userClickListener);
			holder.ivPhoto.setTag(user.id);
		}
		return view;
	}

}
