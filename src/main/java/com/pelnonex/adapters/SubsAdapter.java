/*
 * Binds a list of users to rows, each with a name, a photo and one toggle button that either
 * removes or adds a subscription. getView is the only binding path: it inflates a row and its
 * holder once, then on every call refreshes the text, the icon, the visibility and the enabled
 * state from the current item. The button's click handler is attached once per inflated row and
 * finds its item through the position stored in the button's tag, so it stays correct after the
 * row is recycled. The fields userObject and viewHolder are overwritten on each getView call and
 * hold only the most recently bound row.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.UserObject;

import java.util.List;

public class SubsAdapter extends ArrayAdapter<UserObject> {

	private ImageLoader imageLoader;
	private final LayoutInflater inflater;
	private final List<UserObject> objects;
	private static final String TAG = "whp.SubsAdapter"; 

	/**
	 * Callback for the row button; which method runs depends on the item's following flag at click
	 * time, and both receive the item id and its list position.
	 */
	public interface ButtonClickListener{
		void onRemoveClick(long id, int position);
		void onSubscribeClick(long id, int position);
	}
	UserObject userObject;
	ViewHolder viewHolder;

	ButtonClickListener buttonClickListener;

	public SubsAdapter(Activity context, LayoutInflater inflater, List<UserObject> objects, ButtonClickListener buttonClickListener) {
		super(context, R.layout.subscribers_item, objects);

		imageLoader = ImageLoader.getWrappedInstance(context);

		this.inflater = inflater;
		this.objects = objects;
		this.buttonClickListener = buttonClickListener;
	}
	
	@Override
	public UserObject getItem(int position) {
		// Reads the list passed to the constructor directly, so changes to that list show here
		// without being copied into the adapter.
		return objects.get(position);
	}
	
	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		userObject = objects.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subscribers_item, null);

			viewHolder = new ViewHolder();

			viewHolder.bRemove = (Button)convertView.findViewById(R.id.bRemove);
			// The handler is created once per inflated view and reads the position from the
			// button's tag, which every bind rewrites, so a recycled row acts on its current item
			// rather than on the first one it showed.
			viewHolder.bRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonClickListener != null) {
						int pos = (Integer) v.getTag();
						Log.d(TAG, "clicked " + getItem(pos).id);
						Button clicked = (Button) v;
						clicked.setEnabled(false);
						clicked.setText(Storage.instance.getString(R.string.wait_SubsAdapter_java));
						if (getItem(pos).following) {
							buttonClickListener.onRemoveClick(getItem(pos).id, pos);
						} else {
							buttonClickListener.onSubscribeClick(getItem(pos).id, pos);
						}
					}
				}
			});
			viewHolder.bRemove.setTypeface(Storage.instance.getTypefaceHelvetica());

			viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvUserName);
			viewHolder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
			
			viewHolder.ivPhoto = (CacheableImageView) convertView.findViewById(R.id.ivUserPhoto);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The user's own row hides the button; INVISIBLE rather than GONE keeps the row layout the
		// same width as the others.
		if (userObject.id == Storage.instance.getMyId()) {
			viewHolder.bRemove.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.bRemove.setVisibility(View.VISIBLE);
		}

		viewHolder.id = userObject.id;
		// Must be refreshed on every bind, recycled or not, because the click handler depends on
		// it to find the item.
		viewHolder.bRemove.setTag(position);
		viewHolder.position = position;
		
		// Users without a photo get a local stub drawable, which also replaces any image left from
		// a previous user in a recycled view.
		if(userObject.photo!=null){
			imageLoader.loadImage(userObject.photo.getPhotoUrl106(), viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);

		} else {
			imageLoader.loadImage(getContext().getResources(), R.drawable.subscr_photo_stub_n, viewHolder.ivPhoto);
		}
		
		viewHolder.tvUser.setText(userObject.name);

		if (userObject.following) {
			viewHolder.bRemove.setText(Storage.instance.getString(R.string.remove_SubsAdapter_java));
			viewHolder.bRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subscr_remove, 0, 0, 0);
		} else {
			viewHolder.bRemove.setText(Storage.instance.getString(R.string.subsribe_SubsAdapter_java));
			viewHolder.bRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subscr_subscr, 0, 0, 0);
		}
		viewHolder.bRemove.setEnabled(true);

		return convertView;
	}

	/**
	 * toString returns only the position, so logging a holder prints its row index.
	 */
	private static class ViewHolder {
		public Button bRemove;
		public CacheableImageView ivPhoto;
		public TextView tvUser;
		public int position;
		public long id;

		@Override
		public String toString() {
			return String.valueOf(position);
		}
	}
}
