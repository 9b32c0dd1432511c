/*
 * Supplies a grid of small smiley images for one pack. The pack index given at construction sets
 * how many cells exist and which URL each cell loads, and the position is used directly as the
 * smiley code. Cells are sized from the grid's reported width and column count. Each bind queues
 * an asynchronous load through the shared image loader into a reusable content view.
 */
package com.pelnonex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.loader.LoadContentTaskFactory;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.SupportGridView;
import com.pelnonex.view.content.CacheableComposeContent;

public class SmilePackAdapter extends BaseAdapter {
    private static final String TAG = "whp.SmilePackAdapter";

    private ImageLoader imageLoader;
    private SupportGridView mSmilesGrid;
    private Context mContext;
    private SmileyParser mSmileyParser;
    int packNo;

    public SmilePackAdapter(SupportGridView smilesGrid, int packNo) {
        this.packNo = packNo;
        mSmilesGrid = smilesGrid;
        mContext = smilesGrid.getContext();
        imageLoader = ImageLoader.getWrappedInstance(mContext);
        mSmileyParser = SmileyParser.getInstance();
    }

    /**
     * Looks up a pack index by key and throws for a key the parser reports as -1, instead of
     * returning that value.
     */
    private static int getPackNo(String packKey) {
        int packNo = SmileyParser.getInstance().getPackNo(packKey);
        if (packNo == -1)
            throw new IllegalArgumentException("There is no pack key: " + packKey);
        return packNo;
    }

    @Override
    public String getItem(int position) {
        // The position doubles as the smiley code, so cell 0 maps to code 0 of this pack.
        long smileCode = getItemId(position);
        return SmileyParser.getInstance().getSmallSmileUrl(packNo, (int)smileCode);
    }

    @Override
    public int getCount() {
        // Only pack indices 0 to 6 produce cells. Any other index, including a negative one,
        // yields an empty grid without asking the parser for a count.
        return packNo >= 0 && packNo <= 6 ? SmileyParser.getInstance().getSmileCount(packNo) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentView contentView;
        // Sizing happens only for a freshly created view. Recycled views keep the layout params
        // they were first given, so a later change in grid width or column count is not applied to
        // them.
        if (convertView == null) {
            int totalWidth = mSmilesGrid.getDirtyWidthSize();
            totalWidth = totalWidth - mSmilesGrid.getPaddingLeft() - mSmilesGrid.getPaddingRight();

            int itemWidth = totalWidth / mSmilesGrid.getDirtyNumColumn();
            // Packs 3 and up get cells shorter than they are wide. Example: a reported width of
            // 400 with 10 px padding on each side and 4 columns gives itemWidth 95, so height is
            // 85 for pack 3 and 104 for pack 1 after truncation.
            int itemHeight = packNo >= 3 ? (int) (itemWidth * 0.9) : (int) (itemWidth * 1.1);

            contentView = new ContentView(mContext);
            contentView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

            contentView.setPreventTouches(true);
            int padding = (int) DisplayUtils.instance.dpToPx(4);
            contentView.setPadding(padding, padding, padding, padding);
        } else {
            contentView = (ContentView)convertView;
        }

        String smileyUrl = getItem(position);
        // A null URL clears the recycled view's content so it does not keep showing the smiley
        // from its previous position.
        if (smileyUrl != null) {
            ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(mContext, smileyUrl);
            builder.setView(contentView);
            builder.setOptions(Storage.instance.smileImageOptions);
            imageLoader.loadContent(builder.build());
        } else {
            contentView.setContent(null);
        }

        return contentView;
    }
}
