/*
 * Walks every entry of Filters.FILTERS twice. The first pass renders a small marked photo through
 * each filter's GPUImage pipeline and checks that size and orientation survive. The second checks
 * that lock state follows whether a filter has a product, and that Filters.reset locks a paid
 * filter again.
 */
package com.pelnonex.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelnonex.processing.filters.Filter;
import com.pelnonex.processing.filters.Filters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

/** Job 36: every filter of the editor can be chosen by its id and applied to a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    @Test
    public void eachFilterChosenByIdIsAppliedToAPhoto() {
        Application app = RuntimeEnvironment.getApplication();
        // A single red pixel at (0, 0) on white marks the corner, so an output that is flipped or
        // turned would move it away from there.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        photo.setPixel(0, 0, Color.RED);
        for (Filter entry : Filters.FILTERS) {
            Filter filter = Filters.getFilterByInnerId(entry.getId());
            assertSame(entry, filter);
            // the way PublishActivity and BitmapUtils render a filter
            GPUImageFilter gpuImageFilter = Filters.getGPUImageFilter(app, filter, 1);
            GPUImageRenderer renderer = new GPUImageRenderer(gpuImageFilter);
            PixelBuffer buffer = new PixelBuffer(photo.getWidth(), photo.getHeight());
            // With these rotation and flip settings, the pixel check below expects the output
            // upright, with the marker still at (0, 0).
            renderer.setRotation(GPUImageRenderer.Rotation.ROTATION_180, false, true);
            buffer.setRenderer(renderer);
            renderer.setImageBitmap(photo, false);
            Bitmap filtered = buffer.getBitmapSafeAndDestroy(gpuImageFilter, Bitmap.Config.ARGB_8888);
            renderer.deleteImage();

            assertEquals(40, filtered.getWidth());
            assertEquals(30, filtered.getHeight());
            assertEquals("upright: " + filter.getId(), Color.RED, filtered.getPixel(0, 0));
        }
    }

    @Test
    public void paidFiltersStayLockedUntilBoughtAndRelockOnReset() {
        for (Filter filter : Filters.FILTERS) {
            // A filter is locked exactly when it has a product, so free filters start unlocked.
            assertEquals(filter.getProduct() != null, filter.isLocked());
        }
        // "filter_9" is the server's id of the paid filter mojito
        Filter paid = Filters.getFilterByPublicId("filter_9");
        assertSame(Filters.FILTERS[1], paid);
        paid.setLocked(false);
        // reset must restore the starting lock state: the paid filter unlocked above goes back to
        // locked, while FILTERS[0] stays open.
        Filters.reset();
        assertTrue(paid.isLocked());
        assertFalse(Filters.FILTERS[0].isLocked());
    }
}
