package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A BitmapDrawable that counts the views showing it and the caches holding it. Once both counts
 * are zero and it is not locked, its bitmap is released: recycled when the recycle policy allows
 * it, otherwise only dropped from the bitmap factory's bookkeeping. Content that has been shown
 * waits {@link Constants#UNUSED_DRAWABLE_RECYCLE_DELAY_MS} first, since a view may take it again.
 */
public class CacheableBitmapDrawable extends BitmapDrawable implements CacheableContent
{
    /**
     * One main-thread handler for all drawables, so delayed checks and counts run on the main
     * thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final String mUrl;
    private final String mKey;
    private final ContentLruCache.RecyclePolicy mRecyclePolicy;

    private int mDisplayingCount;
    private int mCacheCount;
    private boolean mHasBeenDisplayed;
    private boolean mLockRecycle;
    private boolean mReleased;
    private Runnable mCheckStateRunnable;

    public CacheableBitmapDrawable(String url, String key, Resources resources, Bitmap bitmap,
                                   ContentLruCache.RecyclePolicy recyclePolicy)
    {
        super(resources, bitmap);
        mUrl = url;
        mKey = key;
        mRecyclePolicy = recyclePolicy;
    }

    @Override
    public int getMemorySize()
    {
        Bitmap bitmap = getBitmap();
        // Bytes held by the pixels. For example, rowBytes 400 and height 50 give 20000.
        return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
    }

    @Override
    public String getKey()
    {
        return mKey;
    }

    @Override
    public synchronized boolean hasValidContent()
    {
        Bitmap bitmap = getBitmap();
        // mReleased covers bitmaps this drawable recycled itself.
        return !mReleased && bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public synchronized boolean isBeingDisplayed()
    {
        return mDisplayingCount > 0;
    }

    @Override
    public synchronized boolean isReferencedByCache()
    {
        return mCacheCount > 0;
    }

    @Override
    public synchronized void setBeingUsed(boolean beingUsed)
    {
        if (beingUsed)
        {
            mDisplayingCount++;
            mHasBeenDisplayed = true;
        } else
        {
            // Each false must follow a matching true call, or the count goes below zero.
            mDisplayingCount--;
        }
        checkState(false);
    }

    @Override
    public synchronized void setCached(boolean added)
    {
        if (added)
        {
            mCacheCount++;
        } else
        {
            mCacheCount--;
        }
        checkState(false);
    }

    @Override
    public synchronized void lockRecycle(boolean lock)
    {
        // Unlocking does not release by itself; the next change of a count does.
        mLockRecycle = lock;
    }

    private synchronized void checkState(boolean delayPassed)
    {
        // A pending delayed check is dropped first. If a view or cache takes the drawable during
        // the delay, it is not released.
        if (mCheckStateRunnable != null)
        {
            sHandler.removeCallbacks(mCheckStateRunnable);
            mCheckStateRunnable = null;
        }
        if (mLockRecycle || mReleased || mCacheCount > 0 || mDisplayingCount > 0)
        {
            return;
        }
        // Content that was never shown is released at once. Shown content waits one delay, then
        // checks again with delayPassed true.
        if (mHasBeenDisplayed && !delayPassed)
        {
            mCheckStateRunnable = new CheckStateRunnable(this);
            sHandler.postDelayed(mCheckStateRunnable, Constants.UNUSED_DRAWABLE_RECYCLE_DELAY_MS);
            return;
        }
        Bitmap bitmap = getBitmap();
        if (bitmap != null)
        {
            if (mRecyclePolicy != null && mRecyclePolicy.canRecycle())
            {
                // Marked before recycling, so hasValidContent is false from here on.
                mReleased = true;
                BitmapUtils.recycle(bitmap);
            } else
            {
                // The bitmap stays usable; the factory only stops tracking it.
                BitmapUtils.recycleSafe(bitmap);
            }
        }
    }

    @Override
    public String toString()
    {
        return "CacheableBitmapDrawable{" + mUrl + "}";
    }

    private static final class CheckStateRunnable extends WeakReferenceRunnable<CacheableBitmapDrawable>
    {
        CheckStateRunnable(CacheableBitmapDrawable drawable)
        {
            super(drawable);
        }

        @Override
        public void run(CacheableBitmapDrawable drawable)
        {
            // Runs on the main thread after the delay. delayPassed true stops it from posting
            // another delay.
            drawable.checkState(true);
        }
    }
}
