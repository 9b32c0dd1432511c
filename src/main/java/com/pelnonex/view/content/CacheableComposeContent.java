/*
 * Base for content held by an LRU cache. It stores the URL and key and keeps two reference
 * counters: views displaying the content and cache entries holding it. Both cache flags are
 * derived from these counters. Attaching to or detaching from a view moves the display counter.
 */
package com.pelnonex.view.content;

import com.fenteren.imageControl.BitmapLruCache;
import com.fenteren.imageControl.CacheableContent;
import com.pelnonex.view.ContentView;

public abstract class CacheableComposeContent extends Content implements CacheableContent {

    private final String mUrl;
    private final String mKey;
    protected int mDisplayingCount;
    protected int mCacheCount;

    protected CacheableComposeContent(String url, String key){
        this.mUrl = url;
        // When no key is given, one is derived from the URL with the cache's disk-key transform.
        this.mKey = key != null ? key : BitmapLruCache.transformUrlForDiskCacheKey(url, null);
        this.mDisplayingCount = 0;
        this.mCacheCount = 0;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public boolean isBeingDisplayed() {
        return mDisplayingCount > 0;
    }

    @Override
    public boolean isReferencedByCache() {
        return mCacheCount > 0;
    }

    @Override
    public void setBeingUsed(boolean isBeingUsed) {
        // The counters are not clamped. An unmatched false drives a counter negative, and its flag
        // then reads false.
        if(isBeingUsed) {
            mDisplayingCount++;
        }else {
            mDisplayingCount--;
        }
    }

    @Override
    public void setCached(boolean isInTheCache) {
        if(isInTheCache) {
            mCacheCount++;
        }else {
            mCacheCount--;
        }
    }

    @Override
    public void onAttached(ContentView view) {
        // Super runs first, so attaching the same view twice throws before the counter is
        // incremented.
        super.onAttached(view);
        setBeingUsed(true);
    }

    @Override
    public void onDetached(ContentView view) {
        // Likewise, detaching a view that is not attached throws before the counter is
        // decremented.
        super.onDetached(view);
        setBeingUsed(false);
    }

    public String getUrl(){
        return mUrl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mUrl='" + mUrl + '\'' +
                '}';
    }
}
