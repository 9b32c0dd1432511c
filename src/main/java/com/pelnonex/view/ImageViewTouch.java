package com.pelnonex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The served ImageViewTouch (it.sephiroth imagezoom 2.2.2) with the members the publish screen's
 * crop image calls that this version lacks: the ignoreTouch switch, fit-to-screen, setting a
 * bitmap with a display matrix, and the crop area with the part of the bitmap it shows.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    /** While true, touches leave the image as it is. */
    public boolean ignoreTouch;

    private RectF mCropRect;

    public ImageViewTouch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning before super means no zoom, pan or gesture state changes while touches are
        // ignored. Returning false also leaves the touch unconsumed.
        return !ignoreTouch && super.onTouchEvent(event);
    }

    /** true: the image is scaled to fit the view, up or down; false: it is shown at its size. */
    public void setFitToScreen(final boolean fitToScreen) {
        setDisplayType(fitToScreen ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean reset) {
        setImageBitmap(bitmap, reset, null);
    }

    /**
     * Shows the bitmap with the given zoom and pan (a display matrix, as getDisplayMatrix gives;
     * null for none). Without reset the current zoom and pan are kept instead.
     */
    public void setImageBitmap(final Bitmap bitmap, final boolean reset, final Matrix matrix) {
        setImageBitmap(bitmap, reset ? matrix : getDisplayMatrix(), ZOOM_INVALID, ZOOM_INVALID);
    }

    /** The crop area, in view coordinates. */
    public void setCropHeight(final RectF cropRect) {
        // The rect is copied, so later changes to the caller's rect do not move the crop area.
        mCropRect = new RectF(cropRect);
    }

    /**
     * The part of the bitmap inside the crop area (the whole view if none is set), in bitmap
     * pixels; empty while no image is shown or laid out.
     */
    public RectF getVisibleRect() {
        final Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return new RectF();
        }
        // The work is done on a copy, so mCropRect stays in view coordinates.
        final RectF rect = mCropRect != null ? new RectF(mCropRect) : new RectF(0, 0, getWidth(), getHeight());
        final Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels. For example, with the image at
        // scale 2 and no pan, view rect 0,0,100,100 becomes 0,0,50,50. A matrix that cannot be
        // inverted gives an empty rect.
        if (!getImageViewMatrix().invert(inverse)) {
            return new RectF();
        }
        inverse.mapRect(rect);
        // intersect clips the rect in place only when the two overlap, so a crop area lying wholly
        // off the image returns a new empty rect.
        if (!rect.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) {
            return new RectF();
        }
        return rect;
    }
}
