/*
 * Shows one line of suggestion text. The inflated layout's root is itself a TextView, so the
 * holder simply stores that same view. Each bind sets the view id to the list position and the
 * text to the String item given to the constructor.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;

public class SuggestionRow extends ExploreBaseRow {

	private static class ViewHolder {
		TextView tvText;
	}

	public SuggestionRow(Context context, LayoutInflater inflater, String description) {
		super(context, inflater, description, Gravity.CENTER);
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_SUGGESTION.ordinal();
	}

	@Override
	public View getView(int position, View convertView) {
		final View view;
		final ViewHolder holder;
		if (convertView == null) {
			TextView textView = (TextView) inflater.inflate(R.layout.explore_item_suggestion, null);

			holder = new ViewHolder();
			holder.tvText = textView;
			holder.tvText.setTypeface(Storage.instance.getTypefaceHelveticaLight());
			// The holder goes on the TextView itself, because that is the view getView returns and
			// later receives back as convertView.
			textView.setTag(holder);
			view = textView;
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		view.setId(position);
		// itemObject must be a String, because the constructor stores the description as the row
		// item.
		holder.tvText.setText((String) itemObject);
		return view;
	}
}
