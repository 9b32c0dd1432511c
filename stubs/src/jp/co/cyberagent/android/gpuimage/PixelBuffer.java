/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.PixelBuffer (the modified 1.x copy
 * with getBitmapSafeAndDestroy; not served on Maven Central). There is no off-screen GL surface:
 * the frame the renderer hands back is drawn into a bitmap of the buffer's size and read back
 * bottom row first, as glReadPixels reads a GL surface.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class PixelBuffer {

    private final int mWidth;
    private final int mHeight;
    private GPUImageRenderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Draws one frame with the filter, reads it back in the given config and releases the
     * filter. Returns null when the renderer has no image.
     */
    public Bitmap getBitmapSafeAndDestroy(GPUImageFilter filter, Bitmap.Config config) {
        Bitmap result = null;
        // Any thread may call this; GPUImage's returns null off its creating thread.
        Matrix frame = mRenderer == null ? null : mRenderer.drawFrame(mWidth, mHeight);
        if (frame != null) {
            frame.postScale(1f, -1f, mWidth / 2f, mHeight / 2f);
            result = Bitmap.createBitmap(mWidth, mHeight, config);
            new Canvas(result).drawBitmap(mRenderer.getImage(), frame, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        filter.destroy();
        return result;
    }
}
