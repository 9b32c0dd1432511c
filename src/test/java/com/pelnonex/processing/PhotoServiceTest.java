/*
 * Writes a 1600x1200 JPEG, red above and blue below, and runs PhotoService on it through the
 * enhance intent. The PhotoTask asks for the central 1200x1200 square turned 90 degrees. The
 * answer from the ResultReceiver is caught through a latch, and the file it names is decoded to
 * check that it is PHOTO_SIZE square with the red half on the right. ScannerShadow makes
 * MediaScannerConnection.scanFile report back at once.
 */
package com.pelnonex.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.pelnonex.PhotoService;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 36: a photo from a file is cropped and rotated by PhotoService as PublishActivity asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoServiceTest.ScannerShadow.class)
public class PhotoServiceTest {

    /** The media scanner reports the saved file back, as on a phone. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths,
                String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is reported, as a file Uri, and the callback runs synchronously
            // inside scanFile.
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Test
    public void photoFromFileComesOutCroppedAndRotated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Storage.init(app);
        // landscape photo: red upper half, blue lower half
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(0, 600, 1600, 1200, blue);
        File file = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        // a centred square crop, turned a quarter to the right, no filter
        PhotoTask task = new PhotoTask(Uri.fromFile(file).toString(), new int[] {1600, 1200},
                new int[] {200, 0, 1400, 1200}, 90, -1, false, null, 0, false);
        // A one-slot array lets the anonymous receiver hand its result back to the test thread.
        final Bundle[] result = new Bundle[1];
        final CountDownLatch done = new CountDownLatch(1);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 3 counts as success; any other code leaves null, so the
                // getString call below would throw a NullPointerException.
                result[0] = resultCode == 3 ? resultData : null;
                done.countDown();
            }
        };
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(PhotoService.class, PhotoService.getPhotoEnhanceIntent(app, task, receiver))
                .create().startCommand(0, 1);
        // The test waits up to 60 seconds for the receiver and fails if it is never called.
        assertTrue(done.await(60, TimeUnit.SECONDS));

        Bitmap saved = BitmapFactory.decodeFile(
                Uri.parse(result[0].getString("com.pelnonex.service.EXTRA_PHOTO_PATH")).getPath());
        assertEquals(PhotoService.PHOTO_SIZE, saved.getWidth());
        assertEquals(PhotoService.PHOTO_SIZE, saved.getHeight());
        // the red upper half is now on the right
        int middle = PhotoService.PHOTO_SIZE / 2;
        // The tolerance of 8 allows for JPEG loss, and sampling 100 pixels in from each side keeps
        // clear of the boundary between the halves.
        assertEquals(255, Color.red(saved.getPixel(PhotoService.PHOTO_SIZE - 100, middle)), 8);
        assertEquals(255, Color.blue(saved.getPixel(100, middle)), 8);
    }
}
