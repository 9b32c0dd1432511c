/*
 * Turns raw image data into cache-ready drawables. Each generate overload decodes a bitmap from a
 * stream, a resource id or a file path. When the task carries display options, the bitmap then
 * goes through editBitmap, and createDrawable wraps the result together with the task's URI, its
 * key and the given recycle policy. editBitmap applies an optional vertical centre crop, then an
 * optional exact resize, then an optional caller-supplied post edit. The crop and post-edit steps
 * recycle the bitmap they replace. One shared instance comes from getInstance, and the class keeps
 * no per-call state.
 */
package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class DefaultContentGenerator implements ContentGenerator<CacheableBitmapDrawable> {

    private final static String TAG = "dsm." + DefaultContentGenerator.class.getSimpleName();

    private static final Object LOCK = new Object();

    private static DefaultContentGenerator sInstance = null;

    private DefaultContentGenerator() {
    }

    /**
     * Creates the shared instance lazily. The second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static DefaultContentGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new DefaultContentGenerator();
                }
            }
        }
        return sInstance;
    }

    @Override
    @Nullable
    public CacheableBitmapDrawable generate(InputStream is, ContentLoadTask<CacheableBitmapDrawable> contentLoadTask, Resources resources, ContentLruCache.RecyclePolicy recyclePolicy)
            throws IOException {
        CacheableBitmapDrawable drawable = null;
        DisplayImageOptions options = contentLoadTask.getOptions();
        // Null unless the options ask for shrinking; see createBitmapOptions.
        BitmapFactory.Options bOpts = createBitmapOptions(options);

        final Bitmap bitmap = BitmapUtils.decodeBitmap(is, options, bOpts);
        if (bitmap != null) {
            final Bitmap renewedBitmap;
            if (options != null) {
                // editBitmap may recycle the decoded bitmap, so only renewedBitmap may be used
                // from here on.
                renewedBitmap = editBitmap(bitmap, options);
            } else {
                renewedBitmap = bitmap;
            }
            drawable = createDrawable(renewedBitmap, contentLoadTask, resources, recyclePolicy);
        } else {
            // A failed decode is logged and the method returns null rather than throwing.
            Log.w(TAG, "generate: bitmap is null");
        }
        return drawable;
    }

    @Override
    public CacheableBitmapDrawable generate(int resId, 
    														ContentLoadTask<CacheableBitmapDrawable> contentLoadTask, 
    														Resources resources,
    														ContentLruCache.RecyclePolicy recyclePolicy) {
        CacheableBitmapDrawable drawable = null;
        DisplayImageOptions options = contentLoadTask.getOptions();
        
        
        // Unlike the stream and path overloads, no BitmapFactory options are built here, so a
        // shrink size only takes effect later in editBitmap.
        Bitmap bitmap = BitmapUtils.decodeResource(resources, resId);

        if (bitmap != null) {
            final Bitmap renewedBitmap;
            if (options != null) {
                renewedBitmap = editBitmap(bitmap, options);
            } else {
                renewedBitmap = bitmap;
            }
            drawable = createDrawable(renewedBitmap, contentLoadTask, resources, recyclePolicy);
        }
        return drawable;
    }

    @Override
    @Nullable
    public CacheableBitmapDrawable generate(String resId, 
    													ContentLoadTask<CacheableBitmapDrawable> contentLoadTask, 
    													Resources resources,
    													ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        CacheableBitmapDrawable drawable = null;
        DisplayImageOptions options = contentLoadTask.getOptions();
        BitmapFactory.Options bOpts = createBitmapOptions(options);
        Bitmap bitmap = BitmapUtils.decodeFile(resId, options, bOpts);

        if (bitmap != null) {
            final Bitmap renewedBitmap;
            if (options != null) {
                renewedBitmap = editBitmap(bitmap, options);
            } else {
                renewedBitmap = bitmap;
            }
            drawable = createDrawable(renewedBitmap, contentLoadTask, resources, recyclePolicy);
        }
        return drawable;
    }


    /**
     * The drawable takes its identity from the task's URI and key, not from the bitmap.
     */
    private CacheableBitmapDrawable createDrawable(Bitmap bitmap, ContentLoadTask<CacheableBitmapDrawable> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) {
        return new CacheableBitmapDrawable(task.getUri(), task.getKey(), res, bitmap, recyclePolicy);
    }

    /**
     * Consumes oldBitmap: the crop and the post edit each recycle the bitmap they replace, so
     * callers must not use oldBitmap after this returns unless no step ran. With no crop height,
     * no shrink size and no post edit, the input comes back unchanged.
     */
    private Bitmap editBitmap(Bitmap oldBitmap, DisplayImageOptions options) {
        Bitmap newBitmap = oldBitmap;
        int mHeight = options.getCropHeight();
        if (mHeight > 0 && mHeight < newBitmap.getHeight()) {
            // Centres the crop window vertically. For example, a 400-pixel-high bitmap with crop
            // height 100 gives y = 200 - 50 = 150, keeping rows 150 to 249 at full width.
            int y = newBitmap.getHeight() / 2 - mHeight / 2;
            if (y < 0 || y > newBitmap.getHeight()) {
                y = 0;
            }

            final Bitmap bitmapDst = Bitmap.createBitmap(newBitmap, 0, y, newBitmap.getWidth(), mHeight);

            newBitmap.recycle();
            newBitmap = bitmapDst;
        }
        
        int[] shrinkTo = options.getShrinkTo();
        if(shrinkTo != null) {
            Log.d(getClass().getName(), "shrinking to " + Arrays.toString(shrinkTo));
            // Resizes to exactly shrinkTo[0] wide by shrinkTo[1] high with filtering, without
            // keeping the aspect ratio. The array needs at least two entries.
            newBitmap = Bitmap.createScaledBitmap(newBitmap, shrinkTo[0], shrinkTo[1], true);

            Log.d(getClass().getName(), "shrinked! " + newBitmap.getHeight() +"x" +newBitmap.getWidth());
        }

        if (options.getPostEdition() != null) {
            Log.v(TAG, "postEdition");
            final Bitmap bitmap = options.getPostEdition().edit(newBitmap);
            // The post edit may hand back the same bitmap it received. Recycling only when it
            // differs keeps the returned bitmap usable.
            if (bitmap != newBitmap) {
                newBitmap.recycle();
            }
            newBitmap = bitmap;
        }

        return newBitmap;
    }


    /**
     * Returns null when there are no options or no shrink size, so decoding uses defaults.
     * Otherwise it returns a new Options object whose outWidth and outHeight hold the shrink size.
     */
    private BitmapFactory.Options createBitmapOptions(DisplayImageOptions options) {
        BitmapFactory.Options bitmapOptions = null;
        
        boolean shrink = false;
        if (options != null && options.getShrinkTo() != null) {
            if(!shrink) {
                bitmapOptions = new BitmapFactory.Options();
            }
            
            int[] screenSize = options.getShrinkTo();
            bitmapOptions.outWidth = screenSize[0];
            bitmapOptions.outHeight = screenSize[1];
        }

        return bitmapOptions;
    }
}
