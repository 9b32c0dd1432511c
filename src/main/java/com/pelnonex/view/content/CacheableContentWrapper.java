/*
 * Makes any Content cacheable by delegation: drawing, sizes, scale, bounds, the canvas-transform
 * flag and default sizes all go to the wrapped object. Key and reference counters come from
 * CacheableComposeContent. The subclasses shown supply memory size, validity and recycle locking.
 * Rotation is not forwarded: getRotate and setRotate act on the wrapper's own field.
 */
package com.pelnonex.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.pelnonex.view.ContentView;

import org.jetbrains.annotations.NotNull;

public abstract class CacheableContentWrapper extends CacheableComposeContent {

    private Content mWrappedContent;

    protected CacheableContentWrapper(String url, String key, Content content) {
        super(url, key);
        mWrappedContent = content;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mWrappedContent.onDraw(canvas);
    }

    @Override
    public int getWidth() {
        return mWrappedContent.getWidth();
    }

    @Override
    public int getHeight() {
        return mWrappedContent.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mWrappedContent.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mWrappedContent.getIntrinsicHeight();
    }

    @Override
    public void setScale(float scale) {
        mWrappedContent.setScale(scale);
    }

    @Override
    public float getScale() {
        return mWrappedContent.getScale();
    }

    @Override
    public void onAttached(ContentView view) {
        // The wrapped content records the view first. A duplicate attach throws there, before the
        // wrapper's own view list and display counter change.
        mWrappedContent.onAttached(view);
        super.onAttached(view);
    }

    @Override
    public void onDetached(ContentView view) {
        mWrappedContent.onDetached(view);
        super.onDetached(view);
    }

    @Override
    @NotNull
    public RectF getBounds() {
        // Returns the wrapped object's own RectF, so edits to it change the wrapped content's
        // bounds.
        RectF r = mWrappedContent.getBounds();
        if (r != null) {
            return r;
        } else {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", new Object[]{"com/pelnonex/view/content/CacheableContentWrapper", "getBounds"}));
        }
    }

    @Override
    public void setBounds(@NotNull RectF bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"bounds", "com/pelnonex/view/content/CacheableContentWrapper", "setBounds"}));
        }
        mWrappedContent.setBounds(bounds);
    }

    /**
     * draw is forwarded as well, so the wrapped content applies its own scale and translation
     * around its onDraw. The wrapper's inherited scale and bounds fields stay unused.
     */
    @Override
    public void draw(Canvas canvas) {
        mWrappedContent.draw(canvas);
    }

    @Override
    protected void setUsingCanvasEdition(boolean isUsingCanvasEdition) {
        mWrappedContent.setUsingCanvasEdition(isUsingCanvasEdition);
    }

    @Override
    protected boolean isUsingCanvasEdition() {
        return mWrappedContent.isUsingCanvasEdition();
    }

    /**
     * Gives subclasses the inner content, for example to reach the drawable of a DrawableContent.
     */
    public Content getBaseContent() {
        return mWrappedContent;
    }

    @Override
    public void setDefaultWidth(int defaultWidth) {
        mWrappedContent.setDefaultWidth(defaultWidth);
    }

    @Override
    public void setDefaultHeight(int defaultHeight) {
        mWrappedContent.setDefaultHeight(defaultHeight);
    }

    @Override
    public String toString() {
        return "CacheableContentWrapper{" +
                "mWrappedContent=" + mWrappedContent +
                '}';
    }
}
