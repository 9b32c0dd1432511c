package com.fenteren.imageControl;

/**
 * A view showing CacheableContent that reports set and unset so usage counts stay accurate.
 */
public interface CacheableView<T extends CacheableContent> {

    public abstract void clearAnimation();

    public void setCacheableContent(T content);

    public void onContentSet(T content);

    public void onContentUnset(T content);
    /**
     * Whether to free the content when the view is detached from its window or not.
     */
    public abstract boolean isFreeOnDetach();
    public void setFreeOnDetach(boolean isFreeOnDetach) ;
}
