/*
 * Exercises the feed screen's menu jobs under Robolectric. Each test restarts the app, signs a new
 * account up and builds the feed, then clicks views and checks which screen, dialog or service
 * follows. The opens helper clicks, drains the main looper, checks the class of the next started
 * activity and builds that screen, so a test can go on from there. The upload test runs the upload
 * service by hand, once with a real file and once with a missing one, to reach progress, then
 * retry and cancel. The last test cycles the feed's lifecycle and reads the started services and
 * the dialog polling flag.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.InviteActivity;
import com.pelnonex.activity.NotificationsActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.SearchActivity;
import com.pelnonex.activity.SettingsActivity;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.activity.TopsActivity;
import com.pelnonex.activity.TribunalActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.FeedbackDialog;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.longpolling.DialogsPolling;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * MenuBaseActivity's jobs, on the signed-in feed: the slide menu, its header buttons, the
 * add-photo chooser, the upload bar and leaving and coming back.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Each test passes its own login. The app is restarted before sign-up, and queued services run
     * after setup so the feed's start-up requests have finished before any click.
     */
    private static ActivityController<FeedActivity> feed(String login) {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm(login, "secret", "Mo");
        ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class, Intents.showFeedIntent(app)).setup();
        TestApp.runServices();
        return c;
    }

    /** Clicks a view and returns the screen the program started, after bringing it up. */
    private static <A extends Activity> A opens(Activity from, int viewId, Class<A> screen) {
        from.findViewById(viewId).performClick();
        // Idling lets a click that posts its work start the screen before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void theSlideMenuOpensToDoTribunalTopsAndFeed() {
        FeedActivity feed = feed("menu-items@mail.example").get();
        feed.findViewById(R.id.ibTopBarMenu).performClick();
        // the feed's own item starts nothing
        feed.findViewById(R.id.tvFeed).performClick();
        assertNull(shadowOf(feed).getNextStartedActivity());
        // Items whose screen is not needed are checked by the class of the started intent alone.
        // Tops is built so its own menu can lead back to the feed.
        feed.findViewById(R.id.tvTasks).performClick();
        assertEquals(ToDoActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        feed.findViewById(R.id.tvTribunal).performClick();
        assertEquals(TribunalActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        TopsActivity tops = opens(feed, R.id.tvTops, TopsActivity.class);
        tops.findViewById(R.id.ibTopBarMenu).performClick();
        opens(tops, R.id.tvFeed, FeedActivity.class);
    }

    @Test
    public void theMenuHeaderOpensFeedbackSearchInviteAndSettings() {
        FeedActivity feed = feed("menu-head@mail.example").get();
        feed.findViewById(R.id.ibTopBarMenu).performClick();
        feed.findViewById(R.id.bFeedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Feedback starts no screen; it adds a dialog fragment under the tag whp.FeedbackDialog.
        assertTrue(feed.getSupportFragmentManager().findFragmentByTag("whp.FeedbackDialog") instanceof FeedbackDialog);
        opens(feed, R.id.bSearch, SearchActivity.class);
        opens(feed, R.id.bInvite, InviteActivity.class);
        opens(feed, R.id.bSettings, SettingsActivity.class);
    }

    @Test
    public void theAvatarNotificationCountAndDialogsButtonOpenTheirScreens() {
        FeedActivity feed = feed("menu-me@mail.example").get();
        feed.findViewById(R.id.ibTopBarMenu).performClick();
        opens(feed, R.id.ivUser, ProfileActivity.class);
        opens(feed, R.id.tvNotificationCount, NotificationsActivity.class);
        opens(feed, R.id.bDialogs, DialogListActivity.class);
    }

    @Test
    public void theAddPhotoChooserOffersCameraAndGallery() {
        FeedActivity feed = feed("menu-add@mail.example").get();
        feed.findViewById(R.id.ibCamera).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser has two items: 0 starts image capture, and 1 starts a chooser intent for
        // result with request code 131.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(feed).getNextStartedActivityForResult().intent.getAction());
        feed.findViewById(R.id.ibCamera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(131, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
    }

    @Test
    public void theUploadBarShowsProgressThenRetryAndCancel() throws Exception {
        FeedActivity feed = feed("menu-upload@mail.example").get();
        File jpeg = new File(feed.getCacheDir(), "menu-upload.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A timeline task with id -2 for a real 64 by 64 JPEG. Running the service on it moves the
        // upload bar's progress above zero.
        UploadTask good = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        Storage.instance.addTask(good);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(feed, good)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ProgressBar) feed.findViewById(R.id.pbUpload)).getProgress() > 0);

        File missing = new File(feed.getCacheDir(), "menu-missing.jpg");
        // Same URI, but its path names a file that is never written, so this upload fails and the
        // bar stays up with retry shown.
        UploadTask bad = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, missing.getPath());
        Storage.instance.addTask(bad);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(feed, bad)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = feed.findViewById(R.id.progressBarLay);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.ivRetry).getVisibility());
        // Drains the services queued so far, so the list read after the retry click starts with
        // the upload service the retry started.
        TestApp.runServices();
        feed.findViewById(R.id.ivRetry).performClick();
        assertEquals(UploadService.class.getName(), TestApp.runServices(UploadService.class).get(0).getComponent().getClassName());
        // Cancel hides the bar, and the upload task count reaches zero.
        feed.findViewById(R.id.ivCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, Storage.instance.getUploadTasksSize());
    }

    @Test
    public void leavingStopsPollingAndComingBackRefreshes() {
        ActivityController<FeedActivity> c = feed("menu-leave@mail.example");
        // After stopping and coming back, every started service is drained and its request type
        // noted; both 79 and 99 must appear.
        c.pause().stop();
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent s;
        boolean feedAsked = false, userAsked = false;
        while ((s = shadowOf(c.get().getApplication()).getNextStartedService()) != null) {
            int rt = s.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
            feedAsked |= rt == 79;
            userAsked |= rt == 99;
        }
        assertTrue(feedAsked && userAsked);
        // Coming back also leaves the dialog poller stored and dialog polling started.
        assertNotNull(Storage.instance.dialogsPolling);
        assertTrue(DialogsPolling.isStarted);
        // Back stops dialog polling: the flag clears, and the stored poller is either gone or
        // reports it is stopped.
        c.get().onBackPressed();
        assertFalse(DialogsPolling.isStarted);
        assertTrue(Storage.instance.dialogsPolling == null || Storage.instance.dialogsPolling.isStopped());
    }
}
