package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pelnonex.R;

/**
 * One tile of the approve photos tape: the approve_photo_item layout (ivPhoto, ivIcon,
 * ivAttention, frame, vDiagram, tvDebug) inflated into this frame. ApprovePhotoController binds
 * it to a photo; it must sit in an Activity, which the controller starts screens from.
 */
public class ApprovePhotoView extends FrameLayout {

    public ApprovePhotoView(final Context context) {
        this(context, null);
    }

    public ApprovePhotoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Passing this frame as root with attachToRoot true makes the layout's views direct
        // children of this frame, with no extra root view to add.
        LayoutInflater.from(context).inflate(R.layout.approve_photo_item, this, true);
    }
}
