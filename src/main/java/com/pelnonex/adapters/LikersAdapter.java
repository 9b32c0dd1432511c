/*
 * Shows the users who liked a photo as a list with five avatar slots per row and a like counter on
 * the first row. getCount and getView split the user list into chunks of five. In collapsed mode
 * only one row is shown, and its fifth slot is swapped for an expand toggle. The like state lives
 * in likeCount and liked, and both notifyDataSetChanged(PhotoObject) and onLikeClicked change it.
 * updateLikeCount writes that state into the shared viewHolder field and moves the current user to
 * the front of the list when liked. Plain notifyDataSetChanged throws, so refreshes go through the
 * overload or the super call.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserObject;

import java.util.Iterator;
import java.util.List;

public class LikersAdapter extends ArrayAdapter<UserObject> {

	/**
	 * Id of a placeholder user that turns its row into a loading indicator; it is also returned as
	 * that row's view type.
	 */
	public static final int	WAIT_OBJECT_ID	= -1;

	private ImageLoader				 imageLoader;
	private boolean					 collapsed	  = true;
	private final List<UserObject>	 objects;
	private final LayoutInflater	 inflater;
	protected PhotoObject			 photoObject;
	/**
	 * Slots 0 to 4 hold avatars; slot 5 is the collapse toggle.
	 */
	int[]							 imageViewsResID= new int[]{R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04, R.id.ImageView05, R.id.ImageView06};
	private ButtonClickListener		 buttonClickListener;
	private View.OnClickListener	 likeClickListener;
	/**
	 * Holder of the row bound most recently; updateLikeCount and the toggle listener write to this
	 * one rather than to a per-row holder.
	 */
	private ViewHolder				 viewHolder;
	private int						 likeCount;
	private boolean					 liked;

	public LikersAdapter(Activity aActivity, LayoutInflater aInflater, List<UserObject> aObjects,
		ButtonClickListener aButtonClickListener, View.OnClickListener aLikeClickListener) {
		super(aActivity, R.layout.subscribers_item, aObjects);
		imageLoader = ImageLoader.getWrappedInstance(aActivity);
		inflater = aInflater;
		objects = aObjects;
		likeClickListener = aLikeClickListener;
		buttonClickListener = aButtonClickListener;
		// Starts from the list size until a PhotoObject supplies the real count.
		likeCount = aObjects.size();
	}

	public void setCollapsed(boolean aCollapsed) {
		if(collapsed != aCollapsed) {
			collapsed = aCollapsed;
			super.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A collapsed non-empty list, or one with 1 to 4 users, gives one row; otherwise rows =
		// ceil(size / 5), so 12 expanded users give 2 + 1 = 3 rows. An empty list gives 0 in
		// either mode.
		int lCount = collapsed && objects.size() > 0 || (objects.size() != 0 && objects.size() < 5) ?
				1 :
				objects.size() / 5 + (objects.size() - 5 * (objects.size() / 5) > 0 ? 1 : 0);
		return lCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Reads the first user of the row, so row 2 reads the first of users 10 to 14.
		UserObject lUserObject = objects.get(position * 5);
		return lUserObject != null && lUserObject.id == WAIT_OBJECT_ID ? WAIT_OBJECT_ID : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Do not use this method with this control
	 */
	@Override
	public void notifyDataSetChanged() {
		// Internal refreshes call super.notifyDataSetChanged() directly so they never reach this.
		throw new IllegalAccessError();
	}

	public void notifyDataSetChanged(PhotoObject aPlotoObject) {
		if(aPlotoObject != null) {
			likeCount = aPlotoObject.like;
			// Only a wasvote of exactly 1 counts as liked.
			liked = aPlotoObject.wasvote == 1;
			updateLikeCount();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		int viewType = getItemViewType(position);
		View view = convertView;
		int count = objects.size();
		if(viewType == WAIT_OBJECT_ID) {
			// Loading rows are inflated fresh on every bind and are never given a tag.
			view = inflater.inflate(R.layout.list_loading_more, null);
			view.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
		}
		else {
			// A recycled loading row has no tag, so it is inflated again instead of reused.
			if(view == null || view.getTag() == null) {
				view = inflater.inflate(R.layout.likers_item_lay, null);
				viewHolder = new ViewHolder();
				viewHolder.rowContent = view.findViewById(R.id.move_del_row);
				viewHolder.rowContentDelimiter = view.findViewById(R.id.row_content_delimiter);
				viewHolder.tvLikesCount = (TextView)view.findViewById(R.id.tvLikesCount);
				viewHolder.ivDevider = view.findViewById(R.id.ivDevider);
				View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View aV) {
						if(buttonClickListener != null && aV.getTag() != null) {
							// The tag holds the user id set during binding; slots past the end of
							// the list carry a null tag, so taps on empty slots are ignored.
							buttonClickListener.onUserClick((Long)aV.getTag());
						}
					}
				};
				// Only slots 0 to 4 open a user; slot 5 gets the toggle listener below.
				for(int i = 0; i < imageViewsResID.length - 1; i++) {
					viewHolder.imageViews[i] = (CacheableImageView)view.findViewById(imageViewsResID[i]);
					viewHolder.imageViews[i].setOnClickListener(clickListener);
				}
				viewHolder.tvLikesCount.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View aV) {
						onLikeClicked(aV);
					}
				});
				// Collapse
				viewHolder.imageViews[5] = (CacheableImageView)view.findViewById(imageViewsResID[5]);
				viewHolder.imageViews[5].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// setCollapsed redraws the list; the next lines also set slot visibility
						// at once on the shared holder.
						setCollapsed(!collapsed);
						boolean lCollapsed = collapsed && objects.size() >= 5;
						viewHolder.imageViews[4].setVisibility(lCollapsed ? View.GONE : View.VISIBLE);
						viewHolder.imageViews[5].setVisibility(lCollapsed ? View.VISIBLE : View.GONE);
					}
				});
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)view.getTag();
			}
			// Collapsing takes effect only with at least five users; with fewer, all avatar slots
			// show and the toggle stays hidden.
			boolean lCollapsed = collapsed && objects.size() >= 5;
			for(int i = 0; i < viewHolder.imageViews.length - 1; i++) {
				// Row n covers users n*5 to n*5+4; with 7 users, row 1 fills slots 0 and 1 and
				// clears slots 2 to 4.
				if(position * 5 + i < count) {
					UserObject lUserObject = objects.get(position * 5 + i);
					viewHolder.imageViews[i].setTag(lUserObject.id);
					if(lUserObject.photo != null) {
						// Clears what the recycled slot showed before the loader sets the new
						// photo.
						viewHolder.imageViews[i].setImageBitmap(null);
						// In collapsed mode the hidden fifth slot is not loaded.
						if(!lCollapsed || i != 4) {
							imageLoader.loadImage(lUserObject.photo.getPhotoUrl106(), viewHolder.imageViews[i],
								Storage.instance.smallImageLoadingOptions);
						}
					}
					else {
						viewHolder.imageViews[i].setImageBitmap(null);
						viewHolder.imageViews[i].setImageDrawable(null);
						viewHolder.imageViews[i].setImageResource(R.drawable.subscr_photo_stub_n);
					}
				}
				else {
					viewHolder.imageViews[i].setTag(null);
					viewHolder.imageViews[i].setImageBitmap(null);
				}
			}
			viewHolder.imageViews[4].setVisibility(lCollapsed ? View.GONE : View.VISIBLE);
			// Collapse
			viewHolder.imageViews[5].setVisibility(lCollapsed ? View.VISIBLE : View.GONE);
			// Rewrites the counter on this row's holder, which also reorders the list around the
			// current user.
			updateLikeCount();
			// Only row 0 shows the counter and divider; INVISIBLE keeps their space on the other
			// rows.
			viewHolder.tvLikesCount.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
			viewHolder.ivDevider.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
			viewHolder.rowContentDelimiter.setVisibility(View.GONE);
			if(position == 0) {
				// A lone row gets the standalone background and the delimiter; the first of
				// several rows gets the top piece.
				if(position + 1 < getCount() && getItemViewType(position + 1) == viewType) {
					viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_top_normal);
				}
				else {
					viewHolder.rowContent.setBackgroundResource(R.drawable.timeline_item_bg);
					viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Middle rows get the center piece; the last row, or one followed by a loading
				// row, gets the bottom piece and the delimiter.
				if(position + 1 < getCount() && getItemViewType(position + 1) == viewType) {
					viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_center_normal);
				}
				else {
					viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_bottom_normal);
					viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
				}
			}
		}
		return view;
	}

	private void updateLikeCount() {
		// Does nothing until a row has been bound.
		if(viewHolder != null && viewHolder.tvLikesCount != null) {
			viewHolder.tvLikesCount.setText(String.valueOf(likeCount));
			if(liked) {
				viewHolder.tvLikesCount.setTextColor(getContext().getResources().getColor(R.color.red_text));
				viewHolder.tvLikesCount.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getContext().getResources().getDrawable(R.drawable.ic_heart_small_red), null);
			}
			else {
				viewHolder.tvLikesCount.setTextColor(getContext().getResources().getColor(R.color.light_grey_text));
				viewHolder.tvLikesCount.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getContext().getResources().getDrawable(R.drawable.ic_heart_small_gray), null);
			}
			// Removes the first entry with the current user's id; breaking right after the remove
			// stops iterating over the changed list.
			Iterator<UserObject> iterator = objects.iterator();
			while(iterator.hasNext()) {
				UserObject uObject = iterator.next();
				if(uObject.id == Storage.instance.getUserInfo().user.id) {
					objects.remove(uObject);
					break;
				}
			}
			// Re-inserting at 0 keeps the current user first. After onLikeClicked adds the user,
			// the loop above removes that copy and this line adds it back.
			if(liked) {
				objects.add(0, Storage.instance.getUserInfo().user);
			}
		}
	}

	protected void onLikeClicked(View aView) {
		// The count and the list change before likeClickListener is told.
		liked = !liked;
		if(!liked) {
			likeCount--;
			// Uses the same break-after-remove as updateLikeCount.
			for(UserObject uObject : objects) {
				if(uObject.id == Storage.instance.getUserInfo().user.id) {
					objects.remove(uObject);
					break;
				}
			}
		}
		else {
			likeCount++;
			// updateLikeCount below removes the first match and re-adds it at the front.
			objects.add(0, Storage.instance.getUserInfo().user);
		}
		if(likeClickListener != null) {
			likeClickListener.onClick(aView);
		}
		updateLikeCount();
		super.notifyDataSetChanged();
	}

	/**
	 * Views of one avatar row, stored in the row's tag.
	 */
	private static class ViewHolder {
		public CacheableImageView[]	imageViews		  = new CacheableImageView[6];
		public View					rowContent;
		public View					rowContentDelimiter;
		public TextView				tvLikesCount;
		public View					ivDevider;
	}

	/**
	 * Receives the id taken from a tapped avatar's tag.
	 */
	public interface ButtonClickListener {
		public void onUserClick(long aId);
	}
}
