/*
 * Feeds a list or grid of PhotoObjects, with an optional add-photo cell at position 0. Photo cells
 * are ApprovePhotoViews, each driven by an ApprovePhotoController kept in the view tag. The
 * add-photo cell shows a plus image, and a click reports the current story id to the registered
 * OnAddPhotoClickListener. The story id, icon, clickability and add-photo setters take effect only
 * for views bound after they change, and setPhotos is the only one that refreshes the list.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.controllers.ApprovePhotoController;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.ApprovePhotoView;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class ApprovePhotoAdapter extends BaseAdapter {
    private static final String TAG = "whp.ApprovePhotoAdapter";
    private static final boolean DEBUG = false;

    /**
     * View types used by getItemViewType; getViewTypeCount reports both, so a recycled view only
     * returns for its own layout.
     */
    private static final int TYPE_ADD_PHOTO = 0;
    private static final int TYPE_PHOTO = 1;

    private static final int POSITION_ADD_PHOTO = 0;

    private Activity mActivity;

    private ArrayList<PhotoObject> mPhotos = new ArrayList<PhotoObject>();

    private OnAddPhotoClickListener mListener;
    private int mStoryId = -1;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;
    private Resources res;

    /**
     * Decides whether position 0 is the add-photo cell, which shifts every photo position by one.
     */
    private boolean mAddPhotoAbility = true;
    private boolean mIsShowStoryIcons = false;
    private boolean mIsApprovePhotoClickable = true;
    private int mFirstViewHash = -1;

    public interface OnAddPhotoClickListener {
        void onAddPhotoClick(int storyId);
    }

    public ApprovePhotoAdapter(Activity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(activity);
        res = activity.getResources();
    }

    public void setOnAddPhotoClickListener(OnAddPhotoClickListener listener) {
        mListener = listener;
    }

    public void setShowStoryIcons(boolean showStoryIcons) {
        mIsShowStoryIcons = showStoryIcons;
    }

    public void setAddPhotoAbility(boolean addPhotoAbility) {
        mAddPhotoAbility = addPhotoAbility;
    }

    public void setStoryId(int storyId) {
        mStoryId = storyId;
    }

    public void setPhotos(ArrayList<PhotoObject> photos) {
        mPhotos = photos;
        this.notifyDataSetInvalidated();
    }

    public void setApprovePhotoClickable(boolean approvePhotoClickable) {
        mIsApprovePhotoClickable = approvePhotoClickable;
    }

    @Override
    public int getCount() {
        // Adds one cell for add-photo: 3 photos give a count of 4.
        return mAddPhotoAbility ? mPhotos.size() + 1 : mPhotos.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mAddPhotoAbility && position == POSITION_ADD_PHOTO ? TYPE_ADD_PHOTO : TYPE_PHOTO;
    }

    @Override
    public PhotoObject getItem(int position) {
        // With the add-photo cell, position 0 maps to null and position n to photo n-1, so
        // position 2 returns mPhotos.get(1); without it, positions map directly.
        return mAddPhotoAbility ? (position == POSITION_ADD_PHOTO ? null : mPhotos.get(position - 1)) : mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Nullable
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_ADD_PHOTO) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.story_info_add_photo, parent, false);
            }
            // The cast requires the root of story_info_add_photo to be a CacheableImageView.
            CacheableImageView ivAddPhoto = (CacheableImageView) convertView;
            // A recycled cell keeps its image, so the plus icon is loaded only once per view.
            if (ivAddPhoto.getDrawable() == null) {
                mImageLoader.loadImage(res, R.drawable.ic_plus, ivAddPhoto);
            }
            ivAddPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mStoryId is read at click time, so a story id set after binding is the one
                    // reported.
                    addPhotoToStory(mStoryId);
                }
            });
        } else {
            if (convertView == null) {
                convertView = new ApprovePhotoView(mActivity);
                ApprovePhotoController controller = new ApprovePhotoController((ApprovePhotoView) convertView);
                // The icon setting is applied only when the view and controller are first built;
                // recycled views keep the value they were built with.
                controller.setShowIcons(mIsShowStoryIcons);
                convertView.setTag(controller);
            }
            ApprovePhotoController controller = (ApprovePhotoController) convertView.getTag();
            // Clickability and the photo are applied on every bind, because a recycled view may
            // have shown another photo.
            controller.setClickable(mIsApprovePhotoClickable);
            PhotoObject photoObject = getItem(position);
            controller.setPhotoObject(photoObject);
        }
        return convertView;
    }

    private void addPhotoToStory(int idStory) {
        if (mListener != null) {
            mListener.onAddPhotoClick(idStory);
        }
    }
}
