/*
 * Cache entry for a video that holds only a URI and a key. It reports a memory size of zero and
 * always reports valid content. Two counters record how many views show it and how many caches
 * reference it. Recycle locking does nothing.
 */
package com.fenteren.imageControl;

import org.jetbrains.annotations.NotNull;

public class CacheableVideo implements CacheableContent
{
	protected int mCacheCount;
	protected int mDisplayingCount;
	private String mKey;
	private String mUri;

	public CacheableVideo(@NotNull String uri, @NotNull String key)
	{
		super();
		this.mUri = uri;
		this.mKey = key;
	}

	@Override
	public int getMemorySize()
	{
		return 0;
	}

	@Override
	public String getKey()
	{
		return mKey;
	}

	@Override
	public boolean hasValidContent()
	{
		return true;
	}

	@Override
	public boolean isBeingDisplayed()
	{
		return mDisplayingCount > 0;
	}

	@Override
	public boolean isReferencedByCache()
	{
		return mCacheCount > 0;
	}

	@Override
	public void setBeingUsed(boolean beingUsed)
	{
		// The counters are not clamped, so an unmatched false call drives the count below zero,
		// which still reads as not displayed.
		if (beingUsed) mDisplayingCount++;
		else mDisplayingCount--;

	}

	@Override
	public void setCached(boolean added)
	{
		if (added) mCacheCount++;
		else mCacheCount--;
	}

	@Override
	public void lockRecycle(boolean lock)
	{
		// do nothing - videos doesnt have to be locked.
	}

	public String getUri()
	{
		return mUri;
	}
}
