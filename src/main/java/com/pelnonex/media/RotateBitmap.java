package com.pelnonex.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees, a multiple of 90) it is to be shown at.
 */
public class RotateBitmap {

    private Bitmap mBitmap;
    private final int mRotation;

    public RotateBitmap(final Bitmap bitmap, final int rotation) {
        mBitmap = bitmap;
        // 450 becomes 90; negative values stay negative.
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Maps the bitmap onto its rotated self, with the rotated bitmap's top left at 0, 0. */
    public Matrix getRotateMatrix() {
        final Matrix matrix = new Matrix();
        if (mBitmap != null && mRotation != 0) {
            // Rotate about the centre, then move the rotated bitmap back to the origin.
            matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            matrix.postRotate(mRotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    private boolean isOrientationChanged() {
        // Odd multiples of 90, -90 included, swap width and height.
        return (mRotation / 90) % 2 != 0;
    }

    /** Width as shown, after the rotation. */
    public int getWidth() {
        if (mBitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    /** Height as shown, after the rotation. */
    public int getHeight() {
        if (mBitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            // Once this is cleared, the sizes read 0 and getRotateMatrix gives the identity.
            mBitmap = null;
        }
    }
}
