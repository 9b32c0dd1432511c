/*
 * Lists smile packs, each row showing the pack name and its title smile, and opens a preview
 * dialog when a row is tapped. The dialog has two pagers, one for pack labels and one for pack
 * contents, both built over the same array. Mirrored page-change listeners and the next and
 * previous buttons keep both pagers on the same pack. Rows are inflated once and reused, with
 * their child views cached in a ViewHolder tag.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.content.CacheableComposeContent;
import com.pelnonex.view.support.ViewPager;

import org.jetbrains.annotations.NotNull;

public class AwesomeSmileAdapter extends ArrayAdapter<AwesomeSettingsActivity.SmilePack> {

    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    /**
     * Kept so the preview dialog can page through every pack, not just the tapped one.
     */
    private AwesomeSettingsActivity.SmilePack[] mSmilePacks;

    public AwesomeSmileAdapter(Context context, AwesomeSettingsActivity.SmilePack[] objects) {
        super(context, R.layout.awesome_smile_item, objects);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(context);

        mSmilePacks = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only new rows are inflated; recycled rows go straight to updateView.
            convertView = createView(parent);
        }

        updateView(convertView, position);

        return convertView;
    }

    private View createView(@NotNull ViewGroup parent) {
        // Runtime check for the @NotNull contract; it fails with an IllegalArgumentException that
        // names the parameter.
        if (parent == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "parent", "com/pelnonex/adapters/AwesomeSmileAdapter", "createView"));
        View v = mInflater.inflate(R.layout.awesome_smile_item, parent, false);

        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);

        return v;
    }

    private void updateView(@NotNull View v, final int position) {
        if (v == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "v", "com/pelnonex/adapters/AwesomeSmileAdapter", "updateView"));

        ViewHolder holder = (ViewHolder) v.getTag();

        // getItem reads the array given to the constructor, so this position is the same index the
        // dialog pagers use in mSmilePacks.
        AwesomeSettingsActivity.SmilePack smilePack = getItem(position);


        holder.tvText.setText(smilePack.name);

        // The title smile is loaded by a content task that SmileyParser builds for the pack's
        // resource; the task then goes to the shared image loader.
        ContentLoadTask.Builder<CacheableComposeContent> builder = SmileyParser.
                createLoadTaskBuilder(getContext(), holder.ivImage, smilePack.titleSmileResId);
        mImageLoader.loadContent(builder.build());

        // The listener is reset on each bind so a recycled row opens the dialog at its current
        // position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAwesomeSmilePackViewDialog(position);
            }
        });
    }

    private void showAwesomeSmilePackViewDialog(int startPosition) {
        final Dialog dialog = new Dialog(getContext(), R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the back key dismiss the dialog.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.smile_pack_preview_dialog);

        final ViewPager labelPager = (ViewPager) dialog.findViewById(R.id.vpLabel);
        final SmileLabelPagerAdapter labelAdapter = new SmileLabelPagerAdapter(getContext(), mSmilePacks);
        labelPager.setAdapter(labelAdapter);
        // Both pagers start on the tapped pack, so label and content match from the first frame.
        labelPager.setCurrentItem(startPosition);

        final ViewPager contentPager = (ViewPager) dialog.findViewById(R.id.vpContent);
        // The cast requires the adapter's context to be an Activity.
        final SmileContentPagerAdapter contentAdapter = new SmileContentPagerAdapter((Activity) getContext(), mSmilePacks);
        contentPager.setAdapter(contentAdapter);
        contentPager.setCurrentItem(startPosition);

        // Each listener sets both pagers to the selected page, so swiping either pager moves the
        // other with it.
        labelPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                labelPager.setCurrentItem(position);
                contentPager.setCurrentItem(position);
            }
        });
        contentPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                labelPager.setCurrentItem(position);
                contentPager.setCurrentItem(position);
            }
        });

        CacheableImageView ivNext = (CacheableImageView) dialog.findViewById(R.id.ivNext);
        mImageLoader.loadImage(getContext().getResources(), R.drawable.dialog_smile_pack_next_n, ivNext);
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = labelPager.getCurrentItem();
                // Next stops at the last pack: with 4 packs, page 3 is the end and a tap there
                // does nothing.
                if(position < labelAdapter.getCount() - 1) {
                    labelPager.setCurrentItem(position + 1);
                    contentPager.setCurrentItem(position + 1);
                }
            }
        });

        CacheableImageView ivPrev = (CacheableImageView) dialog.findViewById(R.id.ivPrev);
        mImageLoader.loadImage(getContext().getResources(), R.drawable.dialog_smile_pack_prev_n, ivPrev);
        ivPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = labelPager.getCurrentItem();
                // Previous stops at the first pack, page 0.
                if(position > 0) {
                    labelPager.setCurrentItem(position - 1);
                    contentPager.setCurrentItem(position - 1);
                }
            }
        });

        CacheableImageView ivClose = (CacheableImageView) dialog.findViewById(R.id.ivClose);
        mImageLoader.loadImage(getContext().getResources(), R.drawable.dialog_smile_pack_close_n, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Caches the row's image and text views so that binding a recycled row needs no findViewById.
     */
    private static class ViewHolder {
        ContentView ivImage;
        TextView tvText;

        ViewHolder(@NotNull View v) {
            if (v == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "v", "com/pelnonex/adapters/AwesomeSmileAdapter$ViewHolder", "<init>"));
            ivImage = (ContentView) v.findViewById(R.id.ivSmile);
            tvText = (TextView) v.findViewById(R.id.tvSmile);
        }
    }
}
