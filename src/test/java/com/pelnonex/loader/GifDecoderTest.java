package com.pelnonex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 86 rests on this: a GIF stream decodes into composed frames shown by time. */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

    @Test
    public void framesAreComposedAndPickedByTime() throws Exception {
        // 16x8; frame 1 (100 ms): colour (x + y) % 3 of red, blue, green; frame 2 (250 ms): an
        // 8x4 patch at (4, 2), its first row transparent, the rest blue
        GifDecoder decoder = new GifDecoder();
        try (InputStream is = getClass().getResourceAsStream("anim.gif")) {
            decoder.read(is);
        }
        assertNull(decoder.getErrorDescription(), decoder.getReadErrorException());
        assertNull(decoder.getErrorDescription(), decoder.getReadBlockErrorException());
        // The total is the sum of the frame delays: 100 + 250 = 350 ms.
        assertEquals(350, decoder.getDuration());

        // 99 ms is the last moment of frame 1, which runs from 0 to 99.
        decoder.setTime(99);
        Bitmap frame = decoder.getBitmap();
        assertEquals(16, frame.getWidth());
        int[] colors = {RED, BLUE, GREEN};
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                assertEquals(colors[(x + y) % 3], frame.getPixel(x, y));
            }
        }

        // 450 ms lies past the 350 ms loop, yet the decoder must still pick frame 2 there.
        decoder.setTime(100 + 350);
        frame = decoder.getBitmap();
        // The patch covers x 4 to 11 and y 2 to 5; (4, 3) is in its second row, so it is blue.
        assertEquals(BLUE, frame.getPixel(4, 3));
        // Row 2 is the patch's transparent row, so frame 1 shows through: (4 + 2) % 3 = 0, red.
        assertEquals(colors[(4 + 2) % 3], frame.getPixel(4, 2));
        // x 12 is just right of the patch, so frame 1 stays: (12 + 3) % 3 = 0, red.
        assertEquals(colors[(12 + 3) % 3], frame.getPixel(12, 3));
    }
}
