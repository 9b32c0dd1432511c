/*
 * Lets a bitmap drawable act as cacheable content. It wraps a CacheableBitmapDrawable in a
 * DrawableContent, which does the drawing through the wrapper. All cache bookkeeping (memory size,
 * key, validity, display and cache flags, recycle lock) goes to that drawable instead of the
 * counters inherited from CacheableComposeContent.
 */
package com.pelnonex.view.content;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.ContentLruCache;

import org.jetbrains.annotations.NotNull;

public class CacheableBitmapContent extends CacheableContentWrapper {

    private static final String TAG = "plague.CacheableBitmapContent";

    private final CacheableBitmapDrawable mDrawable;

    public CacheableBitmapContent(String url, String key, Resources res, Bitmap bitmap, ContentLruCache.RecyclePolicy recyclePolicy) {
        // The drawable is built in a static helper because no statement can run before the super
        // call.
        super(url, key, createDrawableContent(url, key, res, bitmap, recyclePolicy));
        // Reads the drawable back from the wrapped content, so this field and the wrapper share
        // one object.
        mDrawable = (CacheableBitmapDrawable) ((DrawableContent)getBaseContent()).getDrawable();
    }

    /**
     * Reuses an existing drawable; a null drawable makes DrawableContent throw
     * IllegalArgumentException.
     */
    public CacheableBitmapContent(String url, String key, @NotNull CacheableBitmapDrawable drawable) {
        super(url, key, new DrawableContent(drawable));
        mDrawable = (CacheableBitmapDrawable) ((DrawableContent)getBaseContent()).getDrawable();
    }

    private static DrawableContent createDrawableContent(String url, String key, Resources res, Bitmap bitmap, ContentLruCache.RecyclePolicy recyclePolicy) {
        CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(url, key, res, bitmap, recyclePolicy);
        return new DrawableContent(drawable);
    }

    @Override
    public int getMemorySize() {
        return mDrawable.getMemorySize();
    }

    @Override
    public String getKey() {
        // Overrides the key stored by the base constructor, so the drawable's key wins over the
        // key argument.
        return mDrawable.getKey();
    }

    @Override
    public boolean hasValidContent() {
        return mDrawable.hasValidContent();
    }

    @Override
    public boolean isBeingDisplayed() {
        return mDrawable.isBeingDisplayed();
    }

    @Override
    public boolean isReferencedByCache() {
        return mDrawable.isReferencedByCache();
    }

    /**
     * CacheableComposeContent calls setBeingUsed on attach and detach, so view attachment is
     * counted by the drawable instead of mDisplayingCount.
     */
    @Override
    public void setBeingUsed(boolean beingUsed) {
        mDrawable.setBeingUsed(beingUsed);
    }

    @Override
    public void setCached(boolean isInTheCache) {
        mDrawable.setCached(isInTheCache);
    }

    @Override
    public void lockRecycle(boolean lock) {
        mDrawable.lockRecycle(lock);
    }
}
