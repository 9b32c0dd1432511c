/*
 * Shows a swipeable set of promo banners, one page per PromoObject, each inflated from
 * banner_item. instantiateItem inflates a page, fills it through updateView, adds it to the pager
 * and records it in views under its position, and destroyItem removes it from both.
 * notifyDataSetChanged walks views to rebind the pages still alive, so calling setPromos and then
 * notifyDataSetChanged updates banners already on screen. Tapping a page opens
 * BannerWebPageActivity with that promo's webdesc.
 */
package com.pelnonex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.BannerWebPageActivity;
import com.pelnonex.service.data.PromoObject;
import com.pelnonex.utils.ViewUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BannerAdapter extends PagerAdapter {
    private static final String TAG = "whp.BannerAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    private List<PromoObject> promos;
    /**
     * Live pages keyed by pager position, kept so notifyDataSetChanged can rebind them in place
     * instead of waiting for the pager to recreate them.
     */
    private SparseArray<View> views = new SparseArray<View>();

    public BannerAdapter(Context context, List<PromoObject> promos) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getWrappedInstance(context);
        this.promos = promos;
    }

    /**
     * Only swaps the list reference and refreshes nothing, so callers need notifyDataSetChanged
     * afterwards before the page count and the visible pages change.
     */
    public void setPromos(List<PromoObject> promos) {
        this.promos = promos;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the entry keeps notifyDataSetChanged from rebinding a view that has already
        // left the pager.
        views.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View v;

        v = mInflater.inflate(R.layout.banner_item, null);

        updateView(position, v);

        container.addView(v);

        views.append(position, v);

        // The page view itself serves as the key object, which is why isViewFromObject compares by
        // identity.
        return v;
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The base call only refreshes the pager's own bookkeeping. Pages already on screen keep
        // their old content unless they are rebound here. If the list has shrunk, a stored
        // position past its end is skipped.
        for (int i = 0; i < views.size(); i++) {
            int position = views.keyAt(i);
            if (position >= promos.size()) {
                continue;
            }
            View v = views.get(position);
            updateView(position, v);
        }
    }

    /**
     * Binds one page: the image through the shared loader, then fonts and texts, then a new click
     * listener that captures this promo, so a rebind after the list changes also retargets the
     * tap.
     */
    private final void updateView(int position, @NotNull View v) {
        final PromoObject promo = promos.get(position);
        CacheableImageView ivBanner = (CacheableImageView) v.findViewById(R.id.ivBanner);
        imageLoader.loadImage(promo.banner, ivBanner, Storage.instance.storySetCoverImageLoadingOptions);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
        if(tvTitle == null) {
        	Log.e(TAG, "updateView: tvTitle == null");
        	// The hierarchy dump runs only on API level 10 and above, and it casts the page root
        	// to ViewGroup.
        	if(Build.VERSION.SDK_INT >= 10) {
        		Log.d(TAG, "view info = " + v.toString());
        		ViewUtils.printViewHierarchy((ViewGroup) v, "bannerView");
        	}
        }
        tvTitle.setTypeface(Storage.instance.getTypefaceHelveticaNeueLight());
        tvSubtitle.setTypeface(Storage.instance.getTypefaceHelvetica());
        tvTitle.setText(promo.name);
        tvSubtitle.setText(promo.desc);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, BannerWebPageActivity.class);
                // BannerWebPageActivity receives the page content under the "page" extra key.
                i.putExtra("page", promo.webdesc);
                mContext.startActivity(i);
            }
        });
    }

    
}
