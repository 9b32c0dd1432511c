/*
 * Adds nothing to ContentLruCache; its package-private constructor only forwards the Context.
 */
package com.fenteren.imageControl;

import android.content.Context;

public class BitmapLruCache extends ContentLruCache
{

    BitmapLruCache(Context context)
    {
        super(context);
    }

}
