package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for {@link Bitmap} operations.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class BitmapUtils
{
    private static final String TAG = "dsm.BitmapUtils";

    // Devices below API 14 get the factory built with true; every decode, create and free call
    // below goes through this one shared instance.
    private static SupportBitmapFactory bitmapFactory = new SupportBitmapFactory(Build.VERSION.SDK_INT < 14);

    /**
     * Decodes a bitmap resource into a smaller configuration than the original.
     * If the resource is smaller than the given width and height, it is decoded
     * normally.
     * <p/>
     * It uses {@link #calculateInSampleSize(BitmapFactory.Options, int, int)}
     * to determine the in-sample size of the decoded image.
     *
     * @param resId     id of the resource
     * @param res       Resource for the bitmap
     * @param reqWidth  desired width for decoded content
     * @param reqHeight desired height for decoded content
     * @return decoded {@link Bitmap}, or null if it could not be decoded
     */
    public static Bitmap decodeBitmapFromRes(int resId, Resources res, int reqWidth, int reqHeight)
    {
        // Read dimensions of the bitmap resource
        BitmapFactory.Options options = getBoundsOptions(resId, res);

        // A fresh Options object is needed because the bounds pass left inJustDecodeBounds set,
        // and with it the decode would return no pixels.
        final BitmapFactory.Options resourceOptions = new BitmapFactory.Options();
        // first set the sample size according to target dimensions
        resourceOptions.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // now try decoding bitmap with the sample sized
        InputStream is = res.openRawResource(resId);
        // The stream is closed here, and null comes back if decoding fails or memory runs out.
        return decodeFromStreamSafe(is, resourceOptions);
    }

    /**
     * Calculate the inSampleSize value as the rounded ratio of the smaller image
     * dimension to the matching requested dimension.
     *
     * @param options   image bounds
     * @param reqWidth  required width
     * @param reqHeight required height
     * @return inSampleSize to explicitly get image samples while decoding {@link Bitmap}
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image requested at 500x500 is wider than tall, so height is used:
        // 1000/500 = 2. Rounding can give 0 when the chosen side is under half the request;
        // BitmapFactory treats values below 1 as 1.
        if (height > reqHeight || width > reqWidth)
        {
            // If width is greater use height as ratio , vice versa
            if (width > height)
            {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else
            {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    // Always closes the stream, even when decoding throws. OutOfMemoryError is swallowed, so
    // callers must handle a null result.
    private static Bitmap decodeFromStreamSafe(InputStream is, BitmapFactory.Options options)
    {
        Bitmap decodedBitmap = null;
        try
        {
            decodedBitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError e)
        {
            // Ignore this error since it is safe for bitmaps to return null
        } finally
        {
            closeStream(is);
        }

        return decodedBitmap;

    }

    private static BitmapFactory.Options getBoundsOptions(int bitmapResource, Resources res)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; no pixel memory is allocated and the returned
        // bitmap is null.
        options.inJustDecodeBounds = true;

        InputStream is = null;
        try
        {
            is = res.openRawResource(bitmapResource);
            BitmapFactory.decodeStream(is, null, options);
        } finally
        {
            closeStream(is);
        }

        return options;
    }

    // Accepts null. A close failure is logged and not rethrown.
    private static void closeStream(InputStream is)
    {
        // Close the stream if its open
        if (is != null)
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
                Log.w(TAG, "", e);
            }
        }
    }


    /**
     * Decode and create {@link Bitmap} from given stream
     *
     * @param imageStream   {@link InputStream input stream} that contains the image
     * @param options       display options of the image
     * @param decodeOptions bitmap options used for decoding
     * @return {@link Bitmap} The decoded bitmap
     */
    static Bitmap decodeBitmap(InputStream imageStream, DisplayImageOptions options, BitmapFactory.Options decodeOptions)
    {
        return bitmapFactory.decodeStream(imageStream, null, decodeOptions);
    }


    public static Bitmap createBitmap(
            int[] colors, int width, int height, Bitmap.Config config)
    {
        return bitmapFactory.createBitmap(colors, width, height, config);
    }

    public static Bitmap createBitmap(
            int width, int height, Bitmap.Config config)
    {
        return bitmapFactory.createBitmap(width, height, config);
    }


    static Bitmap decodeResource(Resources resources, int resId)
    {
        return bitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Decode and create {@link Bitmap} from file at given path
     *
     * @param path                Absolute image file path.
     * @param displayImageOptions Display options; when memory safe, pre-API 14 decoding is scaled down.
     * @param options             Bitmap options used when no scaling is needed
     * @return {@link Bitmap} decoded bitmap
     */
    static Bitmap decodeFile(String path,
                             DisplayImageOptions displayImageOptions,
                             BitmapFactory.Options options)
    {

        Bitmap bitmap = null;
        InputStream is = null;
        int scale = 1;

        try
        {
            // Scaling runs only below API 14 with memory-safe display options. Otherwise scale
            // stays 1 and the caller's options are used.
            if (Build.VERSION.SDK_INT < 14 && displayImageOptions != null && displayImageOptions.isMemorySafe())
            {
                BitmapFactory.Options optionsTest = new BitmapFactory.Options();
                optionsTest.inJustDecodeBounds = true;
                is = new FileInputStream(path);
                BitmapFactory.decodeStream(is, null, optionsTest);
                // The bounds pass has consumed this stream, so the real decode opens a new one.
                // Nulling it stops the finally block from closing it twice.
                is.close();
                is = null;
                // Estimates 4 bytes per pixel divided by scale squared. Example: 1000x800 gives
                // 3,200,000 bytes; scale 2 gives 800,000, which is not above 1,200,000, so the
                // loop stops at 2.
                while (((optionsTest.outWidth * optionsTest.outHeight) * 4 * (1/Math.pow(scale, 2))) > 1200000)
                {
                    scale++;
                }
            }
            is = new BufferedInputStream(new FileInputStream(path));
            if (scale > 1)
            {
                // When scaling, the caller's options are replaced entirely by a fresh Options
                // holding only inSampleSize.
                BitmapFactory.Options optionsTest = new BitmapFactory.Options();
                optionsTest.inSampleSize = scale;
                bitmap = bitmapFactory.decodeStream(is, null, optionsTest);
            } else
            {
                bitmap = bitmapFactory.decodeStream(is, null, options);
            }

        } catch (Exception e)
        {
            Log.e("dsm.BitmapFactory", "Unable to decode stream: " + e);
        } finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    // Do nothing - just close the stream
                }
            }
        }

        return bitmap;
    }

    public static void recycle(Bitmap b)
    {
        bitmapFactory.free(b);
    }

    public static void recycleSafe(Bitmap b)
    {
        bitmapFactory.free(b, true);
    }

    // The circle is centred with radius half the width, so a source taller than it is wide loses
    // its top and bottom. Pixels outside the circle stay transparent.
    public static Bitmap getCircularBitmap(Bitmap scaledSrcBmp){
        // Create an empty output bitmap of the same size
        Bitmap output = Bitmap.createBitmap(scaledSrcBmp.getWidth(),scaledSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, scaledSrcBmp.getWidth(), scaledSrcBmp.getHeight());
        paint.setAntiAlias(true);
        // Starts fully transparent, so only the circle area gets any alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        // Draw a white circle
        canvas.drawCircle(scaledSrcBmp.getWidth() / 2, scaledSrcBmp.getHeight() / 2,scaledSrcBmp.getWidth() / 2, paint);
        // SRC_IN must be set after the circle is drawn: the bitmap then shows only where the
        // circle already is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Draw bitmap
        canvas.drawBitmap(scaledSrcBmp, rect, rect, paint);
        return output;
    }

}
