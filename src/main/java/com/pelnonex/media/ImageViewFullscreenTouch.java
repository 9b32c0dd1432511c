package com.pelnonex.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen image view that zooms and pans. At scale 1 the (rotated) bitmap fits the view,
 * centred; zooming goes up to mMaxZoom. While the image is smaller than the view along an axis
 * it stays centred on that axis, otherwise its edges are kept from coming inside the view.
 */
public class ImageViewFullscreenTouch extends ImageView {

    /** Fits the bitmap into the view; the zoom is applied over it. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan. */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    private RotateBitmap mBitmapDisplayed;
    private Runnable mOnLayoutRunnable;

    /** Largest scale zoomTo and its kin allow. */
    public float mMaxZoom = 3f;

    public ImageViewFullscreenTouch(final Context context) {
        this(context, null);
    }

    public ImageViewFullscreenTouch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap fitted to the view; with resetSupp the zoom and pan are cleared too. Before
     * the view has a size this waits for the first layout.
     */
    public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
        // Without a width the fit scale would divide by zero. Only the latest pending call is
        // kept.
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageRotateBitmapResetBase(bitmap, resetSupp);
                }
            };
            return;
        }
        mBitmapDisplayed = bitmap;
        if (bitmap != null && bitmap.getBitmap() != null) {
            setImageBitmap(bitmap.getBitmap());
            getProperBaseMatrix(bitmap, mBaseMatrix);
        } else {
            setImageBitmap(null);
            mBaseMatrix.reset();
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        // This reads mBitmapDisplayed, so it must come after that is set.
        mMaxZoom = maxZoom();
    }

    /** Removes the image, so its bitmap can be recycled. */
    public void clear() {
        mOnLayoutRunnable = null;
        mBitmapDisplayed = null;
        setImageBitmap(null);
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A change of size refits the base but keeps the user's zoom and pan.
        final Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        } else if (changed && mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /** The current zoom; 1 when the bitmap just fits the view. */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // mSuppMatrix holds only uniform scale and translation, so MSCALE_X is the zoom.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public void zoomTo(final float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to the scale (kept between 1 and mMaxZoom), about the given view point. */
    private void zoomTo(float scale, final float centerX, final float centerY) {
        if (mBitmapDisplayed == null) {
            return;
        }
        // With mMaxZoom 3, a request for 5 becomes 3, and 0.5 becomes 1.
        scale = Math.max(1f, Math.min(scale, mMaxZoom));
        // postScale multiplies, so going from 2 to 3 is a step of 1.5.
        final float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Zooms to the scale about the view's centre: the pinch zoom of the full-screen viewer. */
    public void zoomInMega(final float scale) {
        zoomTo(scale);
    }

    /** Zooms to the scale and brings the given view point to the centre of the view. */
    public void zoomToPoint(final float scale, final float pointX, final float pointY) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // Panning first puts the point at the centre, and zooming about the centre keeps it there,
        // unless center() then shifts it at an edge.
        panBy(cx - pointX, cy - pointY);
        zoomTo(scale, cx, cy);
    }

    /** Moves the image by dx, dy, as far as its edges allow. */
    public void postTranslateCenter(final float dx, final float dy) {
        panBy(dx, dy);
        center(true, true);
    }

    private void panBy(final float dx, final float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    private Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** Fits the rotated bitmap into the view, centred. */
    private void getProperBaseMatrix(final RotateBitmap bitmap, final Matrix matrix) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float w = bitmap.getWidth();
        final float h = bitmap.getHeight();
        matrix.reset();
        // A 1000x500 bitmap in a 500x500 view gets scale 0.5 and is drawn 500x250, 125 from the
        // top.
        final float scale = Math.min(viewWidth / w, viewHeight / h);
        // Rotating first makes the fit use the rotated size.
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /**
     * Four times the zoom at which one bitmap pixel covers one screen pixel, and at least 3 (the
     * viewer's double-tap zoom).
     */
    private float maxZoom() {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return 1f;
        }
        // A 4000x3000 bitmap in a 1000x1000 view gives 4 and 3, so the maximum zoom is 16.
        final float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
        final float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
        return Math.max(3f, Math.max(fw, fh) * 4f);
    }

    /** Centres the image on each axis where it is smaller than the view, else closes gaps at the edges. */
    private void center(final boolean horizontal, final boolean vertical) {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return;
        }
        final RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
        // The display matrix holds the rotation, so it maps the bitmap as stored.
        getImageViewMatrix().mapRect(rect);

        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            final int viewHeight = getHeight();
            // An image 300 high in a view 500 high gets its top at 100.
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            final int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        // The correction goes into the user's matrix, so the base fit is unchanged.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }
}
