/*
 * Base for explore rows that holds the context, the inflater, a gravity value and the data item,
 * and returns that item from getItem.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class ExploreBaseRow implements ExploreAdapter.Row {

	final Context context;
	final LayoutInflater inflater;
	final Object itemObject;
	final int gravity;

	public ExploreBaseRow(Context context, LayoutInflater inflater, Object item, int gravity){
		this.context = context;
		this.itemObject = item;
		this.inflater = inflater;
		this.gravity = gravity;
	}

	@Override
	public Object getItem() {
		return itemObject;
	}
}
