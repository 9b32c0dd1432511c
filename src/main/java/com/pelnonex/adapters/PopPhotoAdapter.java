/*
 * Lays out a list of photos as rows of a list view. With the header on, row 0 holds one full-width
 * photo, rows 1 to 3 hold two half-width photos each, and every later row holds three. With the
 * header off, every row holds three. getCount and getItemId turn the photo count into rows and
 * each row into the index of its first photo. getView picks a row layout by view type, inflates it
 * or reuses a recycled one through its ViewHolder tag, and fills each cell. Each filled image view
 * gets its photo index as its tag and shares the click listener passed to the constructor.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PopPhotoAdapter extends BaseAdapter {
    private static final String TAG = "PopPhotoAdapter";

    /**
     * Row layouts: TYPE_ONE_CELL is one full-width photo, TYPE_TWO_CELL two half-width photos,
     * TYPE_THREE_CELL three third-width photos.
     */
    public static final int TYPE_ONE_CELL = 0;
    public static final int TYPE_TWO_CELL = 1;
    public static final int TYPE_THREE_CELL = 2;

    /**
     * Photos in display order, kept as the list passed in rather than a copy; row positions are
     * mapped onto indexes in it.
     */
    private ArrayList<PhotoObject> popList;
    private View.OnClickListener clickListener;
    /**
     * Gets a weak reference to every photo image view inflated by this adapter, so the list itself
     * does not keep recycled rows alive.
     */
    private List<WeakReference<CacheableImageView>> imageViews = new ArrayList<WeakReference<CacheableImageView>>();
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private boolean showHeader;
    private Context context;
    /**
     * Screen width in pixels, read once in the constructor; cells request image URLs sized to all
     * of it, half of it or a third of it.
     */
    private int displayWidth;

    public PopPhotoAdapter(Activity activity, ArrayList<PhotoObject> popList, View.OnClickListener clickListener, boolean showHeader) {
        this.inflater = activity.getLayoutInflater();
        this.popList = popList;
        this.showHeader = showHeader;
        this.clickListener = clickListener;
        context = activity;
        imageLoader = ImageLoader.getWrappedInstance(activity);

        displayWidth = DisplayUtils.instance.getDisplayWidthPx();
    }

    @Override
    public int getCount() {
        int result = 0;
        if(popList != null) {
            int count = popList.size();
            if(!showHeader) {
                // Without the header, rows of three rounded up: 7 photos give 2 + 1 = 3 rows.
                result = count / 3 + (count % 3 != 0 ? 1 : 0);
            } else {
                // header layout: one single row, three double rows, then rows of three
                if(count <= 1) {
                    // Zero photos give no rows and one photo gives only the single header row.
                    result = count;
                } else if(count > 1 && count <= 3) {
                    result = 2;
                } else if(count > 3 && count <= 5){
                    result = 3;
                } else if(count > 5 && count <= 7) {
                    result = 4;
                } else {
                    // The first four rows hold 7 photos, and the rest are grouped by three; adding
                    // 2 before the integer division rounds up, so 8 photos give 4 + 3/3 = 5 rows
                    // and 11 give 4 + 6/3 = 6.
                    result = 4 +  (count - 7 + 2) / 3;
                }
            }
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // Returns the popList index of the row's first photo, not a stable id. With the header,
        // rows 0 to 3 start at 0, 1, 3 and 5, and later rows start at 7 plus three per row, so row
        // 5 starts at (5 - 4) * 3 + 7 = 10. Without it, row n starts at 3n.
        return !showHeader ? position * 3 : 
            position == 0 ? 0 : 
                position == 1 ? 1 :
                    position == 2 ? 3 :
                        position == 3 ? 5 : (position - 4) * 3 + 7;
    }

    @Override
    public PhotoObject getItem(int position) {
        // Only the row's first photo is returned, even for rows that show two or three.
        int pos = (int) getItemId(position);

        return popList.get(pos);
    }

    @Override
    public int getViewTypeCount() {
        return !showHeader ? 1 : 3;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Row 0 is single, rows 1 to 3 are two-cell, and every other row is three-cell.
        if(showHeader) {
            if(position == 0) {
                return TYPE_ONE_CELL;
            } else if(position > 0 && position <= 3){
                return TYPE_TWO_CELL;
            }
        }

        return TYPE_THREE_CELL;
    }

    public void setShowHeader(boolean showHeader) {
        // The flag changes the row count, the grouping and the view types together, so the list is
        // invalidated instead of just told that its data changed.
        this.showHeader = showHeader;
        notifyDataSetInvalidated();
    }
    private String getLikeCount(int count) {
        return "+" + count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);

        if(viewType == TYPE_ONE_CELL) {
            convertView = getOneCellView(position, convertView);
        } else if(viewType == TYPE_TWO_CELL) {
            convertView = getTwoCellView(position, convertView);
        } else if(viewType == TYPE_THREE_CELL) {
            convertView = getThreeCellView(position, convertView);
        }

        convertView.setId(position);
        return convertView;
    }

    private View getOneCellView(int position, View convertView) {
        ViewHolder holder = null;

        // Inflation, holder lookup, click listener and weak reference happen only for a new view;
        // a recycled view keeps its holder in its tag and is only rebound below.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.pop_photo_first_lay, null);
            holder = new ViewHolder();

            holder.tvAuthor1 = (TextView) convertView.findViewById(R.id.tvAuthor);
            holder.tvLikes1 = (TextView) convertView.findViewById(R.id.tvLikeCount);

            holder.ivCenter = (CacheableImageView) convertView.findViewById(R.id.ivPhoto);
            holder.ivCenter.setOnClickListener(clickListener);

            CacheableImageView ivBadge = (CacheableImageView) convertView.findViewById(R.id.ivBadge);
            // The badge is a fixed drawable, so loading it once at inflation covers every later
            // rebind.
            imageLoader.loadImage(context.getResources(), R.drawable.ic_badge_first, ivBadge);
            
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivCenter));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int pos = (int) getItemId(position);
        // Row 0 maps to index 0, so this check fails only when the list is empty.
        if(pos < popList.size()) {
            PhotoObject photoObject = popList.get(pos);            
            IdNameObject user = photoObject.user;
            String name = user.name;
            holder.tvAuthor1.setText(name);
            holder.tvLikes1.setText(getLikeCount(photoObject.delta));
            
            final int width = displayWidth;
            final String url = photoObject.getMaxSizeUrl(width);
            imageLoader.loadImage(url, holder.ivCenter, Storage.instance.bigImageLoadingOptions);
            // The photo's popList index goes into the image view's tag, so a click on this view
            // carries the index with it.
            holder.ivCenter.setTag(pos);
        }
        return convertView;
    }
    
    private View getTwoCellView(int position, View convertView) {
        ViewHolder holder = null;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.pop_photo_second_lay, null);
            holder = new ViewHolder();

            View v = convertView.findViewById(R.id.vLeft);
            holder.tvAuthor1 = (TextView) v.findViewById(R.id.tvAuthor);
            holder.tvAuthorN1 = (TextView) v.findViewById(R.id.tvAuthor2);
            holder.tvLikes1 = (TextView) v.findViewById(R.id.tvLikeCount);
            holder.ivBadge1 = (CacheableImageView) v.findViewById(R.id.ivBadge);
            holder.ivLeft = (CacheableImageView) v.findViewById(R.id.ivPhoto);
            holder.ivLeft.setOnClickListener(clickListener);
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivLeft));

            v = convertView.findViewById(R.id.vRight);
            holder.tvAuthor2 = (TextView) v.findViewById(R.id.tvAuthor);
            holder.tvAuthorN2 = (TextView) v.findViewById(R.id.tvAuthor2);
            holder.tvLikes2 = (TextView) v.findViewById(R.id.tvLikeCount);
            holder.ivBadge2 = (CacheableImageView) v.findViewById(R.id.ivBadge);
            holder.ivRight = (CacheableImageView) v.findViewById(R.id.ivPhoto);
            holder.ivRight.setOnClickListener(clickListener);
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivRight));

            convertView.setTag(holder);
        } else {
            holder =(ViewHolder) convertView.getTag();
        }

        int pos = (int) getItemId(position);
        if(pos < popList.size()) {
            PhotoObject photoObject = popList.get(pos);            
            
            // Half-width cells ask for an image URL sized to half the display width.
            final int width = displayWidth / 2;
            final String url = photoObject.getMaxSizeUrl(width);
            imageLoader.loadImage(url, holder.ivLeft, Storage.instance.smallImageLoadingOptions);
            holder.ivLeft.setTag(pos);
            
            // Badges show only on row 1, the first two-cell row with photos 1 and 2. Other rows
            // hide them, which also clears a badge left on a recycled view.
            holder.ivBadge1.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            if(position == 1) {
                imageLoader.loadImage(context.getResources(), R.drawable.ic_badge_second, holder.ivBadge1); 
            }

            // Row 1 shows the tvAuthor view and other two-cell rows show the tvAuthor2 view. Both
            // get the same name, so whichever is visible is current.
            holder.tvAuthor1.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            holder.tvAuthorN1.setVisibility(position == 1 ? View.GONE : View.VISIBLE);

            holder.tvAuthor1.setText(popList.get(pos).user.name);
            holder.tvAuthorN1.setText(popList.get(pos).user.name);

            holder.tvLikes1.setText(getLikeCount(popList.get(pos).delta));
            
        }

        // The right cell is filled only if a second photo exists. Otherwise it is cleared and its
        // tag nulled, so a recycled view shows nothing stale.
        if(pos + 1 < popList.size()) {
            PhotoObject photoObject = popList.get(pos + 1);
            
            final int width = displayWidth / 2;
            final String url = photoObject.getMaxSizeUrl(width);
            imageLoader.loadImage(url, holder.ivRight, Storage.instance.smallImageLoadingOptions);
            holder.ivRight.setTag(pos + 1);

            // The right cell follows the same row 1 rule for its badge and author views as the
            // left cell.
            holder.ivBadge2.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            if(position == 1) {
                imageLoader.loadImage(context.getResources(), R.drawable.ic_badge_third, holder.ivBadge2);
            }

            holder.tvAuthor2.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            holder.tvAuthorN2.setVisibility(position == 1 ? View.GONE : View.VISIBLE);

            holder.tvAuthor2.setText(popList.get(pos + 1).user.name);
            holder.tvAuthorN2.setText(popList.get(pos + 1).user.name);

            holder.tvLikes2.setText(getLikeCount(popList.get(pos + 1).delta));
        } else {
            imageLoader.loadImage(null, holder.ivRight);
            holder.ivRight.setTag(null);
            holder.ivBadge2.setVisibility(View.GONE);
            holder.tvAuthor2.setText("");
            holder.tvAuthorN2.setText("");
            holder.tvLikes2.setText("");
        }

        return convertView;
    }

    private View getThreeCellView(int position, View convertView) {
        ViewHolder holder = null;

        if(convertView == null) {
            // A three-cell row also holds the lAddPhoto panel, which can take the place of the
            // left photo.
            convertView = inflater.inflate(R.layout.pop_photo_row, null);
            holder = new ViewHolder();
            holder.ivLeft = (CacheableImageView) convertView.findViewById(R.id.ivPhotoLeft);
            holder.ivLeft.setOnClickListener(clickListener);
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivLeft));
            
            holder.ivCenter = (CacheableImageView) convertView.findViewById(R.id.ivPhotoCenter);
            holder.ivCenter.setOnClickListener(clickListener);
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivCenter));

            holder.ivRight = (CacheableImageView) convertView.findViewById(R.id.ivPhotoRight);
            holder.ivRight.setOnClickListener(clickListener);
            imageViews.add(new WeakReference<CacheableImageView>(holder.ivRight));

            holder.lAddPhoto = (ViewGroup) convertView.findViewById(R.id.lAddPhoto);
            holder.lAddPhoto.setOnClickListener(clickListener);
            holder.tvAddPhoto = (TextView) convertView.findViewById(R.id.tvAddPhoto);
            // The typeface is set once at inflation because it never changes between binds.
            holder.tvAddPhoto.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
            holder.ivAddPhoto = (CacheableImageView) convertView.findViewById(R.id.ivAddPhoto);
            convertView.setTag(holder);
        } else {
            holder =(ViewHolder) convertView.getTag();
        }

        int pos = (int) getItemId(position);
        if(pos < popList.size()) {
            setUpLeftCell(holder, popList.get(pos), pos);
        } else {
            imageLoader.loadImage(null, holder.ivLeft);
            // With no photo for the left cell, the plain image state is restored, because a
            // recycled row may still show the panel.
            holder.lAddPhoto.setVisibility(View.GONE);
            holder.ivLeft.setVisibility(View.VISIBLE);
            holder.ivLeft.setTag(null);
        }

        if(pos + 1 < popList.size()) {
            setUpCell(holder.ivCenter, popList.get(pos + 1), pos + 1);
        } else {
            // Loading null clears any image left from the view's last row, and the null tag marks
            // the cell as empty.
            imageLoader.loadImage(null, holder.ivCenter);
            holder.ivCenter.setTag(null);
        }

        if(pos + 2 < popList.size()) {
            setUpCell(holder.ivRight, popList.get(pos + 2), pos + 2);
        } else {
            imageLoader.loadImage(null, holder.ivRight);
            holder.ivRight.setTag(null);
        }

        return convertView;
    }

    private void setUpLeftCell(ViewHolder holder, PhotoObject photoObject, int pos) {
        CacheableImageView iv = holder.ivLeft;
        // Entries with id -3 or -4 are drawn as the lAddPhoto panel, each with its own icon and
        // text, instead of a photo. The panel carries the index as its tag because it has the
        // click listener.
        if(photoObject.id == -3) {
            holder.ivLeft.setVisibility(View.GONE);
            holder.lAddPhoto.setVisibility(View.VISIBLE);
            holder.lAddPhoto.setTag(pos);

            ViewGroup.LayoutParams layoutParams = holder.lAddPhoto.getLayoutParams();
            // The panel height is a third of the screen width less 4dp. At 1080px wide and density
            // 3, 4dp is 12px, giving (1080 - 12) / 3 = 356px.
            layoutParams.height = (int) ((DisplayUtils.instance.getDisplayWidthPx() - DisplayUtils.instance.dpToPx(4))/3.0f);

            imageLoader.loadImage(context.getResources(), R.drawable.ic_add_photo_in_explore, holder.ivAddPhoto);
            holder.tvAddPhoto.setText(R.string.add_your_photo);
        } else if(photoObject.id == -4) {
            holder.ivLeft.setVisibility(View.GONE);
            holder.lAddPhoto.setVisibility(View.VISIBLE);
            holder.lAddPhoto.setTag(pos);

            ViewGroup.LayoutParams layoutParams = holder.lAddPhoto.getLayoutParams();
            layoutParams.height = (int) ((DisplayUtils.instance.getDisplayWidthPx() - DisplayUtils.instance.dpToPx(4))/3.0f);

            imageLoader.loadImage(context.getResources(), R.drawable.ic_story_is_over_old , holder.ivAddPhoto);
            holder.tvAddPhoto.setText(R.string.story_is_over);
        }else {
            // A real photo shows the image and hides the panel, undoing a placeholder state left
            // on a recycled row.
            holder.ivLeft.setVisibility(View.VISIBLE);
            holder.lAddPhoto.setVisibility(View.GONE);

            final int width = displayWidth / 3;
            final String url = photoObject.getMaxSizeUrl(width);
            imageLoader.loadImage(url, iv, Storage.instance.smallImageLoadingOptions);
        }

        // ivLeft gets the index as its tag in every branch, including when it is hidden behind the
        // panel.
        iv.setTag(pos);
    }

    private void setUpCell(CacheableImageView iv, PhotoObject photoObject, int pos) {
        final String url = photoObject.getMaxSizeUrl(displayWidth / 3);
        imageLoader.loadImage(url, iv, Storage.instance.smallImageLoadingOptions);
        iv.setTag(pos);
    }

    /**
     * One holder type serves all three layouts. Each layout fills only the fields it uses, and the
     * rest stay null.
     */
    private class ViewHolder {
        public TextView tvAuthor1;
        public TextView tvAuthorN1;
        public TextView tvLikes1;
        public CacheableImageView ivCenter;

        public TextView tvAuthor2;
        public TextView tvAuthorN2;
        public TextView tvLikes2;
        public CacheableImageView ivBadge1;
        public CacheableImageView ivBadge2;

        public CacheableImageView ivLeft;
        public CacheableImageView ivRight;

        public ViewGroup lAddPhoto;
        public TextView tvAddPhoto;
        public CacheableImageView ivAddPhoto;
    }
}
