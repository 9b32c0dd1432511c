/*
 * Turns a list of feed items into rows for a list view: each user-likes item becomes a title row,
 * one row per three liked photos and a divider, all kept as FeedLikesObject entries in one flat
 * list. getItemViewType maps each entry to a view type, and getView reuses views of that type
 * through holders kept in the view tags. Row views load thumbnails through the image loader and
 * store the adapter position in each image's tag and the index within the row in its id.
 * onLikeClick reads both back to open the photo viewer at the right photo. Clicking a user name in
 * a title opens that user's profile.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserLikesObject;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.Glim.UserSpan;

import java.util.ArrayList;
import java.util.List;

public class FeedLikesAdapter extends BaseAdapter {
    private static final String TAG = "whp.FeedLikesAdapter";
    /**
     * Adapter view types start at 1 so that 0 is left for entries whose type id is not recognised;
     * these values differ from the FeedLikesObject type ids.
     */
    private static final int TYPE_UNKNOWN   = 0;
    private static final int TYPE_TITLE     = 1;
    private static final int TYPE_ROW       = 2;
    private static final int TYPE_DIVIDER   = 3;
    private static final int PHOTOS_IN_ROW  = 3;

    private Activity activity;
    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    private List<FeedLikesObject> items;
	/**
	 * Shared by every updateTitleView call and emptied at its start, so it is only valid during
	 * one call on the UI thread.
	 */
	private StringBuilder actionBuilder=new StringBuilder();
	private final int defaultUserNameColor;
	private Typeface helvetica;
    private int displayWidth;
    public  boolean fling = false;
    private AdapterScrollDetector scrollDetector;


    public FeedLikesAdapter(Activity context, AdapterScrollDetector scrollDetector) {
        activity        = context;
        inflater        = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.scrollDetector = scrollDetector;
        mImageLoader    = ImageLoader.getWrappedInstance(activity);
		defaultUserNameColor = context.getResources().getColor(R.color.red_author_text);
        helvetica = Storage.instance.getTypefaceHelvetica();
        displayWidth=DisplayUtils.instance.getDisplayWidthPx();
    }

    protected Context getContext() {
        return activity;
    }

    /**
     * Appends to the existing entries rather than replacing them, so repeated calls extend the
     * list; feed items of any type id other than 1 are skipped.
     */
    public void addLikes(List<PhotoFeedItemObject> items) {
        if (this.items == null) this.items = new ArrayList<FeedLikesObject>();

        for (PhotoFeedItemObject obj : items) {
            if(obj.getTypeId() == 1){ // user likes type

                UserLikesObject ulo = obj.userLikes;
                FeedLikesObject item = new FeedLikesObject(ulo, FeedLikesObject.TYPE_TITLE);
                this.items.add(item);

                int photoCount = ulo.photos.size();
                // Makes ceil(photoCount / 3) rows: with 7 photos, i = 0, 1 and 2 pass (0, 3, 6 <
                // 7) and i = 3 stops (9 >= 7). With no photos, only the title and the divider are
                // added.
                for(int i = 0; i * FeedLikesAdapter.PHOTOS_IN_ROW < photoCount; i++){
                    item = new FeedLikesObject(ulo, FeedLikesObject.TYPE_ROW, i);
                    this.items.add(item);
                }

                item = new FeedLikesObject(ulo, FeedLikesObject.TYPE_DIVIDER);
                this.items.add(item);
            }
        }
    }

    public void clear(){
        if(items != null) items.clear();
    }

    @Override
    public int getCount() {
        // Zero before the first addLikes, since items is created lazily there.
        return items == null ? 0 : items.size();
    }

    @Override
    public FeedLikesObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Counts the photos shown by row entries at positions from start up to but not including
     * offset; title and divider entries add nothing.
     */
    public int getLikeCount(int start, int offset){

        int count = 0;
        for (int i = start; i < offset;i++)
        {
            FeedLikesObject obj = getItem(i);
            if(obj.getTypeId() == FeedLikesObject.TYPE_ROW){
                UserLikesObject ulo = obj.getUserLikesObject();
                int pos = obj.getRow();
                int photoCount = ulo.photos.size();
                int start2 = pos * FeedLikesAdapter.PHOTOS_IN_ROW;
                // Clamps the last row to the photo count: with 7 photos, row 2 gives start2 = 6
                // and 6 + 3 = 9 >= 7, so offset2 = 7 and that row adds 1.
                int offset2 = start2 + FeedLikesAdapter.PHOTOS_IN_ROW >= photoCount ? photoCount : start2 + FeedLikesAdapter.PHOTOS_IN_ROW;
                count += offset2 - start2;
            }
        }
        return count;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem throws if position is out of range; a null entry is only logged, and null is
        // returned as the row view.
        FeedLikesObject item = getItem(position);
        View rowView = null;

        if (item == null) {
            Log.e(TAG, "item is null!. pos = " + position);
        } else {

            int viewType = getItemViewType(position);
            // A recycled convertView always comes from the same view type, so its tag can be cast
            // to the holder that matches this case.
            switch (viewType){
                case TYPE_TITLE:
                    if(convertView == null) {
                        convertView = createTitleView();
                    }
                    ViewHolderTitle holderTitle = (ViewHolderTitle)convertView.getTag();
                    updateTitleView(item, holderTitle, position);
                    break;

                case TYPE_ROW:
                    if(convertView == null) {
                        convertView = createRowView();
                    }
                    ViewHolderRow rowHolder = (ViewHolderRow)convertView.getTag();
                    updateRowView(item, rowHolder, position);
                    break;

                case TYPE_DIVIDER:
                    if(convertView == null) {
                        convertView = createDividerView();
                    }
                    break;
                case TYPE_UNKNOWN:
                default:
                    if(convertView == null) {
                        convertView = new View(getContext());
                        convertView.setVisibility(View.GONE);
                    }
                    break;
            }
            // The row view's id is set to its adapter position on every bind, whether the view is
            // new or recycled.
            if(convertView != null) convertView.setId(position);
            rowView = convertView;
        }

        return rowView;

    }

    @Override
    public int getViewTypeCount() {
        // The list view needs every value from getItemViewType to fall in 0..3, and TYPE_UNKNOWN
        // through TYPE_DIVIDER cover exactly that range.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int type = getItem(position).getTypeId();
        int result = FeedLikesAdapter.TYPE_UNKNOWN;
        switch (type){
            case FeedLikesObject.TYPE_TITLE: {
                result = FeedLikesAdapter.TYPE_TITLE;
                break;
            }
            case FeedLikesObject.TYPE_ROW: {
                result = FeedLikesAdapter.TYPE_ROW;
                break;
            }
            case FeedLikesObject.TYPE_DIVIDER: {
                result = FeedLikesAdapter.TYPE_DIVIDER;
                break;
            }
        }
        return result;
    }

    private View createTitleView(){
        View v = inflater.inflate(R.layout.feed_like_title, null);
        ViewHolderTitle viewHolder = new ViewHolderTitle();
        viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvText);
        // The link movement method lets the user span in the title receive taps.
        viewHolder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.tvTitle.setTypeface(helvetica);
        v.setTag(viewHolder);
        return v;
    }

    private View createDividerView(){
        View v = inflater.inflate(R.layout.feed_like_divider, null);
        return v;
    }

    private View createRowView(){
        View v = inflater.inflate(R.layout.feed_like_item, null);
        ViewHolderRow viewHolder = new ViewHolderRow();
        viewHolder.ivLikes1 = (CacheableImageView) v.findViewById(R.id.ivLike1);
        viewHolder.ivLikes2 = (CacheableImageView) v.findViewById(R.id.ivLike2);
        viewHolder.ivLikes3 = (CacheableImageView) v.findViewById(R.id.ivLike3);
        v.setTag(viewHolder);
        return v;
    }

    /**
     * Builds text of the form name, a space, the liked label, the photo count, then the photos
     * label. Only the first name-length characters get the user span, so only the name can be
     * tapped. Entries with missing user or photos data leave the recycled text as it was.
     */
    private void updateTitleView(FeedLikesObject itemObject, ViewHolderTitle holder, int position){
        if(holder != null && itemObject != null && itemObject.getUserLikesObject() != null && itemObject.getUserLikesObject().user != null && itemObject.getUserLikesObject().photos != null) {
            UserLikesObject obj = itemObject.getUserLikesObject();
            actionBuilder.delete(0, actionBuilder.length());
            actionBuilder.append(obj.user.name).append(" ")
                    .append(Storage.instance.getString(R.string.liked__TimeLineLikeLeftRow_java))
                    .append(obj.photos.size())
                    .append(Storage.instance.getString(R.string._photos_TimeLineLikeLeftRow_java));

            int startUserSpan=0;
            int endUserSpan=obj.user.name.length();


            Spannable description = new SpannableStringBuilder(actionBuilder);

            UserSpan userSpan;
            // Users marked awesome who have awesomness data get a span from GlimmerAnimations,
            // which also receives the scroll detector and the text view. All other users get a
            // plain span in the default red name colour.
            if ((obj.user.isAwesome() && obj.user.awesomness != null)) {
                userSpan = GlimmerAnimations.startSpanGlimEffect(scrollDetector,holder.tvTitle,obj.user.awesomness,defaultUserNameColor,userSpanClickListener);
            } else {
                userSpan = new UserSpan(defaultUserNameColor,userSpanClickListener);
            }
            description.setSpan(userSpan, startUserSpan, endUserSpan, 0);
            holder.tvTitle.setText(description, TextView.BufferType.SPANNABLE);

            // Stores the user id as a Long in the text view's tag.
            holder.tvTitle.setTag(Long.valueOf(obj.user.id));
        }
    }

    /**
     * Opens the profile of the tapped user id and sets a slide-in-from-right transition for the
     * new activity.
     */
    UserSpan.UserClickListener userSpanClickListener= new UserSpan.UserClickListener() {
		
		@Override
		public void onClick(long id) {
			getContext().startActivity(Intents.showProfileIntent(getContext(), id));
            activity.overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
		}
	};


    /**
     * Shows the row's slice of photos across three image views and clears the image and click
     * listener of any view that has no photo. The tag and id set on each image are what
     * onLikeClick depends on.
     */
    private void updateRowView(FeedLikesObject itemObject, final ViewHolderRow holder, final int position){
        if(holder != null && itemObject != null && itemObject.getUserLikesObject() != null && itemObject.getUserLikesObject().user != null && itemObject.getUserLikesObject().photos != null) {

            UserLikesObject obj = itemObject.getUserLikesObject();

            int photoCount = obj.photos.size();
            final int pos = itemObject.getRow();
            int start = pos * FeedLikesAdapter.PHOTOS_IN_ROW;
            // Same clamping as getLikeCount: with 7 photos, row 2 takes subList(6, 7), which holds
            // one photo.
            int offset = ( start + FeedLikesAdapter.PHOTOS_IN_ROW ) >  photoCount ? photoCount : start + FeedLikesAdapter.PHOTOS_IN_ROW;
            List<PhotoObject> photos = obj.photos.subList(start, offset);


            if(photos.size() > 0) {
                final PhotoObject p = photos.get(0);
                // A white background shows while the image loads, and the load callback clears it.
                holder.ivLikes1.setBackgroundResource(R.color.white);
                holder.ivLikes1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLikeClick(v);
                    }
                });
                holder.ivLikes1.setTag(position);
                // The id is the index inside the row (0 to 2), not a layout id, so findViewById on
                // this row can no longer find this image view by R.id.ivLike1.
                holder.ivLikes1.setId(0);

                // Asks for a URL sized to one third of the display width, for example 360 for a
                // 1080 px display.
                int minSide=displayWidth/PHOTOS_IN_ROW;
                String url=p.getMaxSizeUrl(minSide);

                mImageLoader.loadImage(url, holder.ivLikes1, Storage.instance.smallImageLoadingOptions, new ImageLoader.SimpleOnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(CacheableBitmapDrawable bitmap) {
                            holder.ivLikes1.setBackgroundResource(0);
                        }
                    });
            } else {
                holder.ivLikes1.setImageDrawable(null);
                holder.ivLikes1.setOnClickListener(null);
            }
            if(photos.size() > 1) {
                final PhotoObject p = photos.get(1);
                holder.ivLikes2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLikeClick(v);
                    }
                });
                holder.ivLikes2.setTag(position);
                holder.ivLikes2.setId(1);
                int minSide=displayWidth/PHOTOS_IN_ROW;
                String url=p.getMaxSizeUrl(minSide);
                mImageLoader.loadImage(url, holder.ivLikes2, Storage.instance.smallImageLoadingOptions, new ImageLoader.SimpleOnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(CacheableBitmapDrawable bitmap) {
                            holder.ivLikes2.setBackgroundResource(0);
                        }
                    });

            } else {
                holder.ivLikes2.setImageDrawable(null);
                holder.ivLikes2.setOnClickListener(null);
            }
            if(photos.size() > 2) {
                final PhotoObject p = photos.get(2);
                holder.ivLikes3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLikeClick(v);
                    }
                });
                holder.ivLikes3.setTag(position);
                holder.ivLikes3.setId(2);
                int minSide=displayWidth/PHOTOS_IN_ROW;
                String url=p.getMaxSizeUrl(minSide);
                mImageLoader.loadImage(url, holder.ivLikes3, Storage.instance.smallImageLoadingOptions, new ImageLoader.SimpleOnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(CacheableBitmapDrawable bitmap) {
                            holder.ivLikes3.setBackgroundResource(0);
                        }
                    });

            } else {
                holder.ivLikes3.setImageDrawable(null);
                holder.ivLikes3.setOnClickListener(null);
            }

        }

    }

    private void onLikeClick(View v) {
        Object tag = v.getTag();
        // A missing or non-Integer tag falls back to position 0.
        int position = 0;
        if(tag != null && tag instanceof Integer) {
            position = (Integer)tag;
        }
        // the view id holds the index inside the row
        int positionInRow = v.getId();
        FeedLikesObject feedLikesObject = getItem(position);
        UserLikesObject userLikesObject = feedLikesObject.getUserLikesObject();
        ArrayList<PhotoObject> photos = (ArrayList<PhotoObject>) userLikesObject.photos;
        // Converts the row and in-row index to an index in the user's full photo list: row 2,
        // index 1 gives 2 * 3 + 1 = 7.
        int positionInList = feedLikesObject.getRow() * PHOTOS_IN_ROW + positionInRow;
        // The whole photo list is passed together with the start index, so the viewer can move
        // between all of the user's liked photos.
        Intent intent = Intents.showPhotoViewIntent(activity, photos, positionInList, -2);
        activity.startActivity(intent);
    }

    private static class ViewHolderTitle{
        public TextView tvTitle;
    }

    private static class ViewHolderRow{
        public CacheableImageView ivLikes1;
        public CacheableImageView ivLikes2;
        public CacheableImageView ivLikes3;
    }

    /**
     * One flat list entry: a title, a photo row or a divider, each pointing at the same
     * UserLikesObject. row is only set by the three-argument constructor and stays 0 for titles
     * and dividers.
     */
    public static class FeedLikesObject{
        private final static int TYPE_TITLE = 0;
        private final static int TYPE_ROW = 1;
        private final static int TYPE_DIVIDER = 2;

        private final UserLikesObject mUserLikesObject;
        private final int typeId;
        private int row;

        public FeedLikesObject(UserLikesObject obj, int typeId){
            this.mUserLikesObject = obj;
            this.typeId = typeId;
        }

        public FeedLikesObject(UserLikesObject obj, int typeId, int row){
            this.mUserLikesObject = obj;
            this.typeId = typeId;
            this.row = row;
        }

        public int getTypeId(){
            return typeId;
        }

        public UserLikesObject getUserLikesObject(){
            return mUserLikesObject;
        }

        public int getRow(){
            return this.row;
        }

    }


}
