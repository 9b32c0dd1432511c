/*
 * Cacheable content for an animated GIF that frees its decoder once nothing uses it. Every change
 * to the cache or display counter re-checks state. When the content is unlocked, still valid and
 * held by neither a cache nor a view, the decoder is recycled and the content is marked invalid.
 * Content that was ever displayed first gets a delayed second check on the main thread, so a quick
 * re-attach can cancel the recycle. Static counters tally creations, deferred attempts and
 * recycles.
 */
package com.pelnonex.view.content;

import android.os.Handler;
import android.os.Looper;

import com.fenteren.imageControl.WeakReferenceRunnable;
import com.pelnonex.loader.GifDecoder;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class CacheableGifContent extends CacheableContentWrapper {

    private static final String TAG = "plague.CacheableGifContent";
    private static final boolean DEBUG = false;
    /**
     * These counters are static, so they are shared across all instances.
     */
    private static int mTryToRecycleCount = 0;
    private static int mRecycledCount = 0;
    private static int mCreatedCount = 0;

    private Runnable mCheckStateRunnable;

    private boolean mIsValid = true;
    private boolean mLockRecycle = false;
    private boolean mHasBeenDisplayed = false;
    private GifDecoder mDecoder;
    private int mMemorySize;

    /**
     * Main-looper handler shared by all instances for the deferred checks.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Random sRandom = new Random(System.currentTimeMillis());


    public CacheableGifContent(String url, String key,  @NotNull GifDecoder decoder) {
        // checkDecoder runs inside the super call, so a null decoder fails before GIFContent is
        // built.
        super(url, key, new GIFContent(checkDecoder(decoder)));
        mDecoder = decoder;
        // Memory size is captured once, so it stays the same after the decoder is recycled.
        mMemorySize = mDecoder.getMemorySize();
        mCreatedCount++;
    }

    private static GifDecoder checkDecoder(GifDecoder decoder) {
        if (decoder != null) {
            return decoder;
        } else {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"decoder", "com/pelnonex/view/content/CacheableGifContent", "<init>"}));
        }
    }

    @Override
    public void setCached(boolean isInTheCache) {
        super.setCached(isInTheCache);
        checkState();
    }

    @Override
    public void setBeingUsed(boolean isBeingUsed) {
        super.setBeingUsed(isBeingUsed);
        if (isBeingUsed) {
            mHasBeenDisplayed = true;
        }
        checkState();
    }

    @Override
    public int getMemorySize() {
        return mMemorySize;
    }

    @Override
    public boolean hasValidContent() {
        return mIsValid;
    }

    @Override
    public void lockRecycle(boolean lock) {
        mLockRecycle = lock;
    }

    private void checkState() {
        checkState(false);
    }

    private synchronized void checkState(boolean considerDisplayed) {

        // Drops any pending deferred check first. At most one check is queued per instance, and
        // each state change restarts the 2-second wait.
        cancelCheckStateCallback();

        // A lock keeps the decoder alive whatever the counts are. The <= 0 tests cover counters
        // that went negative.
        if ((!mLockRecycle && mCacheCount <= 0 && mDisplayingCount <= 0 && hasValidContent())) {
            // Content that has been shown gets a delayed second check before its decoder is recycled
            if (mHasBeenDisplayed && !considerDisplayed) {
                mTryToRecycleCount++;
                mCheckStateRunnable = new CheckStateRunnable(this);
                // Example: the content is detached at t and re-attached at t+1 s. That
                // setBeingUsed call cancels this runnable, and the counts are no longer zero, so
                // nothing is recycled.
                sHandler.postDelayed(mCheckStateRunnable, 2000);
            } else {
                mRecycledCount++;
                mDecoder.recycle();
                // Once the content is invalid, hasValidContent fails the test above, so this path
                // recycles at most once.
                mIsValid = false;
            }
        }
    }

    /**
     * Deferred check that runs with considerDisplayed true, so it recycles if the counts are still
     * zero when it fires.
     */
    private static final class CheckStateRunnable extends WeakReferenceRunnable<CacheableGifContent> {

        public CheckStateRunnable(CacheableGifContent object) {
            super(object);
        }

        @Override
        public void run(CacheableGifContent object) {
            object.checkState(true);
        }
    }

    private void cancelCheckStateCallback() {
        if (mCheckStateRunnable != null) {
            sHandler.removeCallbacks(mCheckStateRunnable);
            mCheckStateRunnable = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Recycles only if checkState never did; mIsValid prevents a second recycle.
        if (mIsValid) {
            mRecycledCount++;
            mDecoder.recycle();
        }
        super.finalize();
    }
}
