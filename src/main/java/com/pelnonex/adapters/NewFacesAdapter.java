/*
 * Binds a list of users to rows with a photo, a name and two action buttons. Each button's tag
 * holds its row position, so a single listener per button finds the user with getItem at click
 * time. That listener passes the user's id and position to ButtonClickListener. The remove button
 * is hidden on the row showing the app user's own id. The userObject and viewHolder fields only
 * carry the row being bound inside getView.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.UserObject;

import java.util.List;

public class NewFacesAdapter extends BaseAdapter {

	private ImageLoader			 imageLoader;
	private final List<UserObject>	objects;
	private final LayoutInflater	inflater;
	private Context					context;
	UserObject						userObject;
	ViewHolder						viewHolder;
	ButtonClickListener				buttonClickListener;
	
	public NewFacesAdapter(Activity aActivity, List<UserObject> aObjects, ButtonClickListener aButtonClickListener) {
		imageLoader = ImageLoader.getWrappedInstance(aActivity);
		inflater = (LayoutInflater)aActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The application context is used to look up the stub drawable.
		context = aActivity.getApplicationContext();
		objects = aObjects;
		buttonClickListener = aButtonClickListener;
	}
	

	@Override
	public UserObject getItem(int aPosition) {
		return objects.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		// Row ids are user ids.
		return objects.get(aPosition).id;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public View getView(int position, View aConvertView, ViewGroup viewGroup) {
		View view = aConvertView;
		userObject = objects.get(position);
		// Reuse assumes any convertView came from this adapter and carries a ViewHolder tag.
		if(aConvertView == null) {
			view = inflater.inflate(R.layout.new_faces_item, null);
			viewHolder = new ViewHolder();
			viewHolder.bOk = (Button)view.findViewById(R.id.bOk);
			viewHolder.bOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View aV) {
					if(buttonClickListener != null) {
						// The position comes from the tag set at bind time, so a recycled button
						// reports the row it currently shows.
						int pos = (Integer)aV.getTag();
						buttonClickListener.onOkClick(getItem(pos).id, pos);
					}
				}
			});
			viewHolder.bOk.setTypeface(Storage.instance.getTypefaceHelvetica());
			viewHolder.bRemove = (Button)view.findViewById(R.id.bRemove);
			viewHolder.bRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View aV) {
					if(buttonClickListener != null) {
						int pos = (Integer)aV.getTag();
						buttonClickListener.onRemoveClick(getItem(pos).id, pos);
					}
				}
			});
			viewHolder.bRemove.setTypeface(Storage.instance.getTypefaceHelvetica());
			viewHolder.tvUser = (TextView)view.findViewById(R.id.tvUserName);
			viewHolder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
			viewHolder.ivPhoto = (CacheableImageView)view.findViewById(R.id.ivUserPhoto);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)aConvertView.getTag();
		}
		// INVISIBLE keeps the button's layout space; each bind resets the visibility because rows
		// are recycled.
		if(userObject.id == Storage.instance.getMyId()){
			viewHolder.bRemove.setVisibility(View.INVISIBLE);			
		}
		else {
			viewHolder.bRemove.setVisibility(View.VISIBLE);
		}
		viewHolder.id = userObject.id;
		// Tags are refreshed on every bind, reused rows included.
		viewHolder.bRemove.setTag(position);
		viewHolder.bOk.setTag(position);
		viewHolder.position = position;
		if(userObject.photo != null) {
			imageLoader.loadImage(userObject.photo.getPhotoUrl106(), viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);
		}
		else {
			// Users without a photo get the stub drawable through the same loader.
			imageLoader.loadImage(context.getResources(), R.drawable.subscr_photo_stub_n, viewHolder.ivPhoto);
		}
		viewHolder.tvUser.setText(userObject.name);
		// Re-enabled on each bind, so a recycled row starts with an enabled button.
		viewHolder.bRemove.setEnabled(true);
		return view;
	}

	/**
	 * Views of one row, plus the user id and position bound to it.
	 */
	private static class ViewHolder {
		public CacheableImageView	ivPhoto;
		public Button				bRemove;
		public Button				bOk;
		public TextView				tvUser;
		public long					id;
		public int					position;
		
		@Override
		public String toString() {
			// Returns only the bound position.
			return String.valueOf(position);
		}
	}

	/**
	 * Both callbacks get the tapped row's user id and position.
	 */
	public interface ButtonClickListener {
		public void onOkClick(long id, int aPosition);
		public void onRemoveClick(long userId, int aPosition);
	}
}
