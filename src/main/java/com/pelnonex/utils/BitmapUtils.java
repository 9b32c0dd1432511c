/*
 * Decodes images from content URIs, files, URLs and resources into Bitmaps, and can pick a sample
 * size from the image bounds and the free heap; several decode paths retry with a doubled sample
 * size after OutOfMemoryError. It also resizes and rotates by EXIF orientation, saves JPEGs to the
 * public Pictures folder and then runs a media scan, and applies rounded, circular, tint, GPU
 * filter and blur effects. Decoders read bounds through getBoundsOptions first and then open a
 * separate stream for the pixel decode. Filters and both blurs render through a GPUImageRenderer
 * into an off-screen PixelBuffer the size of the bitmap, and fall back to RGB_565 output when
 * ARGB_8888 runs out of memory. Shared static state is the cached resolver, a single-thread
 * executor for async decodes and a SupportBitmapFactory built with a flag that is true only below
 * API 14.
 */
package com.pelnonex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.SupportBitmapFactory;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Storage;
import com.pelnonex.processing.crop.DecodeUtils;
import com.pelnonex.processing.crop.ExifUtils;
import com.pelnonex.processing.filters.BlurHorizontalOld;
import com.pelnonex.processing.filters.BlurVerticalOld;
import com.pelnonex.processing.filters.Filter;
import com.pelnonex.processing.filters.Filters;
import com.pelnonex.processing.filters.GPUImageBlurHorizontalFilter;
import com.pelnonex.processing.filters.GPUImageBlurVerticalFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.jetbrains.annotations.Nullable;

/**
 * Contains utility static function for work with bitmaps
 * @see Bitmap
 */
public class BitmapUtils {

    private static final String TAG = "whp.BitmapUtils";
    /**
     * Used by the InputStream and resource decoders and by decodeFile.
     */
    private static SupportBitmapFactory bitmapFactory = new SupportBitmapFactory(Build.VERSION.SDK_INT < 14);

    /**
     * With a single thread, decodeBitmapAsync requests run one at a time in the order they were
     * submitted.
     */
    static Executor decodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Filled lazily by getResolver from Storage.instance and kept for the life of the process.
     */
    static ContentResolver resolver;
    private static final int JPEG_QUALITY = 95;
    /**
     * The EXIF orientation is passed to postRotate as degrees, so 0 gives an identity matrix and
     * 90 a quarter turn; NotImageException from ExifUtils passes to the caller.
     */
    public static Matrix getOrientationMatrix(Context context, Uri imageUri) throws ExifUtils.NotImageException {
        int orientation = ExifUtils.getExifOrientation(context, imageUri);
        Log.d("BU", "orientation = "+orientation);
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return matrix;
    }

