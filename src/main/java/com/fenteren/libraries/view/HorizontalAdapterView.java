package com.fenteren.libraries.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children are the items of an Adapter laid out in a horizontal row, as
 * AdapterView is for vertical lists.
 */
public abstract class HorizontalAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Called when an item of the view is clicked.
	 */
	public interface OnItemClickListener {
		/**
		 * @param parent   the view the item belongs to
		 * @param view     the item's view
		 * @param position the item's adapter position
		 * @param id       the item's adapter id
		 */
		void onItemClick(HorizontalAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public HorizontalAdapterView(Context context) {
		super(context);
	}

	public HorizontalAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * @return true when a listener received the click
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		// The click sound plays only when a listener is set, and before it is called.
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/**
	 * @return the number of items of the adapter, 0 without one
	 */
	public int getCount() {
		T adapter = getAdapter();
		// Without an adapter the view counts as empty.
		return adapter == null ? 0 : adapter.getCount();
	}

	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		// Returns null for a negative position or when there is no adapter; other positions go to
		// the adapter as they are.
		return adapter == null || position < 0 ? null : adapter.getItem(position);
	}
}
