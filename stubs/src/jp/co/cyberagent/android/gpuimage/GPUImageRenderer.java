/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageRenderer (the early 1.x form
 * with the nested Rotation; not served on Maven Central). No GPU runs here: the renderer keeps
 * the bitmap it is given and, when a PixelBuffer draws a frame, runs the filter's draw step and
 * hands back that bitmap turned by the rotation and mirrored as the flags ask. As the callers
 * expect, flipVertical mirrors about the vertical axis (left to right) and flipHorizontal about
 * the horizontal axis (top to bottom), so ROTATION_180 with flipVertical gives a frame flipped
 * upside down, which the bottom-up read-back of PixelBuffer turns upright again.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GPUImageRenderer {

    public enum Rotation {
        ROTATION_180(180);

        private final int mDegrees;

        Rotation(int degrees) {
            mDegrees = degrees;
        }
    }

    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEXTURE = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private final GPUImageFilter mFilter;
    private Bitmap mImage;
    private Rotation mRotation;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    public GPUImageRenderer(GPUImageFilter filter) {
        mFilter = filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
    }

    /** With recycle the renderer keeps its own copy and recycles the given bitmap. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        // Copied and recycled at once here; GPUImage does it when uploading on the GL thread.
        if (recycle) {
            mImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
        } else {
            mImage = bitmap;
        }
    }

    public void deleteImage() {
        mImage = null;
    }

    /** Runs the filter's draw step and returns the frame as a transform of the image. */
    Matrix drawFrame(int width, int height) {
        if (mImage == null) {
            return null;
        }
        mFilter.init();
        mFilter.onDraw(-1, asBuffer(CUBE), asBuffer(TEXTURE));
        Matrix matrix = new Matrix();
        // Stretches to the buffer's size; GPUImage's renderer crops by default to keep the aspect.
        matrix.postScale((float) width / mImage.getWidth(), (float) height / mImage.getHeight());
        if (mRotation != null) {
            matrix.postRotate(mRotation.mDegrees, width / 2f, height / 2f);
        }
        if (mFlipVertical) {
            matrix.postScale(-1f, 1f, width / 2f, height / 2f);
        }
        if (mFlipHorizontal) {
            matrix.postScale(1f, -1f, width / 2f, height / 2f);
        }
        return matrix;
    }

    Bitmap getImage() {
        return mImage;
    }

    private static FloatBuffer asBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
