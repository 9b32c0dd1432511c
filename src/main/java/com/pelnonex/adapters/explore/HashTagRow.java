/*
 * A hashtag row that borrows the user item layout, with the photo hidden, and shows the tag with a
 * leading "#". The row view carries the bare tag in its tag field and the shared click listener,
 * so one listener can serve every hashtag row.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.pelnonex.R;
import com.pelnonex.Storage;

public class HashTagRow extends ExploreBaseRow {

	View.OnClickListener clickListener;

	public HashTagRow(Context context, LayoutInflater inflater, String item, View.OnClickListener userClickListener) {
		super(context, inflater, item, Gravity.CENTER |Gravity.CENTER_HORIZONTAL);

		clickListener = userClickListener;
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_HASHTAG.ordinal();
	}

	@Override
	public View getView(int position, View convertView) {
		View v = convertView;
		ViewHolder holder = null;

		if (convertView == null) {
			v = inflater.inflate(R.layout.explore_item_user, null);
			holder = new ViewHolder();

			holder.ivPhoto = (CacheableImageView)v.findViewById(R.id.ivPhoto);
			// The photo is hidden only when the view is inflated; reuse is safe because only rows
			// of the same type, other hashtag rows, get this view back.
			holder.ivPhoto.setVisibility(View.GONE);
			holder.tvName = (TextView)v.findViewById(R.id.tvName);
			holder.vRow = v.findViewById(R.id.move_del_row);

			holder.tvName.setTypeface(Storage.instance.getTypefaceHelveticaLight());
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		String hash = (String) itemObject;
		holder.tvName.setText("#" + hash);
		// The tag holds the text without the "#": for the item "cats" the row shows "#cats" and
		// the listener reads "cats".
		holder.vRow.setTag(hash);
		holder.vRow.setOnClickListener(clickListener);

		return v;
	}

	private static class ViewHolder {
		public CacheableImageView ivPhoto;
		public TextView tvName;
		public View vRow;
	}
}
