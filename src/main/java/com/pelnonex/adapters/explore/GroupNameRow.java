/*
 * A header row showing a group's title, with a delimiter under it unless the header was built with
 * isCategories set. It reuses a recycled view through its tagged holder and sets the text and the
 * delimiter visibility again on every bind.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;

public class GroupNameRow extends ExploreBaseRow {

	/**
	 * ExploreAdapter passes true for the stories header, so this hides the delimiter for that
	 * group too.
	 */
	private boolean isCategories = false;

	public GroupNameRow(Context context, LayoutInflater inflater, String item, boolean isCategories) {
		super(context, inflater, item, Gravity.CENTER |Gravity.CENTER_HORIZONTAL);

		this.isCategories = isCategories;
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_GROUP_NAME.ordinal();
	}

	@Override
	public View getView(int position, View convertView) {
		View v = null;
		ViewHolder holder = null;

		if (convertView == null) {
			v = inflater.inflate(R.layout.explore_type, null);

			holder = new ViewHolder();

			holder.vLoadMoreDelimiter = v.findViewById(R.id.vLoadMoreDelimiter);
			holder.tvName = (TextView) v.findViewById(R.id.name);
			holder.tvName.setTypeface(Storage.instance.getTypefaceHelveticaLight());

			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder)convertView.getTag();
		}

		// The view id is set to the child position on each bind.
		v.setId(position);
		holder.tvName.setText((String)itemObject);
		holder.vLoadMoreDelimiter.setVisibility(isCategories ? View.GONE: View.VISIBLE);

		return v;
	}

	static class ViewHolder{
		TextView tvName;	
		View vLoadMoreDelimiter;	
	}
}
