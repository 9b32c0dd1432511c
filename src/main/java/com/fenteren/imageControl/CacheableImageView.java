/*
 * An ImageView that keeps the use counters of CacheableBitmapDrawable content in step with what it
 * shows, and hands itself to the shared ImageLoader when it is detached from or attached to a
 * window. Each image setter reads the current drawable before calling the superclass. It then
 * marks the new cacheable drawable as used and the old one as unused, so a drawable shared by
 * several views counts each view once. Plain drawables pass through the setters without any
 * counting.
 */
package com.fenteren.imageControl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView wrapped for caching.  Implements special cache aware methods for
 * {@link #setImageDrawable(android.graphics.drawable.Drawable)},
 * {@link #setImageResource(int)} and
 * {@link #setImageURI(android.net.Uri)} to track the usage of
 * {@link CacheableBitmapDrawable} content.
 */
public class CacheableImageView extends ImageView implements CacheableView<CacheableBitmapDrawable>
{
    private static final String TAG = "whp.CacheableImageView";
    /**
     * Stays null in edit mode; every use below is guarded by isInEditMode().
     */
    private ImageLoader mImageLoader;
    /**
     * Defaults to true, so detaching frees and reattaching restores unless a caller turns this
     * off.
     */
    private boolean mIsFreeOnDetach = true;

    public CacheableImageView(Context context)
    {
        super(context);
        init(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // In a layout preview no loader is fetched, so the view can render without the loading
        // machinery.
        if (!isInEditMode())
        {
            mImageLoader = ImageLoader.getWrappedInstance(context);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        // Must be captured before the superclass call replaces it; otherwise the old content could
        // not be released.
        final Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);

        // Setting the same drawable again is skipped, so its use count is not raised and lowered
        // for no change.
        if (drawable != previousDrawable)
        {
            onDrawableSet(drawable);
            onDrawableUnset(previousDrawable);
        }
    }

    @Override
    public void setImageResource(int resId)
    {
        final Drawable previousDrawable = getDrawable();
        super.setImageResource(resId);
        // The new drawable comes from a resource id, so only the previous content's count is
        // released.
        onDrawableUnset(previousDrawable);
    }

    @Override
    public void setImageURI(Uri uri)
    {
        final Drawable previousDrawable = getDrawable();
        super.setImageURI(uri);
        // The new drawable comes from a URI, so only the previous content's count is released.
        onDrawableUnset(previousDrawable);
    }

    @Override
    public void setCacheableContent(CacheableBitmapDrawable content)
    {
        // Routed through setImageDrawable so the use counting above applies to cached content too.
        setImageDrawable(content);
    }

    private void onDrawableSet(Drawable drawable)
    {
        if (drawable instanceof CacheableBitmapDrawable)
        {
            onContentSet((CacheableBitmapDrawable) drawable);
        }
    }

    private void onDrawableUnset(Drawable drawable)
    {
        if (drawable instanceof CacheableBitmapDrawable)
        {
            onContentUnset((CacheableBitmapDrawable) drawable);
        }
    }

    @Override
    public void onContentSet(CacheableBitmapDrawable content)
    {
        content.setBeingUsed(true);
    }

    @Override
    public void onContentUnset(CacheableBitmapDrawable content)
    {
        content.setBeingUsed(false);
    }

    @Override
    public boolean isFreeOnDetach()
    {
        return mIsFreeOnDetach;
    }

    @Override
    public void setFreeOnDetach(boolean isFreeOnDetach)
    {
        mIsFreeOnDetach = isFreeOnDetach;
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The same flag also gates the restore in onAttachedToWindow, so turning it off stops both
        // free and restore.
        if (mIsFreeOnDetach && !isInEditMode())
        {
            mImageLoader.freeImageView(this);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (mIsFreeOnDetach && !isInEditMode())
        {
            mImageLoader.restoreImageView(this);
        }
    }

}
