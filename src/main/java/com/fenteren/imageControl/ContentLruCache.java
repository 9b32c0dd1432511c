package com.fenteren.imageControl;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Two-level content cache: a memory LRU of generated content, and a disk cache holding the raw
 * downloaded bytes, one file per key. Content is built from the task's ContentGenerator, either
 * from a resource, from a stream, or from the disk file the stream was saved into.
 */
public class ContentLruCache
{
    private static final String TAG = "dsm.ContentLruCache";

    /** Share of the heap used by the memory cache when the builder sets none. */
    private static final float DEFAULT_MEMORY_CACHE_HEAP_RATIO = 1f / 8f;

    /**
     * When a bitmap that is no longer displayed or cached may be recycled.
     */
    public enum RecyclePolicy
    {
        DISABLED,
        PRE_HONEYCOMB_ONLY,
        ALWAYS;

        boolean canRecycle()
        {
            switch (this)
            {
                case ALWAYS:
                    return true;
                case PRE_HONEYCOMB_ONLY:
                    // From Honeycomb on, bitmap pixels live on the Java heap and the garbage
                    // collector frees them.
                    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
                default:
                    return false;
            }
        }
    }

    private final Resources mResources;
    private ContentMemoryLruCache mMemoryCache;
    private File mDiskCacheLocation;
    private RecyclePolicy mRecyclePolicy = RecyclePolicy.PRE_HONEYCOMB_ONLY;

    ContentLruCache(Context context)
    {
        mResources = context.getResources();
    }

    /**
     * The key of a url on disk and in memory: the name generator's name when one is given, else
     * the MD5 of the url.
     */
    public static String transformUrlForDiskCacheKey(String url, CacheNameGenerator cacheNameGenerator)
    {
        // The same url must always use the same generator, or memory and disk lookups miss.
        return cacheNameGenerator != null ? cacheNameGenerator.generate(url) : Md5.encode(url);
    }

    /**
     * Empties the memory cache. Disk entries stay.
     */
    public void trimMemory()
    {
        if (mMemoryCache != null)
        {
            mMemoryCache.evictAll();
        }
    }

    public <T extends CacheableContent> T getFromMemoryCache(ContentLoadTask<T> task)
    {
        return getFromMemoryCache(task, false);
    }

    /**
     * @param stub true to look up the task's stub image instead of its uri
     */
    @SuppressWarnings("unchecked")
    public <T extends CacheableContent> T getFromMemoryCache(ContentLoadTask<T> task, boolean stub)
    {
        if (mMemoryCache == null)
        {
            return null;
        }
        String key;
        if (stub)
        {
            DisplayImageOptions options = task.getOptions();
            if (options == null || options.getStubImage() == null)
            {
                return null;
            }
            // The stub's key is built from its resource uri the same way a url's key is.
            key = transformUrlForDiskCacheKey(Utils.getResourceUri(options.getStubImage()), task.getCacheNameGenerator());
        } else
        {
            key = task.getKey();
        }
        // Suffixed with the generator class, as in putInMemory, so lookups match what was stored.
        key = memoryKey(key, task);
        // The memory cache is used from worker and main threads. Checking and removing under one
        // lock keeps another thread from seeing the stale entry in between.
        synchronized (mMemoryCache)
        {
            CacheableContent content = mMemoryCache.get(key);
            // Content whose bitmap was released or recycled is dropped instead of returned.
            if (content != null && !content.hasValidContent())
            {
                mMemoryCache.remove(key);
                content = null;
            }
            return (T) content;
        }
    }

    /**
     * Looks in memory, then, unless memoryOnly, on disk. Content built from a disk file goes
     * into memory as well.
     */
    public <T extends CacheableContent> T get(ContentLoadTask<T> task, boolean memoryOnly) throws IOException
    {
        T content = getFromMemoryCache(task);
        // With memoryOnly, a memory miss returns null without touching the disk.
        if (content != null || memoryOnly)
        {
            return content;
        }
        File file = getDiskFile(task);
        if (file != null && file.exists())
        {
            content = task.getContentGenerator().generate(file.getAbsolutePath(), task, getResources(task), mRecyclePolicy);
            if (content == null)
            {
                Log.w(TAG, "get: can't generate content from " + file + ", removing it");
                // A file that can't be turned into content is deleted, so the next load fetches it
                // again.
                file.delete();
            } else
            {
                putInMemory(task, content);
            }
        }
        return content;
    }

    public <T extends CacheableContent> T put(int resId, ContentLoadTask<T> task)
    {
        T content = task.getContentGenerator().generate(resId, task, getResources(task), mRecyclePolicy);
        if (content != null)
        {
            putInMemory(task, content);
        }
        return content;
    }

