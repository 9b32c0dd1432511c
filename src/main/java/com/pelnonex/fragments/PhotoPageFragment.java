/*
 * Shows one photo as a fragment. newInstance puts a PhotoObject into the fragment arguments, and
 * onCreate reads it back. onCreateView inflates the layout and makes the image view a square as
 * wide as the display. onActivityCreated runs after the view exists and asks the shared
 * ImageLoader to load the photo URL into that view with the big-image options. onDestroyView
 * clears the callback on the drawable currently shown.
 */
package com.pelnonex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;

public class PhotoPageFragment extends Fragment {

    private CacheableImageView imageView;
    /**
     * Argument key under which newInstance stores the PhotoObject and onCreate reads it back; both
     * sides must use this same key.
     */
    private static final String PHOTO_DATA_EXTRA = "resId";
    private PhotoObject photoObject;

    public static PhotoPageFragment newInstance(PhotoObject photoObject) {
        PhotoPageFragment f = new PhotoPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(PHOTO_DATA_EXTRA, photoObject);
        f.setArguments(args);
        return f;
    }

    public PhotoPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the fragment was made through the bare constructor without arguments;
        // onActivityCreated then loads nothing.
        photoObject = getArguments() != null ? (PhotoObject) getArguments().getParcelable(PHOTO_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_gallery_item, container, false);
        imageView = (CacheableImageView) v.findViewById(R.id.ivPhoto);
        // Both dimensions use the display width, so on a 1080-pixel-wide display the image area is
        // 1080 by 1080.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.instance.getDisplayWidthPx(), DisplayUtils.instance.getDisplayWidthPx()));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // imageView was assigned in onCreateView, which runs before this callback, so it is ready
        // as the load target here.
        if (photoObject != null) {
            ImageLoader.getWrappedInstance(getActivity()).loadImage(photoObject.getPhotoUrl(), imageView, Storage.instance.bigImageLoadingOptions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the callback to null stops the drawable from holding the view that is being torn
        // down as its callback. The drawable may still be kept elsewhere, for example in a cache.
        if (imageView.getDrawable() != null) {
            imageView.getDrawable().setCallback(null);
        }
    }
}
