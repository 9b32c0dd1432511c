package com.fenteren.imageControl;

/**
 * Implementations track two usage counters, one for display and one for the cache. Each
 * setBeingUsed(true) or setCached(true) needs a matching false call, or the content stays marked
 * as displayed or referenced. lockRecycle may do nothing for content that cannot be recycled.
 */
public interface CacheableContent
{
    /**
     * Getter for the size recorded with this content.
     */
    public int getMemorySize();

    /**
     * Getter for Drawable content identifier
     */
    public String getKey();

    /**
     * Getter to check whether the content is in a valid state. Invalid state is
     * usually caused by errors.
     */
    public boolean hasValidContent();

    /**
     * Getter for whether the content is being displayed or not.
     * This is determined by setBeingUsed(boolean) method.
     *
     * @see com.fenteren.imageControl.CacheableContent#setBeingUsed(boolean)
     */
    public boolean isBeingDisplayed();

    /**
     * Getter for whether the content is kept by the cache or not.
     * This is determined by setCached(boolean) method.
     *
     * @see com.fenteren.imageControl.CacheableContent#setCached(boolean)
     */
    public boolean isReferencedByCache();

    /**
     * Set whether this object is displayed or not (since it can be used on several views).
     * When set to true, it increments a counter, false decrements.
     * <p/>
     *
     * @param beingUsed Indicates if the counter should be increased or not
     */
    public void setBeingUsed(boolean beingUsed);

    /**
     * Set whether this object is in the cache or not (since it can be used on several views).
     * When set to true, it increments a counter, false decrements.
     * <p/>
     *
     * @param added true if added to a cache
     */
    public void setCached(boolean added);

    /**
     * Locks the content to get recycled (in case it is a recyclable object like {@link android.graphics.Bitmap})
     * To be called when content is used by several views.
     *
     * @param lock true to lock the content, false to unlock.
     */
    public void lockRecycle(boolean lock);
}
