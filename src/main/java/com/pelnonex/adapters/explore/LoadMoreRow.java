/*
 * A row that marks the end of a group's loaded items and shows either a text button or, in people
 * mode, a stub image. Each time the row is bound it attaches the click listener to the text and
 * calls the show-more listener, so displaying the row is what starts the next page load.
 * ExploreAdapter's removeLoadMore methods take this row out again once its list has been extended.
 */
package com.pelnonex.adapters.explore;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;

public class LoadMoreRow extends ExploreBaseRow{
	private boolean isPeople = false;
	private ImageLoader imageLoader;
	public interface OnShowMoreListener{
		void onMore();
	}
	OnShowMoreListener showMoreListener;
	View.OnClickListener clickListener;

	/**
	 * The context must be an Activity, because the image loader is obtained through a cast and any
	 * other Context throws ClassCastException. The item object is null.
	 */
	public LoadMoreRow(Context context, LayoutInflater inflater, View.OnClickListener clickListener) {
		super(context, inflater, null, Gravity.CENTER |Gravity.CENTER_HORIZONTAL);
		imageLoader = ImageLoader.getWrappedInstance((Activity)context);

		this.clickListener = clickListener;
	}

	/**
	 * isPeople selects the image stub in place of the text label when the row is bound.
	 */
	public LoadMoreRow(Context context, LayoutInflater inflater, View.OnClickListener clickListener, boolean isPeople) {
		super(context, inflater, null, Gravity.CENTER |Gravity.CENTER_HORIZONTAL);
		imageLoader = ImageLoader.getWrappedInstance((Activity)context);

		this.clickListener = clickListener;
		this.isPeople = isPeople;
	}

	@Override
	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_LOAD_MORE.ordinal();
	}

	public void setShowMoreListener(OnShowMoreListener showMoreListener){
		this.showMoreListener = showMoreListener;
	}

	@Override
	public View getView(int position, View convertView) {
		View v = convertView;
		ViewHolder holder = null;
		if (convertView == null) {
			v = inflater.inflate(R.layout.explore_item_load_more, null);
			holder = new ViewHolder();

			holder.tvLoadMore = (TextView)v.findViewById(R.id.tvLoadMore);
			holder.tvLoadMore.setTypeface(Storage.instance.getTypefaceHelvetica());

			holder.ivLoadMore = (CacheableImageView)v.findViewById(R.id.ivLoadMore);
			// The stub image is loaded only when the view is inflated; later binds reuse the image
			// already in the view.
			imageLoader.loadImage(context.getResources(), R.drawable.grid_stub_n, holder.ivLoadMore);

			holder.vLoadMoreDel = v.findViewById(R.id.vLoadMoreDelimiter);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Both branches set all three views, so a recycled row switching mode does not keep the
		// other mode's visibility.
		if(isPeople){
			holder.tvLoadMore.setVisibility(View.GONE);
			holder.ivLoadMore.setVisibility(View.VISIBLE);
			holder.vLoadMoreDel.setVisibility(View.GONE);
		} else {
			holder.tvLoadMore.setVisibility(View.VISIBLE);
			holder.ivLoadMore.setVisibility(View.GONE);
			holder.vLoadMoreDel.setVisibility(View.VISIBLE);
		}

		// The listener goes on the text view only, which is the view hidden in people mode.
		if(clickListener!=null)holder.tvLoadMore.setOnClickListener(clickListener);
		// showing this row triggers loading of the next page
		if(showMoreListener!=null)showMoreListener.onMore();

		return v;
	}

	private static class ViewHolder {
		public CacheableImageView ivLoadMore;
		public TextView tvLoadMore;
		public View vLoadMoreDel;
	}
}