    /**
     * Writes a JPEG at quality 95 under Pictures/PelnoNex. The file is named by the current
     * time in milliseconds, so two saves within the same millisecond share a name. Failures are
     * logged, and the media scan runs regardless.
     */
    public static void saveBitmapToAlbum(Bitmap bitmap, MediaScannerConnection.OnScanCompletedListener onCompleted) {
            String storageDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString();
            File basepath = new File(storageDirectory
                    + "/PelnoNex/");
            // The mkdirs result is only logged; if the folder is still missing, createNewFile
            // below throws and the catch logs it.
            if (!basepath.isDirectory()) {
                boolean b = basepath.mkdirs();
                Log.d(TAG, "Made " + basepath.getAbsolutePath() + " dir: " + b);
            }
            File file = new File(basepath, System.currentTimeMillis() + ".jpg");
            String filename = file.getAbsolutePath();
            Log.d(TAG, "bmp to save " + bitmap.getHeight() + "x" + bitmap.getWidth());
            Log.d(TAG, "to " + filename);
            FileOutputStream out = null;
            try {
                if (!file.exists()) {
                    boolean b = file.createNewFile();
                    Log.d(TAG, "file created: " + b);
                }
                // Throwing here sends an unwritable file into the same catch-and-log path as I/O
                // errors, so nothing is written but the scan below still runs.
                if (file.canWrite()) {
                    out = new FileOutputStream(filename);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);

                } else {
                    throw new IllegalStateException("File " + file.getAbsolutePath() + " has not write permission");
                }
            } catch (Exception e) {
                WHPLog.w(TAG, "", e);
            } finally {
                // out stays null when the file could not be opened, and then there is nothing to
                // close.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        WHPLog.w(TAG, "", e);
                    }
                }
            }
            // Relies on Storage.instance holding a context; onCompleted is passed straight to the
            // scanner and is called by it.
            MediaScannerConnection.scanFile(Storage.instance.getContext(), new String[]{filename},
                    null, onCompleted);

    }

    /**
     * Writes the bitmap as a JPEG over the given file, copies EXIF tags from the source URI except
     * orientation, and then scans the file. Write errors are logged, and the EXIF copy and scan
     * still run afterwards.
     */
    public static void saveBitmapToAlbum(Bitmap bitmap, MediaScannerConnection.OnScanCompletedListener onCompleted,
                                         Uri from, File to) {
        String filename = to.getAbsolutePath();
        Log.d("bu ", "saveBitmapToAlbum overwriting " + filename);
        try {
                FileOutputStream out = new FileOutputStream(filename);
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                out.close();

        } catch (Exception e) {
            WHPLog.w(TAG, "", e);
        }
        copyExif(from, to);
        MediaScannerConnection.scanFile(Storage.instance.getContext(), new String[]{filename},
                null, onCompleted);
    }

    /**
     * Does nothing when from is null or FileUtils cannot resolve it to a path; otherwise every tag
     * except orientation is copied to the target file.
     */
    private static void copyExif(Uri from, File to) {
        if (from != null) {
            String fromPath = FileUtils.getPath(Storage.instance.getContext(), from);
            if (fromPath != null) {
                List<TagInfo> exclusionList = new ArrayList<>();
                exclusionList.add(ExifTagConstants.EXIF_TAG_ORIENTATION);
                ExifUtils.copyExifData(new File(fromPath), to, exclusionList);
            }
        }
    }

    /**
     * Decodes at the largest size the heap estimate allows: a sample size of 0 from
     * getMaxBitmapSampleSize means the full image fits, and then decodeStream runs without
     * options. After an OutOfMemoryError, the decode restarts through decodeBitmapSafe at twice
     * the sample size with a fresh stream, because the first stream was partly consumed.
     */
    public static Bitmap decodeMaxBitmap(Uri uri) {
        Bitmap dbm = null;
        BitmapFactory.Options o = getBoundsOptions(uri);
        InputStream is = null;
        try {
            is = getResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            WHPLog.w(TAG, "", e);
        }
        // The loader's memory cache is cleared before the heap figures are read, so space freed by
        // the clear can show up in the sample-size estimate.
        ImageLoader.getInstance(Storage.instance.getContext()).clearMemoryCache();
        int sampleSize = getMaxBitmapSampleSize(o);
        if (sampleSize != 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sampleSize;
            printMemory();
            try {
                dbm = BitmapFactory.decodeStream(is, null, opt);
            } catch (OutOfMemoryError ome) {
                if (false && dbm != null) dbm.recycle();
                // The stream is closed and set to null here so the finally block does not close it
                // again; the retry opens its own stream.
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e) {
                        WHPLog.w(TAG, "", e);
                    }
                }
                dbm = decodeBitmapSafe(uri, sampleSize*2);
            } finally {
                closeStream(is);
            }
        } else {
            dbm = BitmapFactory.decodeStream(is);
        }
        printMemory();

        return dbm;
    }

    /**
     * Each pass opens a new stream and decodes at the given sample size. An OutOfMemoryError
     * recurses with twice the size, so a start of 2 goes on to 4, 8 and 16. FileNotFoundException
     * breaks the loop and returns null.
     */
    private static Bitmap decodeBitmapSafe(Uri uri, int sampleSize) {
        Bitmap dbm = null;
        while (dbm == null) {
            InputStream is = null;
            try {
                is = getResolver().openInputStream(uri);
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                opt2.inSampleSize = sampleSize;
                dbm = BitmapFactory.decodeStream(is, null, opt2);
            } catch (OutOfMemoryError ome) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        WHPLog.w(TAG, "", e);
                    }
                }
                if (false && dbm != null) dbm.recycle();
                Log.e("out of mem", "try using: " + sampleSize *2);
                dbm = decodeBitmapSafe(uri, sampleSize * 2);
            } catch (FileNotFoundException e) {
                WHPLog.w(TAG, "", e);
                break;
            } finally {
                closeStream(is);
            }
        }
        return dbm;
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
     * allocated. If the URI cannot be opened, the options keep their defaults. Undecodable data
     * leaves the sizes at -1, which isImage checks for.
     */
    public static BitmapFactory.Options getBoundsOptions(Uri uri) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = getResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, o);
        } catch (FileNotFoundException e) {
            WHPLog.w(TAG, "", e);
        } finally {
            closeStream(is);
        }
        return o;
    }


    /**
     * Free memory is taken as max heap minus allocated native heap minus 1 MiB, at 4 bytes per
     * pixel. Example: availMem 20,000,000 bytes and a 4000x3000 image need 48,000,000 bytes, so
     * memAval is 5,000,000 pixels and delta is 5/12. That gives 1666x1250, and
     * calculateInSampleSize returns round(3000/1250) = 2.
     */
    private static int getMaxBitmapSampleSize(BitmapFactory.Options o) {
        long availMem = Runtime.getRuntime().maxMemory()
                - Debug.getNativeHeapAllocatedSize() -1024*1024;
        BigDecimal memAval = new BigDecimal(availMem/(4));
        memAval.setScale(0, BigDecimal.ROUND_DOWN);
        float flh = o.outHeight;
        float flw = o.outWidth;
        float s = o.outHeight * o.outWidth;
        int inSampleSize = 0;
        // no scaling needed if the full-size bitmap fits into the available memory
        if (s*4 >= availMem) {
            // delta is a ratio of pixel counts, yet it is applied to each side separately.
            float delta = memAval.floatValue() / (s);
            int nw = (int)(flw*delta);
            int nh = (int)(flh*delta);
            inSampleSize = calculateInSampleSize(o, nw, nh);
            Log.d("BU", "inSamplesize = "+inSampleSize);

        }
        return inSampleSize;
    }

    /**
     * Returns 1 when both sides fit. Otherwise it divides the shorter side by its requested size
     * and rounds to the nearest integer, not to a power of two. Example: 4000x3000 against
     * 1000x1000 gives round(3000/1000) = 3. A 2000x100 image against the same box gives round(0.1)
     * = 0, which BitmapFactory treats like 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Fits the image into a size x size box through the three-argument overload, including its
     * EXIF rotation.
     */
    @Nullable
    public static Bitmap decodeBitmap(Uri uri, int size) {
         return decodeBitmap(uri, size, size);
    }

    /**
     * The listener is called on the executor's worker thread, not the caller's, and can receive
     * null when decoding fails.
     */
    public static void decodeBitmapAsync(final Uri uri, final int size,
                                         final OnDecodedListener decodedListener) {
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap result = decodeBitmap(uri, size, size);
                decodedListener.onDecoded(result);
            }
        });
    }

    public interface OnDecodedListener {
        void onDecoded(Bitmap bitmap);
    }

    public static void printMemory() {
    }

    /**
     * Shrinks b to fit the box with its aspect ratio kept and never enlarges it, then rotates by
     * orientation. b itself is returned only when no scaling and no rotation are needed. The box
     * is swapped only for 90 and 270; other non-zero angles rotate without a swap.
     */
    public static Bitmap resizeBitmap(Bitmap b, int newWidth, int newHeight, int orientation) throws OutOfMemoryError{
        int nw = newWidth;
        int nh = newHeight;
        int ow = b.getWidth();
        int oh = b.getHeight();
        if ((orientation == 90) || (orientation == 270)) {
            // opposite w,h for rotated image
            nw = newHeight;
            nh = newWidth;
        }
        Bitmap result = null;
        boolean needScale = false;
        if ((ow <= nw) && (oh <= nh)) {
            nw = ow;
            nh = oh;
        } else {
            needScale = true;
            float delta;
            // The side that needs the stronger reduction drives the scale, so both sides fit the
            // box.
            if ((float) nw / ow < (float) nh / oh) {
                // Example: 4000x3000 into 1000x1000 gives ratios 0.25 and 0.333, so delta is 0.25
                // and nh becomes 750.
                delta = (float) nw / ow;
                nh = (int) (oh * delta);
            } else {
                delta = (float) nh / oh;
                nw = (int) (ow * delta);
            }

        }
        // check if we don't need scale or rotation
        if (!needScale && orientation == 0) {
            result = b;
        } else {
            if (orientation == 0) {
                result = Bitmap.createScaledBitmap(b, nw, nh, true);
            } else {
                Matrix matrix = new Matrix();
                // Scaling and rotating in one matrix means createBitmap allocates only one new
                // bitmap.
                matrix.postScale((float) nw / ow, (float) nh / oh);
                matrix.postRotate(orientation);
                result = Bitmap.createBitmap(b, 0, 0, ow, oh, matrix, true);
            }
        }
        return result;
    }

    /**
     * Returns null when degrees is 0 or b is null, so callers have to keep b themselves;
     * decodeBitmap only calls it when rotation > 0. The rotation pivots on the centre, and
     * createBitmap shifts the result so the rotated content starts at the origin.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        Bitmap result = null;
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            int w = b.getWidth();
            int h = b.getHeight();
            m.setRotate(degrees, (float) w / 2, (float) h / 2);
            try {
                result = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
            } catch (OutOfMemoryError e) {
                Log.e("BU", "OME. in rotate to " + degrees + " of bitmap " + b + "(" + b.getHeight() + "#" + b.getWidth() + ")");
                // Falls back to a half-size rotation, so after an OutOfMemoryError the caller gets
                // a bitmap with half the width and height.
                result = rotate(b, degrees, 0.5f);
            }
        }
        return result;
    }

    /**
     * A scale of 0 means no extra scaling; the scale is applied after the rotation.
     */
    private static Bitmap rotate(Bitmap b, int degrees, float scale) {
        Bitmap result = null;
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();

            int w = b.getWidth();
            int h = b.getHeight();
            m.setRotate(degrees, (float) w / 2, (float) h / 2);
            if (scale != 0f) {
                m.postScale(scale, scale);
            }
            try {
                result = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
            } catch (OutOfMemoryError e) {
                Log.e("BU", "OME. in rotate to " + degrees + "with scale " + scale
                        + "  of bitmap " + b + "(" + b.getHeight() + "#" + b.getWidth() + ")");
                // On a second OutOfMemoryError the source is returned unrotated, so callers can
                // receive b itself.
                result = b;
            }

        }
        return result;
    }

    /**
     * Counts as an image only if a bounds decode reports a height other than -1 and a
     * BitmapRegionDecoder can be built on a second stream. Any exception from opening that stream
     * or building the decoder gives false.
     */
    public static boolean isImage(Uri proxyUri, Context context) {
        BitmapFactory.Options options = getBoundsOptions(proxyUri);
        boolean result = true;
        if (options.outHeight == -1) {
            result = false;
        } else {
            InputStream is = null;
            try {
                is = DecodeUtils.openInputStream(context, proxyUri);
                // The decoder is only built to test the data and is recycled at once.
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
                decoder.recycle();
            }  catch (Exception e) {
                result = false;
            } finally {
                closeStream(is);
            }
        }
        return result;
    }

    /**
     * The sample size comes from the bounds, and EXIF rotation is applied after decoding. Example:
     * 4000x3000 with 1024x1024 requested gives round(3000/1024) = 3, so the decode is about
     * 1333x1000. An OutOfMemoryError retries at double that size through decodeBitmapSafe.
     */
    @Nullable
    public static Bitmap decodeBitmap(Uri uri, int reqWidth, int reqHeight) {
        Log.d("BitmapUtils", "attempt to decode uri = " + uri);
        Bitmap dbm = null;
        InputStream is = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // getBoundsOptions opens and closes its own stream, so the stream opened below starts at
        // the first byte.
        opt.inSampleSize = calculateInSampleSize(getBoundsOptions(uri), reqWidth, reqHeight);
        try {
            is = getResolver().openInputStream(uri);
            dbm = BitmapFactory.decodeStream(is, null, opt);
        } catch (FileNotFoundException e) {
            WHPLog.w(TAG, "", e);
        } catch (OutOfMemoryError ome) {
            Log.e("BU", "ome. " + uri);
            dbm = decodeBitmapSafe(uri, opt.inSampleSize*2);

        }finally {
            closeStream(is);
        }
        int rotation = 0;
        try {
            // A NotImageException drops the bitmap that was already decoded, and the method
            // returns null.
            rotation = ExifUtils.getExifOrientation(Storage.instance.getContext(), uri);
        } catch (ExifUtils.NotImageException e) {
            WHPLog.w(TAG, "", e);
            dbm = null;
        }

        if (dbm != null && rotation > 0) {
            dbm = BitmapUtils.rotate(dbm, rotation);
        }
        return dbm;
    }

    /**
     * Decodes at full size with no EXIF rotation; an OutOfMemoryError retries through
     * decodeBitmapSafe starting at sample size 2.
     */
    public static Bitmap decodeBitmap(Uri uri) {
        Log.d("BitmapUtils", "attempt to decode uri = " + uri);
        Bitmap dbm = null;
        InputStream is = null;

        try {
            is = getResolver().openInputStream(uri);
            dbm = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            WHPLog.w(TAG, "", e);
        } catch (OutOfMemoryError ome) {
            Log.e("BU", "ome. " + uri);
            dbm = decodeBitmapSafe(uri, 2);

        }finally {
            closeStream(is);
        }
        return dbm;
    }

    /**
     * Opens the URL on the calling thread, so network URLs block that thread. Any failure,
     * including an OutOfMemoryError, returns null without a retry.
     */
    public static Bitmap decodeBitmap(String s) {
        Log.d("BitmapUtils", "attempt to decode url = "+s);
        Bitmap dbm = null;
        InputStream is = null;
        try {
            URL url = new URL(s);
            is = url.openStream();
            dbm = BitmapFactory.decodeStream(is, null, null);
        } catch (FileNotFoundException e) {
            WHPLog.w(TAG, "", e);
        } catch (OutOfMemoryError ome) {
            Log.e("BU", "ome. " + s);
        } catch (MalformedURLException mue) {
            WHPLog.w(TAG, "", mue);
        } catch (IOException e){
            WHPLog.w(TAG, "", e);
        }
        finally {
            closeStream(is);
        }
        return dbm;
    }

    /**
     * Returns a copy of the bitmap with corners rounded by the given radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the rounded mask stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN, the source bitmap is kept only where the white rounded rectangle drawn
        // before it is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Needs Storage.instance to hold a context on first use; later calls reuse the cached
     * resolver.
     */
    private static ContentResolver getResolver() {
        if (resolver == null) {
            Context context = Storage.instance.getContext();
            resolver = context.getContentResolver();
        }
        return resolver;
    }

    /**
     * Returns null for a null bitmap. Otherwise it renders b through the filter chosen by
     * innerFilterId into an off-screen buffer of the same size. On an OutOfMemoryError, the loader
     * cache is cleared, the GC is requested, and the read-back is repeated as RGB_565, which has
     * no alpha channel.
     */
    public static Bitmap getSafeBitmapWithFilterApplied(Context activity,
                                                        int innerFilterId, boolean allAdjustment,
                                                        Bitmap b) {
        Bitmap result;
        if (b == null) {
            result = null;
        } else {
            Log.d("getSafeBitmapWithFilterApplied", " "+ innerFilterId + " " + allAdjustment);
            GPUImageFilter gpuImageFilter = getFilter(activity, innerFilterId, allAdjustment);
        GPUImageRenderer mRenderer = new GPUImageRenderer(
                gpuImageFilter);
        // Each GPU pass in this class uses this same 180-degree rotation with a vertical flip, so
        // all their outputs share one orientation.
        GPUImageRenderer.Rotation rotation = GPUImageRenderer.Rotation.ROTATION_180;
        PixelBuffer pixelBuffer = new PixelBuffer(b.getWidth(), b.getHeight());
        mRenderer.setRotation(rotation, false, true);
        pixelBuffer.setRenderer(mRenderer);
            mRenderer.setImageBitmap(b, false);
            try {
                result = pixelBuffer.getBitmapSafeAndDestroy(gpuImageFilter, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // Clearing the loader cache before the retry frees heap for the second read-back.
                ImageLoader.getInstance(Storage.instance.getContext())
                        .clearMemoryCache();
                System.gc();
                result = pixelBuffer.getBitmapSafeAndDestroy(gpuImageFilter, Bitmap.Config.RGB_565);
            }
            mRenderer.deleteImage();
        }
        return result;
    }

    /**
     * The adjustment flag reaches Filters.getGPUImageFilter as 1 for true and 0 for false.
     */
    private static GPUImageFilter getFilter(Context activity, int innerFilterId, boolean setAdjustment) {
        Filter filter = Filters.getFilterByInnerId(innerFilterId);
        return Filters.getGPUImageFilter(activity, filter, setAdjustment ? 1 : 0);
    }

    /**
     * Accepts null, and close errors are only logged, so callers can use it in finally blocks.
     */
    private static void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                WHPLog.w(TAG, "", e);
            }
        }
    }

    /**
     * Decodes with decodingOptions through the shared SupportBitmapFactory.
     */
    public static Bitmap decodeBitmap(InputStream gag, DisplayImageOptions options, BitmapFactory.Options decodingOptions) {
        return bitmapFactory.decodeStream(gag, null, decodingOptions);
    }

    public static Bitmap decodeResource(Resources r, int res) {
        return bitmapFactory.decodeResource(r, res);
    }

    /**
     * Any exception while opening or decoding is logged and gives null. When a sample scale above
     * 1 is chosen, decodeOpts are ignored and only inSampleSize is set.
     */
    public static Bitmap decodeFile(String pathName, DisplayImageOptions options, BitmapFactory.Options decodeOpts) {
                Bitmap bm = null;
                InputStream stream = null;
                int scale = 1;
                try {
                    // on old devices, downsample memory-safe images to a bounded size
                    if (Build.VERSION.SDK_INT < 14 && options != null
                            && options.isMemorySafe()) {
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        stream = new FileInputStream(pathName);
                        BitmapFactory.decodeStream(stream, null, o);
                        stream.close();
                        stream = null;
                        // The scale goes up by one until the estimated ARGB size is no more than
                        // 1.2e6 bytes. Example: 2000x1500 needs 12e6 at scale 1, 3e6 at 2, about
                        // 1.33e6 at 3 and 0.75e6 at 4, so the scale stops at 4.
                        while (o.outWidth * o.outHeight * 4 * (1 / Math.pow(scale,2)) > 1.2E06) {
                            scale++;
                        }
                    }
                    stream = new BufferedInputStream(new FileInputStream(pathName));

                    // The bounds pass closed its stream, so a buffered stream is opened again here
                    // for the real decode.
                    if (scale > 1) {
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = scale;
                        bm = bitmapFactory.decodeStream(stream, null, o2);
                    } else {
                        bm = bitmapFactory.decodeStream(stream, null, decodeOpts);
                    }
                } catch (Exception e) {
                    Log.e("BitmapFactory",
                            "Unable to decode stream: " + e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // do nothing here
                        }
                    }
                }
                return bm;
    }

    /**
     * Darkens the bitmap in place by drawing black over it and returns the same instance, so the
     * bitmap must be mutable because Canvas rejects immutable bitmaps. Values outside 0 to 8
     * return it unchanged with a warning.
     */
    public static Bitmap tint(Bitmap bitmap, int value) {
        Bitmap result;
        if (bitmap == null) {
            result = null;
            Log.w(TAG, "tint: source is null");
        } else if (value < 0 || value > 8) {
            result = bitmap;
            Log.w(TAG, "tint: illegal tint value: " + value);
        } else if (value == 0) {
            result = bitmap;
        } else {
            result = bitmap;
            Canvas canvas = new Canvas(result);
            // Example: value 4 gives alpha 4*255/10 = 102 (0x66), so the fill colour is
            // 0x66000000.
            int alpha = value*255/10;
            int color = alpha << 24;
            Log.v(TAG, String.format("tint: %x alpha = %x", color, alpha));
            canvas.drawColor(color);
        }
        return result;
    }

    /**
     * The probe in checkNewBlur runs on every call, before the real blur.
     */
    public static Bitmap blur(Bitmap src, int gradius) {
        if (checkNewBlur()) {
            return blurNew(src, gradius);
        } else {
            return blurOld(src, gradius);
        }
    }

    /**
     * Blurs a 10x10 opaque white bitmap with radius 2 and picks the new path only if the top-left
     * pixel comes back opaque white. A correct normalized kernel keeps a uniform colour the same.
     * blurNew recycles the test source.
     */
    private static boolean checkNewBlur() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap testSrc = Bitmap.createBitmap(10,10,conf);
        testSrc.eraseColor(0xffffffff);
        Bitmap testDst = blurNew(testSrc, 2);
                int color = testDst.getPixel(0,0);
        Log.d(TAG, "checkNewBlur: " + Integer.toHexString(color));
        return  testDst != null &&
                testDst.getPixel(0,0) == 0xffffffff;
    }

    /**
     * Blurs in two GPU passes, horizontal then vertical, with one normalized kernel. A radius of 0
     * returns src as it is. Otherwise src is recycled at the end, so callers must use only the
     * returned bitmap.
     */
    public static Bitmap blurNew(Bitmap src, int gradius) {
        Bitmap dst;
        if (src == null) {
            dst = null;
        } else if (gradius == 0) {
            dst = src;
        } else {
            // The spread scales with width: width 960 and radius 2 give sigma 2, so l1 = 3, l2 =
            // -3 and there are 7 taps.
            float sigma = src.getWidth()*gradius/960f;

            int l1 = (int)Math.ceil(sigma) + 1;
            int l2 = (int)Math.floor(-sigma) - 1;
            int l = l1-l2 + 1;
            float[] matrix = new float[l];
            float sum = 0;
            for (int i = l2; i <= l1; i++) {
                // The weights are normalized right after this loop, so only the exponential shape
                // affects the result.
                matrix[i-l2] = (float)(Math.exp(-(i*i) / (sigma*sigma)) / (sigma * Math.sqrt(2*Math.PI)));
                sum += matrix[i-l2];
            }
            // Dividing by the sum makes the weights add up to 1, which keeps a flat colour
            // unchanged; checkNewBlur relies on this.
            for (int i = 0; i < l; i++) {
                matrix[i] = matrix[i] / sum;
            }
            GPUImageFilter fb = new GPUImageBlurHorizontalFilter(Storage.instance.getContext(),
                    src.getWidth(), matrix);
            GPUImageRenderer renderer = new GPUImageRenderer(fb);
            GPUImageRenderer.Rotation r = GPUImageRenderer.Rotation.ROTATION_180;
            PixelBuffer buf = new PixelBuffer(src.getWidth(), src.getHeight());
            renderer.setRotation(r, false, true);
            buf.setRenderer(renderer);
            renderer.setImageBitmap(src, false);
            try {
                dst = buf.getBitmapSafeAndDestroy(fb, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                dst = buf.getBitmapSafeAndDestroy(fb, Bitmap.Config.RGB_565);
            }
            renderer.deleteImage();

            // The vertical pass takes the horizontal result as input and reuses the same weights,
            // with the image height as the sample count.
            fb = new GPUImageBlurVerticalFilter(Storage.instance.getContext(),
                    src.getHeight(), matrix);
            renderer = new GPUImageRenderer(fb);
            r = GPUImageRenderer.Rotation.ROTATION_180;
            buf = new PixelBuffer(src.getWidth(), src.getHeight());
            renderer.setRotation(r, false, true);
            buf.setRenderer(renderer);
            renderer.setImageBitmap(dst, false);
            try {
                dst = buf.getBitmapSafeAndDestroy(fb, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                dst = buf.getBitmapSafeAndDestroy(fb, Bitmap.Config.RGB_565);
            }
            renderer.deleteImage();

            // Recycles only the original; the bitmap returned is the result of the vertical pass.
            src.recycle();
        }
        return dst;
    }

    /**
     * The old path uses a fixed step gradius/2560 that does not depend on image size, so radius 10
     * gives about 0.0039. Like blurNew, it recycles the bitmap it was given.
     */
    public static Bitmap blurOld(Bitmap src, int gradius) {
        Bitmap dst;
        if (src == null) {
            dst = null;
        } else if (gradius == 0) {
            dst = src;
        } else {
            float delta = gradius / 2560f;
            GPUImageFilter f1 = new BlurHorizontalOld(Storage.instance.getContext(), delta);
            GPUImageRenderer renderer = new GPUImageRenderer(f1);
            GPUImageRenderer.Rotation r = GPUImageRenderer.Rotation.ROTATION_180;
            PixelBuffer buf = new PixelBuffer(src.getWidth(), src.getHeight());
            renderer.setRotation(r, false, true);
            buf.setRenderer(renderer);
            renderer.setImageBitmap(src, false);
            try {
                dst = buf.getBitmapSafeAndDestroy(f1, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                dst = buf.getBitmapSafeAndDestroy(f1, Bitmap.Config.RGB_565);
            }
            renderer.deleteImage();
            // The intermediate takes over as src, so the vertical pass reads it and the final
            // recycle frees it.
            src.recycle();
            src = dst;


            f1 = new BlurVerticalOld(Storage.instance.getContext(), delta);
            renderer = new GPUImageRenderer(f1);
            r = GPUImageRenderer.Rotation.ROTATION_180;
            buf = new PixelBuffer(src.getWidth(), src.getHeight());
            renderer.setRotation(r, false, true);
            buf.setRenderer(renderer);
            renderer.setImageBitmap(src, false);
            try {
                dst = buf.getBitmapSafeAndDestroy(f1, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                dst = buf.getBitmapSafeAndDestroy(f1, Bitmap.Config.RGB_565);
            }
            renderer.deleteImage();
            src.recycle();
        }
        return dst;
    }

    /**
     * Masks b with a circle centred in the bitmap whose radius is half the width. For a 200x100
     * bitmap the circle reaches the sides only on the middle row, and the top edge keeps x from
     * about 13 to 187, so only the corners are cut.
     */
    public static Bitmap getCircularBitmap(Bitmap b) {
        Bitmap output = Bitmap.createBitmap(b.getWidth(), b
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters, because SRC_IN below uses the mask only for
        // coverage.
        paint.setColor(0xff424242);
        canvas.drawCircle(b.getWidth() / 2, b.getHeight() / 2,
                b.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, rect, rect, paint);
        return output;
    }
}
