/*
 * Pages PhotoPageFragments over a list of photos, wrapping around endlessly when there are two or
 * more. getCount reports Integer.MAX_VALUE in that case, and getRealPosition folds any page index
 * back into the list with a modulo. destroyItem also detaches the page's image view and clears its
 * bitmap's callback after the fragment is destroyed.
 */
package com.pelnonex.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnonex.R;
import com.pelnonex.fragments.PhotoPageFragment;
import com.pelnonex.service.data.PhotoObject;

import java.util.List;

/**
 * Pager adapter of PhotoPageFragments
 * 
 */
public class PhotoGalleryAdapter extends FragmentStatePagerAdapter {

	public final List<PhotoObject> objects;

	public PhotoGalleryAdapter(FragmentManager fm, List<PhotoObject> objects) {
		super(fm);
		this.objects = objects;
		Log.d(getClass().getName(), (objects == null) ? "objects null" : "creating. size = " + objects.size());
	}

	@Override
	public int getCount() {
		// If only one object => not use endless scroll
		return (objects == null) ? 0
				: (objects.size() == 1) ? 1 : (objects.size() == 0) ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Fragment getItem(int index) {
		return PhotoPageFragment.newInstance(objects.get(getRealPosition(index)));
	}

	public int getRealPosition(int pos) {
		// With 3 photos, page 7 maps to 7 % 3 = 1; indexes below the size pass through unchanged.
		return (pos >= objects.size()) ? (objects.size() == 0) ? 0 : (pos % objects.size()) : pos;
	}

	public PhotoObject getPhoto(int index) {
		// Returns null for any index at or past the list size, so unlike getItem it does not wrap.
		return (objects.size() > index) ? objects.get(getRealPosition(index)) : null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void destroyItem(View container, int position, Object object) {
		Log.d(getClass().getName(), "in destroyItem(deprecated)");
		super.destroyItem(container, position, object);
		// Also removes the object from the container when it is itself a View.
		if (object != null && (object instanceof View) && (container instanceof ViewGroup)) {
			((ViewGroup) container).removeView((View) object);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		if (object != null && (object instanceof PhotoPageFragment)) {

			// The image view is looked up in the fragment's view hierarchy to release its bitmap.
			View v = ((PhotoPageFragment) object).getView().findViewById(R.id.ivPhoto);

			if (v instanceof ImageView) {
				Drawable drawable = ((ImageView) v).getDrawable();
				// Clearing the bitmap drawable's callback drops its reference back to the image
				// view.
				if (drawable instanceof BitmapDrawable) {
					((BitmapDrawable) drawable).setCallback(null);
				}
			}

			if (v != null) {
				container.removeView(v);
			}
		}
	}
}
