/*
 * Saves an upload task through Storage, brings the app up again with TestApp.restart(), and checks
 * two things: the restored task is counted in Storage, and it goes out again as the next started
 * service intent, with its fields in a parcelable extra.
 */
package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved upload task survives a restart: Storage restores it and hands it to UploadService again. */
@RunWith(RobolectricTestRunner.class)
public class UploadTasksRestartTest {

    @Test
    public void savedTaskIsRestoredAndResumedAfterRestart() {
        PelnoNexApplication app = TestApp.restart();
        UploadTask task = new UploadTask("content://media/1", "story", 7, "/sdcard/DCIM/1.jpg");
        task.photoSource = Flurry.PhotoSource.Camera;
        Storage.instance.addTask(task);

        // The second restart sets Storage.instance to null and runs onCreate again, so the task
        // can only come back from what Storage persisted.
        TestApp.restart();

        assertEquals(1, Storage.instance.getUploadTasksSize());
        assertEquals("/sdcard/DCIM/1.jpg", Storage.instance.getCurrentTask().photoPath);
        // shadowOf(app) still applies, because restart() returns the same Application object each
        // time.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        UploadTask resumed = started.getParcelableExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK");
        assertEquals(7, resumed.storyId);
        // cameraSource is never set on the task here, yet the resumed task is expected to carry
        // Add_photo.
        assertEquals(Flurry.CameraSource.Add_photo, resumed.cameraSource);
    }
}
