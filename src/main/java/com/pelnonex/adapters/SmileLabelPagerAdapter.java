/*
 * Pages through smile packs, with one label page per entry in the array. Each page shows the
 * pack's name in the Helvetica typeface from Storage. It also shows an image, which is loaded
 * asynchronously by ImageLoader from a task that SmileyParser builds for the pack's
 * bigTitleSmileResId. The page view is the pager's key, so destroyItem removes it from the
 * container and isViewFromObject compares by identity.
 */
package com.pelnonex.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.content.CacheableComposeContent;

import org.jetbrains.annotations.NotNull;

public class SmileLabelPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private AwesomeSettingsActivity.SmilePack[] mSmilePacks;
    private ImageLoader mImageLoader;
    private Context mContext;

    public SmileLabelPagerAdapter(@NotNull final Context context, @NotNull final AwesomeSettingsActivity.SmilePack[] smilePacks) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSmilePacks = smilePacks;
        mImageLoader = ImageLoader.getWrappedInstance(context);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Each page inflates its own view, because the pager gives no view to reuse.
        View v = mInflater.inflate(R.layout.smile_pack_preview_label, null);
        TextView tv = (TextView) v.findViewById(R.id.tvPackLabel);
        AwesomeSettingsActivity.SmilePack smilePack = mSmilePacks[position];
        tv.setText(smilePack.name);
        tv.setTypeface(Storage.instance.getTypefaceHelvetica());
        ContentView iv = (ContentView) v.findViewById(R.id.ivPackLabel);
		// The builder targets the page's ContentView with the pack's title resource. Building the
		// task and handing it to loadContent starts the load, so the label text shows before the
		// image does.
		ContentLoadTask.Builder<CacheableComposeContent> builder = SmileyParser.createLoadTaskBuilder(mContext, iv, smilePack.bigTitleSmileResId);
		mImageLoader.loadContent(builder.build());
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Removes the exact view that instantiateItem returned as this page's key.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return mSmilePacks.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object o) {
        // Pages match only by identity with their key.
        return view == o;
    }
}
