/*
 * Checks, under Robolectric with native graphics, that every layout in Layouts.LAYOUTS is returned
 * again by its own id, and that a caption or a place changes the rendered pixels compared with a
 * render where both are empty. The none layout is skipped after a check that it creates no layout.
 * A second test finds the leftmost pixel matching the ribbon drawable's colour. Because render
 * writes caption, location and poi onto the shared layout object, each render overwrites what the
 * previous one set.
 */
package com.pelnonex.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pelnonex.R;
import com.pelnonex.processing.layouts.LayoutDescription;
import com.pelnonex.processing.layouts.Layouts;
import com.pelnonex.service.data.LocationObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 36: every layout, chosen by its id, draws the caption and the place over the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {

    /** Renders the layout the way PhotoService does, over a grey photo. */
    private static Bitmap render(LayoutDescription layout, String caption, String place) {
        // A fixed 320-pixel grey photo gives a plain background, so any drawn caption, place or
        // ribbon shows up as changed pixels.
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        layout.setCaption(caption);
        LocationObject location = new LocationObject();
        // The same place string goes into address, city and poi, so it appears whichever of these
        // fields a layout draws.
        location.address = place;
        location.city = place;
        layout.setLocation(location);
        layout.setPoi(place);
        return Layouts.renderToBitmap(RuntimeEnvironment.getApplication(), layout, photo);
    }

    @Test
    public void eachLayoutChosenByIdDrawsCaptionAndPlace() {
        for (LayoutDescription entry : Layouts.LAYOUTS) {
            LayoutDescription layout = Layouts.getLayoutByInnerId(entry.getId());
            assertSame(entry, layout);
            // The empty render is the baseline; later renders differ from it only in the one
            // string they set.
            Bitmap bare = render(layout, "", "");
            // The none layout is checked here, before any pixel comparison, because it is not
            // expected to draw anything.
            if (layout == Layouts.getLayoutNone()) {
                assertNull(Layouts.createLayout(RuntimeEnvironment.getApplication(), layout));
                continue;
            }
            // The name resource id in hex only labels the assertion messages.
            String name = Integer.toHexString(layout.getNameRes());
            assertNotEquals("caption of " + name, 0, differingPixels(bare, render(layout, "Sunset over the bay", "")));
            // the magic layout shows the caption only
            if (layout.getNameRes() != R.string.layout_magic) {
                assertNotEquals("place of " + name, 0, differingPixels(bare, render(layout, "", "Harbour")));
            }
        }
    }

    @Test
    public void ribbonLayoutStartsItsRibbonAtTheCaptionsLeftEdge() {
        Bitmap drawn = render(Layouts.getLayoutByNameId(R.string.layout_ribbon), "Sunset over the bay", "");
        // The ribbon colour is sampled at pixel (4, 4) of the start drawable and must match the
        // render exactly, with no blending.
        int ribbonColor = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.layout_ribbon_start).getPixel(4, 4);
        // Starting at the width means a render with no matching pixel leaves left at 320, which
        // fails the check.
        int left = drawn.getWidth();
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) == ribbonColor) {
                    left = Math.min(left, x);
                }
            }
        }
        // the caption sits 25 units in, and at 320 pixels a unit is a pixel
        assertEquals(25, left);
    }

    /**
     * Counts exact ARGB mismatches over a's size, so b must be at least as large; identical
     * bitmaps give 0.
     */
    private static int differingPixels(Bitmap a, Bitmap b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }
}
