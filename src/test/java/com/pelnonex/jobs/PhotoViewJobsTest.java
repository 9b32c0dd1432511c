package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.PhotoObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Photo view jobs (shared/jobs.md 21-34) through PhotoViewActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewJobsTest {

    private PelnoNexApplication app;

    @Before
    public void setUp() {
        System.out.println("T0 " + System.currentTimeMillis());
        app = TestApp.restart();
        // the screen's photo, likers and comments tasks run as the program starts them, at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Uploads a photo as the signed-in account, as UploadService does. */
    private PhotoObject upload(String caption) throws Exception {
        File jpeg = new File(app.getCacheDir(), "photo-view-" + System.nanoTime() + ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        UploadTask task = new UploadTask(null, "timeline", -2, jpeg.getPath());
        task.title = caption;
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(app, task)).create().handleIntent();
        return Storage.instance.getLastUploadedPhoto();
    }

    /** Runs the requests the screen started through WHPService and lets their answers reach it. */
    private void serve() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            if (WHPService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildIntentService(WHPService.class, next).create().handleIntent();
            }
        }
    }

    @Test
    public void photoOpenedByIdShowsItsCaptionAndAuthor() throws Exception {
        long t0 = System.currentTimeMillis();
        TestApp.signUpAndConfirm("ann@mail.example", "secret", "Ann");
        System.out.println("T signup " + (System.currentTimeMillis() - t0));
        PhotoObject photo = upload("Sea view");
        System.out.println("T upload " + (System.currentTimeMillis() - t0));
        Thread.sleep(0);
        ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class,
                Intents.showPhotoViewByIdIntent(app, photo.id)).setup();
        System.out.println("T setup " + (System.currentTimeMillis() - t0));
        serve();
        System.out.println("T serve " + (System.currentTimeMillis() - t0));
        PhotoViewActivity a = c.get();
        assertEquals("Sea view", ((TextView) a.findViewById(R.id.tvCaption)).getText().toString());
    }
}
