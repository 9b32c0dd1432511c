/*
 * Pages through smile packs, with one page per entry in the array. Each page is a grid backed by a
 * SmilePackAdapter for that pack's id. The page view itself is the key returned to the pager, so
 * isViewFromObject compares by identity and destroyItem removes that same view from the container.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonex.R;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.view.SupportGridView;

public class SmileContentPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private Activity activity;
    private AwesomeSettingsActivity.SmilePack[] mSmilePacks;

    public SmileContentPagerAdapter(final Activity context, final AwesomeSettingsActivity.SmilePack[] smilePacks) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSmilePacks = smilePacks;
        activity = context;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A new view is inflated for every page and never reused; destroyItem removes it again
        // when the pager drops the page.
        View v = mInflater.inflate(R.layout.smile_pack_preview_content, null);
        SupportGridView smilesGrid = (SupportGridView) v.findViewById(R.id.smile_grid);
        SmilePackAdapter smileAdapter = new SmilePackAdapter(smilesGrid, mSmilePacks[position].id);
        smilesGrid.setAdapter(smileAdapter);

        container.addView(v);
        // The inflated view is also the page's key object.
        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return mSmilePacks.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object o) {
        // Only the view returned by instantiateItem matches its own key.
        return view == o;
    }
}
