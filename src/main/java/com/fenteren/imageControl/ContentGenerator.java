/*
 * Contract for building cacheable content of type T from a string key, an input stream or a
 * resource id, given the loading task, Resources and the cache's recycle policy. Every variant may
 * return null. The key and stream variants may throw IOException; the resource variant declares no
 * checked exception.
 */
package com.fenteren.imageControl;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 *This is an interface for custom Content classes that will work with ContentLruCache
 */
public interface ContentGenerator <T extends CacheableContent>
{

    @Nullable
    public T generate(String key, ContentLoadTask<T> task,
                                       Resources resources, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException;

    @Nullable
    public T generate(InputStream inputStream, ContentLoadTask<T> task,
                                       Resources resources, ContentLruCache.RecyclePolicy policy) throws IOException;

    @Nullable
    public T generate(int resId, ContentLoadTask<T> task,
                                       Resources resources, ContentLruCache.RecyclePolicy policy);
}
