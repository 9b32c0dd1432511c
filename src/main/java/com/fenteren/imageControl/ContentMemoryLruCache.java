package com.fenteren.imageControl;

import android.util.LruCache;

/**
 * Memory part of {@link ContentLruCache}: content by key, sized by
 * {@link CacheableContent#getMemorySize()}. Content is marked cached while it is held here, and
 * unmarked when it is evicted, replaced or removed.
 */
class ContentMemoryLruCache extends LruCache<String, CacheableContent>
{

    ContentMemoryLruCache(int maxSize)
    {
        super(maxSize);
    }

    CacheableContent putContent(String key, CacheableContent content)
    {
        // Marked before put. If put replaces an entry, entryRemoved unmarks the old one. Putting
        // the same content under its own key again nets zero.
        content.setCached(true);
        return put(key, content);
    }

    @Override
    protected int sizeOf(String key, CacheableContent value)
    {
        return value.getMemorySize();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, CacheableContent oldValue, CacheableContent newValue)
    {
        // Called for eviction, remove, replacement and evictAll alike, so each setCached(true)
        // gets exactly one false.
        oldValue.setCached(false);
    }
}
