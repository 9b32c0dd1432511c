/*
 * Adapts an Android Drawable to Content. Drawing is delegated to the drawable, which is placed by
 * keeping its bounds equal to the content bounds instead of by canvas transforms. Reported width
 * and height are the intrinsic size multiplied by both scale factors.
 */
package com.pelnonex.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;

public class DrawableContent extends Content {

    private static final String TAG = "plague.DrawableContent";
    private static final boolean DEBUG = false;

    private Drawable mDrawable;
    private String mContentDescription;

    public String getContentDescription() {
        return mContentDescription;
    }

    public void setContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    public DrawableContent(@NotNull Drawable drawable) {
        if (drawable != null) {
            mDrawable = drawable;
            // Turns off Content.draw's scale and translate, since the drawable's own bounds place
            // it.
            setUsingCanvasEdition(false);
        } else {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"drawable", "com/pelnonex/view/content/DrawableContent", "<init>"}));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public int getWidth() {
        // Example: intrinsic width 120, scale 1.5, defaultScale 0.5 gives 90. A drawable with no
        // intrinsic size reports -1, which gives a negative width.
        return (int)(mDrawable.getIntrinsicWidth() * mScaleFactor * defaultScale);
    }

    @Override
    public int getHeight() {
        return (int)(mDrawable.getIntrinsicHeight() * mScaleFactor * defaultScale);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setBounds(@NotNull RectF bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"bounds", "com/pelnonex/view/content/DrawableContent", "setBounds"}));
        }
        super.setBounds(bounds);
        setDrawableBounds();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // Scale is not part of the drawable bounds. This call still re-syncs them, which also
        // picks up edits made through the RectF returned by getBounds.
        setDrawableBounds();
    }


    private void setDrawableBounds() {

        // The casts truncate toward zero, so 10.7 becomes 10.
        int left = (int) mBounds.left;
        int top = (int) mBounds.top;
        int right = (int) mBounds.right;
        int bottom = (int) mBounds.bottom;

        mDrawable.setBounds(left, top, right, bottom);
    }

}
