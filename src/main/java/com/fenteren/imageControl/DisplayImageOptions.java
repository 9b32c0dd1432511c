package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * How an image is loaded and shown: the stub image shown while it loads, whether it is kept in
 * the memory and disk caches, how it is sized, and the name it is cached under. Built with
 * {@link Builder}; only the Resources and the assets flag change afterwards.
 * <p/>
 * With no options at all a task is cached both in memory and on disc; options from the Builder
 * cache only where cacheInMemory()/cacheOnDisc() ask for it.
 */
public class DisplayImageOptions
{
    /**
     * A step applied to the decoded bitmap after crop and shrink.
     */
    public interface PostEdition
    {
        Bitmap edit(Bitmap bitmap);
    }

    private final boolean mResetViewBeforeLoading;
    private final Integer mStubImage;
    private final boolean mCacheInMemory;
    private final boolean mCacheOnDisc;
    private final ImageScaleType mImageScaleType;
    private final int[] mShrinkTo;
    private final boolean mMemorySafe;
    private final CacheNameGenerator mCacheNameGenerator;
    /** Nothing sets a crop height or a post edition yet, so these keep their defaults. */
    private int mCropHeight;
    private PostEdition mPostEdition;

    /**
     * Set after build and not copied by the Builder. Options shared between tasks share these
     * values.
     */
    private Resources mResources;
    private boolean mFromAssets;

    private DisplayImageOptions(Builder builder)
    {
        mResetViewBeforeLoading = builder.mResetViewBeforeLoading;
        mStubImage = builder.mStubImage;
        mCacheInMemory = builder.mCacheInMemory;
        mCacheOnDisc = builder.mCacheOnDisc;
        mImageScaleType = builder.mImageScaleType;
        mShrinkTo = builder.mShrinkTo;
        mMemorySafe = builder.mMemorySafe;
        mCacheNameGenerator = builder.mCacheNameGenerator;
    }

    /**
     * Options that keep the image in memory only, with no stub.
     */
    public static DisplayImageOptions createSimple()
    {
        // The Builder defaults disc caching to off, so this caches in memory only.
        return new Builder().cacheInMemory().build();
    }

    public void setResources(Resources resources)
    {
        mResources = resources;
    }

    public Resources getResources()
    {
        return mResources;
    }

    public void setFromAssets(boolean fromAssets)
    {
        mFromAssets = fromAssets;
    }

    public boolean isFromAssets()
    {
        return mFromAssets;
    }

    /**
     * @return the stub drawable id, 0 for "no stub, clear the view", or null when none was set
     */
    public Integer getStubImage()
    {
        return mStubImage;
    }

    /**
     * @return height to crop the decoded image to around its middle; 0 keeps it whole
     */
    public int getCropHeight()
    {
        return mCropHeight;
    }

    /**
     * @return {width, height} to scale the decoded image to, or null
     */
    public int[] getShrinkTo()
    {
        return mShrinkTo;
    }

    public boolean isMemorySafe()
    {
        return mMemorySafe;
    }

    public CacheNameGenerator getCacheNameGenerator()
    {
        return mCacheNameGenerator;
    }

    public PostEdition getPostEdition()
    {
        return mPostEdition;
    }

    boolean isCacheInMemory()
    {
        return mCacheInMemory;
    }

    boolean isCacheOnDisc()
    {
        return mCacheOnDisc;
    }

    public static class Builder
    {
        private boolean mResetViewBeforeLoading;
        private Integer mStubImage;
        private boolean mCacheInMemory;
        private boolean mCacheOnDisc;
        /**
         * The scale type used unless imageScaleType is called.
         */
        private ImageScaleType mImageScaleType = ImageScaleType.POWER_OF_2;
        private int[] mShrinkTo;
        private boolean mMemorySafe;
        private CacheNameGenerator mCacheNameGenerator;

        public Builder()
        {
        }

        /**
         * Starts from a copy of the given options; null starts from the defaults.
         */
        public Builder(DisplayImageOptions options)
        {
            // Only Builder fields are copied. Resources, the assets flag, crop height and post
            // edition start at their defaults.
            if (options != null)
            {
                mResetViewBeforeLoading = options.mResetViewBeforeLoading;
                mStubImage = options.mStubImage;
                mCacheInMemory = options.mCacheInMemory;
                mCacheOnDisc = options.mCacheOnDisc;
                mImageScaleType = options.mImageScaleType;
                // The array is shared, not copied, so changing it changes both options.
                mShrinkTo = options.mShrinkTo;
                mMemorySafe = options.mMemorySafe;
                mCacheNameGenerator = options.mCacheNameGenerator;
            }
        }

        public Builder resetViewBeforeLoading()
        {
            mResetViewBeforeLoading = true;
            return this;
        }

        public Builder showStubImage(int stubImageRes)
        {
            // Boxed, so 0 ("clear the view") stays distinct from null ("no stub").
            mStubImage = stubImageRes;
            return this;
        }

        public Builder cacheInMemory()
        {
            mCacheInMemory = true;
            return this;
        }

        public Builder cacheOnDisc()
        {
            mCacheOnDisc = true;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType)
        {
            mImageScaleType = imageScaleType;
            return this;
        }

        public Builder setShrinkTo(int[] shrinkTo)
        {
            // Stored as given, expected as {width, height}.
            mShrinkTo = shrinkTo;
            return this;
        }

        public Builder setMemorySafe(boolean memorySafe)
        {
            mMemorySafe = memorySafe;
            return this;
        }

        public Builder setCacheNameGenerator(CacheNameGenerator cacheNameGenerator)
        {
            mCacheNameGenerator = cacheNameGenerator;
            return this;
        }

        public DisplayImageOptions build()
        {
            return new DisplayImageOptions(this);
        }
    }
}
