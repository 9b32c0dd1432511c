package com.fenteren.imageControl;

/**
 * Simplest implementation for a {@link ContentMemoryLruCache} class.
 *
 * @deprecated Not meant to be used separately. See {@link ContentMemoryLruCache}
 */
@Deprecated
final class BitmapMemoryLruCache extends ContentMemoryLruCache
{

    /**
     * maxSize is passed unchanged to ContentMemoryLruCache.
     */
    BitmapMemoryLruCache(int maxSize)
    {
        super(maxSize);
    }

}