    /**
     * Saves the stream into the disk cache when the task caches on disc, and builds the content
     * from the saved file; otherwise builds it from the stream directly.
     */
    public <T extends CacheableContent> T put(InputStream inputStream, ContentLoadTask<T> task) throws IOException
    {
        T content;
        File file = getDiskFile(task);
        if (file != null)
        {
            // The temp file is in the cache directory, so the rename stays on one file system. The
            // key's file only ever appears complete, never half-written.
            File tmp = File.createTempFile(file.getName(), ".tmp", mDiskCacheLocation);
            try
            {
                IoUtils.copy(inputStream, tmp);
                if (!tmp.renameTo(file))
                {
                    throw new IOException("Can't move " + tmp + " to " + file);
                }
            } finally
            {
                // After a successful rename the temp file no longer exists, so this only removes
                // leftovers of a failed copy.
                tmp.delete();
            }
            // Built from the saved file, because the stream has been read to its end by the copy.
            content = task.getContentGenerator().generate(file.getAbsolutePath(), task, getResources(task), mRecyclePolicy);
            if (content == null)
            {
                // Nothing usable was decoded, so the file is not kept under the key.
                file.delete();
            }
        } else
        {
            content = task.getContentGenerator().generate(inputStream, task, getResources(task), mRecyclePolicy);
        }
        if (content != null)
        {
            putInMemory(task, content);
        }
        return content;
    }

    /**
     * Copies the disk cache file of the url to dstPath.
     *
     * @return false when the url is not in the disk cache or copying fails
     */
    public boolean saveInFile(String url, String dstPath)
    {
        if (mDiskCacheLocation == null)
        {
            return false;
        }
        // Always the MD5 name, never the name generator's. Files cached under a generator's name
        // are not found here.
        File file = new File(mDiskCacheLocation, transformUrlForDiskCacheKey(url, null));
        if (!file.exists())
        {
            return false;
        }
        try
        {
            InputStream is = new FileInputStream(file);
            try
            {
                IoUtils.copy(is, new File(dstPath));
            } finally
            {
                is.close();
            }
            return true;
        } catch (IOException e)
        {
            Log.w(TAG, "saveInFile: " + e);
            return false;
        }
    }

    private Resources getResources(ContentLoadTask<?> task)
    {
        DisplayImageOptions options = task.getOptions();
        // The options' Resources win over the context's.
        return options != null && options.getResources() != null ? options.getResources() : mResources;
    }

    /**
     * The disk file of the task, or null when the disk cache is off or the task's options leave
     * it out.
     */
    private File getDiskFile(ContentLoadTask<?> task)
    {
        DisplayImageOptions options = task.getOptions();
        // Null options mean disc caching is on. Only options that leave out cacheOnDisc turn it
        // off.
        if (mDiskCacheLocation == null || (options != null && !options.isCacheOnDisc()))
        {
            return null;
        }
        return new File(mDiskCacheLocation, task.getKey());
    }

    private <T extends CacheableContent> void putInMemory(ContentLoadTask<T> task, T content)
    {
        DisplayImageOptions options = task.getOptions();
        // Stored only when the memory cache exists, the task allows it, and the options, if any,
        // ask for it.
        if (mMemoryCache == null || !task.isCachedInMemory() || (options != null && !options.isCacheInMemory()))
        {
            return;
        }
        synchronized (mMemoryCache)
        {
            mMemoryCache.putContent(memoryKey(task.getKey(), task), content);
        }
    }

    /**
     * Content of one uri made by different generators (a bitmap drawable and a compose content,
     * say) is kept apart in memory, so a lookup never returns content of another type.
     */
    private static String memoryKey(String key, ContentLoadTask<?> task)
    {
        // Key "k" with generator class a.B gives "k#a.B".
        return key + "#" + task.getContentGenerator().getClass().getName();
    }

    public static class Builder
    {
        private final Context mContext;
        private boolean mMemoryCacheEnabled;
        private boolean mDiskCacheEnabled;
        private float mMemoryCacheHeapRatio = DEFAULT_MEMORY_CACHE_HEAP_RATIO;
        private File mDiskCacheLocation;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setMemoryCacheEnabled(boolean enabled)
        {
            mMemoryCacheEnabled = enabled;
            return this;
        }

        public Builder setDiskCacheEnabled(boolean enabled)
        {
            mDiskCacheEnabled = enabled;
            return this;
        }

        /**
         * @param percentageOfHeap share of the maximum heap, e.g. 0.375f
         */
        public Builder setMemoryCacheMaxSizeUsingHeapSize(float percentageOfHeap)
        {
            mMemoryCacheHeapRatio = percentageOfHeap;
            return this;
        }

        public Builder setDiskCacheLocation(File location)
        {
            mDiskCacheLocation = location;
            return this;
        }

        /**
         * The disk cache needs a location; without one it stays off.
         */
        public ContentLruCache build()
        {
            ContentLruCache cache = new ContentLruCache(mContext);
            if (mMemoryCacheEnabled)
            {
                // Bytes. For example, a 64 MB heap with the default 1/8 ratio gives 8388608. The
                // value is capped at Integer.MAX_VALUE before the int cast.
                long size = (long) (Runtime.getRuntime().maxMemory() * mMemoryCacheHeapRatio);
                cache.mMemoryCache = new ContentMemoryLruCache((int) Math.min(Integer.MAX_VALUE, size));
            }
            if (mDiskCacheEnabled && mDiskCacheLocation != null)
            {
                // The directory is created when missing.
                mDiskCacheLocation.mkdirs();
                cache.mDiskCacheLocation = mDiskCacheLocation;
            }
            return cache;
        }
    }
}
