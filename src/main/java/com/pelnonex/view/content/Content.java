/*
 * Base for items drawn in a ContentView. It holds scale, bounds, rotation and an optional default
 * size. draw saves the canvas and, unless the subclass turns it off, scales and translates it so
 * onDraw works in unscaled local coordinates, then restores. It tracks the views it is attached to
 * and rejects duplicate attaches and unmatched detaches. Setting a default width or height
 * rescales defaultScale so the content fits that size.
 */
package com.pelnonex.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.pelnonex.view.ContentView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class Content {

    /**
     * -1 marks an unset default size. It makes the computed scale factor negative, and
     * setupDefaultScale treats that as absent.
     */
    protected static int INVALID_DEFAULT_VALUE = -1;

    /**
     * Attach checks views by identity, but detach uses List.contains, which compares with equals.
     */
    protected List<ContentView> mViews = new ArrayList<ContentView>();

    protected float mScaleFactor = 1.0f;

    protected RectF mBounds = new RectF();

    protected float mRotate;

    protected float defaultScale = 1.0f;

    protected int defaultWidth = INVALID_DEFAULT_VALUE;
    protected int defaultHeight = INVALID_DEFAULT_VALUE;

    private boolean mIsUsingCanvasEdition = true;

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getIntrinsicWidth();

    public abstract int getIntrinsicHeight();

    protected abstract void onDraw(Canvas canvas);

    public void setScale(float scale) {
        mScaleFactor = scale;
    }

    public float getScale() {
        return mScaleFactor;
    }

    public void onAttached(ContentView view) {
        for (ContentView v : mViews) {
            if (v == view) {
                throw new IllegalStateException("Content has already been attached to this view: " + v);
            }
        }
        mViews.add(view);
    }

    public void onDetached(ContentView view) {
        if (mViews.contains(view)) {
            mViews.remove(view);
        } else {
            throw new IllegalStateException("Illegal state of content: it can be already detached or not attached yet to View: " + view);
        }
    }

    @NotNull
    public RectF getBounds() {
        RectF r = mBounds;
        if (r != null) {
            return r;
        } else {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", new Object[]{"com/pelnonex/view/content/Content", "getBounds"}));
        }
    }

    public void setBounds(@NotNull RectF bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"bounds", "com/pelnonex/view/content/Content", "setBounds"}));
        }
        mBounds = bounds;
    }

    public float getRotate() {
        return mRotate;
    }

    public void setRotate(float mRotate) {
        this.mRotate = mRotate;
    }

    public void draw(Canvas canvas) {

        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // Subclasses that place themselves turn this off; DrawableContent does, because it sets
        // its drawable's bounds instead.
        if (mIsUsingCanvasEdition) {
            canvas.scale(mScaleFactor * defaultScale, mScaleFactor * defaultScale);
            // Translation after scaling is in scaled units, so bounds are divided by the total
            // scale. Example: scale 2, defaultScale 1, left 100 gives a translate of 50 units,
            // which lands at 100 px.
            canvas.translate(mBounds.left / mScaleFactor / defaultScale, mBounds.top / mScaleFactor / defaultScale);
        }

        onDraw(canvas);

        canvas.restore();
    }

    protected void setUsingCanvasEdition(boolean isUsingCanvasEdition) {
        mIsUsingCanvasEdition = isUsingCanvasEdition;
    }

    protected boolean isUsingCanvasEdition() {
        return mIsUsingCanvasEdition;
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        setupDefaultScale();
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        setupDefaultScale();
    }

    private void setupDefaultScale() {

        // With a size of 0, float division gives infinity instead of throwing.
        float widthScaleFactor = (float) defaultWidth * 1.0f / (float) getWidth();
        float heightScaleFactor = (float) defaultHeight * 1.0f / (float) getHeight();

        if ((widthScaleFactor <= 0) && (heightScaleFactor <= 0)) {
            // Resets to 1 when both defaults are unset or non-positive.
            defaultScale = 1.0f;
        } else {
            if (widthScaleFactor <= 0) {
                // Multiplies instead of assigning, because in DrawableContent getWidth already
                // includes the current defaultScale and mScaleFactor, so the product lands on the
                // target size.
                defaultScale *= heightScaleFactor;
            } else if (heightScaleFactor <= 0) {
                defaultScale *= widthScaleFactor;
            } else {
                // Example: content 200x100, default size 100x100 gives factors 0.5 and 1.0. The
                // minimum, 0.5, halves defaultScale so the content fits both limits.
                defaultScale *= Math.min(widthScaleFactor, heightScaleFactor);
            }
        }

        // Re-applies the current scale, so subclasses that react to setScale see the change;
        // DrawableContent updates its drawable bounds.
        setScale(mScaleFactor);
    }

    @Override
    public String toString() {
        return "Content{" +
                "mScaleFactor=" + mScaleFactor +
                ", mBounds=" + mBounds +
                ", mRotate=" + mRotate +
                ", defaultScale=" + defaultScale +
                ", defaultWidth=" + defaultWidth +
                ", defaultHeight=" + defaultHeight +
                '}';
    }

}
