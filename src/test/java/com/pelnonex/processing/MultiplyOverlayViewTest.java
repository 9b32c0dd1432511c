package com.pelnonex.processing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.pelnonex.R;
import com.pelnonex.processing.layouts.MultiplyOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The triangle of the bermuda layout darkens the photo beneath it (multiply), white leaves it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiplyOverlayViewTest {

    @Test
    public void overlayMultipliesThePhotoBeneath() {
        Application app = RuntimeEnvironment.getApplication();
        MultiplyOverlayView triangle = new MultiplyOverlayView(app);
        triangle.setImageResource(R.drawable.layout_triangle);
        // Measured and laid out at exactly 32 x 32 so the triangle image covers the whole photo.
        triangle.measure(View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
        triangle.layout(0, 0, 32, 32);
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);

        // Drawing on the photo's own canvas lets the multiply blend with its pixels: result =
        // photo × overlay / 255.
        triangle.draw(new Canvas(photo));

        // inside the grey triangle the red is halved; outside, under white, it stays as it was
        assertEquals(128, Color.red(photo.getPixel(16, 30)), 2);
        // Green is 0 in the photo, and 0 times any overlay stays 0.
        assertEquals(0, Color.green(photo.getPixel(16, 30)));
        // Under white, 255 × 255 / 255 = 255, so this check needs no tolerance.
        assertEquals(Color.RED, photo.getPixel(0, 30));
    }
}
