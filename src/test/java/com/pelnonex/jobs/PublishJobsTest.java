/*
 * End-to-end Robolectric tests of the photo publish flow, driven through the screens a person
 * would tap. Each test restarts the app with TestApp, signs a user up against the stub server, and
 * reaches PublishActivity from the feed, profile or dialog chooser, or opens it directly. It then
 * runs the queued services so the upload reaches the server, and asserts on the Storage.instance
 * singleton. The static helpers share the paused main looper and process-wide shadow state. So
 * phone() and any executor override must come after TestApp.restart and before the PublishActivity
 * they affect is built.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenteren.libraries.view.TapeView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.EditCaptionActivity;
import com.pelnonex.activity.EditTextActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.PublishActivity;
import com.pelnonex.activity.SearchPoiActivity;
import com.pelnonex.activity.SelectLocationMapActivity;
import com.pelnonex.activity.ThemesChoiceActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.processing.PhotoServiceTest;
import com.pelnonex.processing.filters.Filters;
import com.pelnonex.processing.layouts.Layouts;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.PhotoTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Publish jobs, from the menu's add-photo chooser to the upload the feed then shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoServiceTest.ScannerShadow.class)
public class PublishJobsTest {

    /** The phone's part: a mounted SD card and OpenGL ES 2.0 for the filters. */
    static void phone(PelnoNexApplication app) {
        // Sets process-wide shadow state, so it is called after TestApp.restart and before
        // building any activity that checks storage or GL support.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /**
     * performClick only runs the listener; anything it posts to the paused main looper, such as
     * dialogs, results or view updates, waits until idle() drains it. Without that, the next
     * assertion would see the state from before the click.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, as the person would, till the spinner over the photo is gone: the filter has drawn it
     * (PublishActivity filters on its own worker thread, which overrideExecutor does not reach).
     */
    static void filtered(Activity publish) throws InterruptedException {
        View spinner = publish.findViewById(R.id.pbFiltering);
        // Gives up after at most 500 passes of about 10 ms each, roughly 5 s, and returns without
        // failing, so a filter that never finishes shows up as a later failed assertion. Each pass
        // idles the looper so the worker's posted result can hide the spinner. If the spinner is
        // already hidden, the loop exits at once.
        for (int i = 0; i < 500 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A result crosses processes on a phone: its extras come back unparcelled (a CharSequence as a String). */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start from the beginning; without rewinding, createFromParcel would start
        // reading at the end of the written data. recycle hands the parcel back to the pool once
        // the copy exists.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Writes a JPEG of the given size, as the camera or gallery would. */
    static File picture(File file, int w, int h) throws Exception {
        // Creates the parent directory first, since a camera output path may point into a folder
        // that does not exist yet. The image is left black and plain RGB without alpha, which the
        // JDK's JPEG writer accepts; only its width and height matter to the checks under test.
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", file);
        return file;
    }

    /** Opens the menu's chooser on the feed and picks item (0 camera, 1 gallery); returns the feed. */
    static Activity choose(int item) {
        // setup() runs the create, start and resume steps, and idle() lets the feed's posted work
        // finish before the camera button is tapped. No idle follows clickOnItem, so callers read
        // the started intent straight from the shadow.
        Activity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        feed.findViewById(R.id.ibCamera).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(item);
        return feed;
    }

    @Test
    public void galleryPickPostsAPhotoThatTheFeedShows() throws Exception {
        // restart gives a fresh application and storage, so tasks and uploads from earlier tests
        // cannot leak in.
        PelnoNexApplication app = TestApp.restart();
        phone(app);
        TestApp.signUpAndConfirm("pub@mail.example", "secret", "Pia");
        // Item 1 is the gallery. Its pick intent is wrapped in a chooser, which the next assertion
        // checks.
        Activity feed = choose(1);
        Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File file = picture(new File(app.getCacheDir(), "gallery.jpg"), 800, 700);
        // An 800 by 700 image is at least 600 px on both sides, so it passes the size check that
        // the next test shows refusing 599.
        shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The feed starts PublishActivity without asking for a result, unlike the profile and
        // dialog flows below, which read it with getNextStartedActivityForResult.
        Intent preview = shadowOf(feed).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), preview.getComponent().getClassName());

        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, preview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        filtered(publish);
        // Registered after PublishActivity is built but before the publish tap, so every progress
        // broadcast from the upload lands in the list. The list is final because the anonymous
        // receiver captures it.
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("com.pelnonex.service.EXTRA_UPLOAD_PROGRESS", 0));
            }
        }, new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_PROGRESS"));
        publish.findViewById(R.id.publish_photo_row).performClick();
        // The activity is already finishing right after the click, with no looper idle, so the
        // publish handler finishes it synchronously.
        assertTrue(publish.isFinishing());
        // Runs the started upload service. Afterwards the photo is recorded as last uploaded and
        // its task has left the queue.
        TestApp.runServices();
        PhotoObject posted = Storage.instance.getLastUploadedPhoto();
        assertNotNull(posted);
        // The list itself is the failure message, so a failed run shows which progress values did
        // arrive. Both 10 and 100 must appear.
        assertTrue(progress.toString(), progress.contains(10) && progress.contains(100));
        assertEquals(0, Storage.instance.getUploadTasksSize());

        // A fresh FeedActivity and one more service run reload the watch feed, whose first block
        // must then be the photo just posted.
        Robolectric.buildActivity(FeedActivity.class).setup();
        TestApp.runServices();
        assertEquals(posted.id, Storage.instance.getWatchPhotos().blocks.get(0).photo.id);
    }
    @Test
    public void cameraShotOpensPublishWhileNonImagesAndSmallPicksAreRefused() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("cam@mail.example", "secret", "Cal");
        Activity feed = choose(0);
        Intent capture = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The feed names where the camera should write. With no camera present, the test writes a
        // 1200 by 900 JPEG to that path itself.
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(shot.getPath()), 1200, 900);
        // A camera result carries no data intent, so the feed has to take the picture from the
        // output URI it handed out. The next assertions check that the same URI string reaches
        // PublishActivity.
        shadowOf(feed).receiveResult(capture, Activity.RESULT_OK, null);
        Intent preview = shadowOf(feed).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(shot.toString(), preview.getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL"));

        // the gallery refuses a picture under 600 px and a file that is no picture
        feed.findViewById(R.id.ibCamera).performClick();
        // Reopens the chooser and takes item 1, the gallery; the same pick intent is then answered
        // twice.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
        // Width 1200 passes, but height 599 is one short of 600, so the pick is refused with the
        // size toast.
        File small = picture(new File(app.getCacheDir(), "small.jpg"), 1200, 599);
        shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
        assertEquals(app.getString(R.string.wrong_photo_size), ShadowToast.getTextOfLatestToast());
        File text = new File(app.getCacheDir(), "notes.jpg");
        // The file has a .jpg name but text content, and it is refused with the format error, so
        // the check goes by the content rather than the name.
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(app.getString(R.string.wrong_format_error), ShadowToast.getTextOfLatestToast());
        // Drains every activity start left on the shadow. Each must be an implicit intent with no
        // component, so a PublishActivity started for either refused pick would fail here.
        for (Intent left; (left = shadowOf(feed).getNextStartedActivity()) != null; ) {
            assertNull(left.getComponent()); // the chooser, no PublishActivity
        }
    }

    @Test
    public void failedUploadStaysForRetryAndCancelDropsIt() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("net@mail.example", "secret", "Nat");
        // The feed is built before the upload fails so its upload bar can show the retry and
        // cancel controls read below.
        Activity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        TestApp.runServices();
        File file = picture(new File(app.getCacheDir(), "up.jpg"), 800, 800);
        // The task is built directly rather than through PublishActivity. The title set next
        // travels to the server as the caption, as checked after the retry.
        UploadTask task = new UploadTask(Uri.fromFile(file).toString(), "timeline", -2, file.getPath());
        task.title = "Back online";
        // The task goes into the Storage queue before the service starts, and the service works on
        // the queued task.
        Storage.instance.addTask(task);

        // With the stub server stopped, the upload's request fails and the task is kept with its
        // error flag set rather than dropped.
        StubServer.stop(); // the network drops: the upload fails and its task stays
        app.startService(Intents.getPhotoUploadIntent(app, task));
        TestApp.runServices();
        assertEquals(1, Storage.instance.getUploadTasksSize());
        assertTrue(Storage.instance.getCurrentTask().error);
        View retry = feed.findViewById(R.id.ivRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        TestApp.signUpAndConfirm("net@mail.example", "secret", "Nat"); // back, on a fresh server
        // The retry tap is followed by runServices instead of a looper idle, because the upload
        // runs in the service.
        retry.performClick();
        TestApp.runServices();
        assertEquals(0, Storage.instance.getUploadTasksSize());
        // the stand-in holds the photo: its caption and its image
        org.codehaus.jackson.JsonNode held = new org.codehaus.jackson.map.ObjectMapper().readTree(new URL("http://api.service.example/api/v2/photo/?photo="
                + Storage.instance.getLastUploadedPhoto().id + "&" + Storage.instance.getAuthString())).get("photo");
        // The caption the server holds matches the title set on the task.
        assertEquals("Back online", held.get("caption").asText());
        // The stored image is fetched back from its URL, and its width of 800 matches the picture
        // written for the task.
        assertEquals(800, javax.imageio.ImageIO.read(new URL(held.get("url").asText())).getWidth());

        // a second one fails, and cancel on the upload bar drops it
        File gone = new File(app.getCacheDir(), "gone.jpg");
        // gone.jpg is never written, so this task's file path points at nothing and its upload
        // fails, leaving it in the queue.
        Storage.instance.addTask(new UploadTask(Uri.fromFile(file).toString(), "timeline", -2, gone.getPath()));
        // The queue was empty after the retry, so getCurrentTask returns the task just added.
        app.startService(Intents.getPhotoUploadIntent(app, Storage.instance.getCurrentTask()));
        TestApp.runServices();
        assertEquals(1, Storage.instance.getUploadTasksSize());
        feed.findViewById(R.id.ivCancel).performClick();
        // Idling lets the cancel handler's posted UI work run before the queue size and the bar's
        // visibility are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Storage.instance.getUploadTasksSize());
        assertEquals(View.GONE, feed.findViewById(R.id.progressBarLay).getVisibility());
    }
    @Test
    public void editRotateCropEnhanceFilterLayoutTintBlurThenPost() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        phone(app);
        // AsyncTasks now run inline on the calling thread. The filter worker is still waited for
        // through filtered().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestApp.signUpAndConfirm("edit@mail.example", "secret", "Eda");
        File file = picture(new File(app.getCacheDir(), "edit.jpg"), 900, 900);
        // Opened straight from showPhotoPreviewIntent with story -1 and the Library source,
        // skipping the chooser.
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                Intents.showPhotoPreviewIntent(app, Uri.fromFile(file), -1, Flurry.PhotoSource.Library)).setup().get();
        TestApp.runServices();
        filtered(publish);

        // One rotate tap gives the 90 degrees asserted on the upload task.
        click(publish, R.id.ibRotate);
        filtered(publish);
        // Crop is opened and confirmed unchanged; the test only requires that the flow completes.
        click(publish, R.id.bCrop);
        click(publish, R.id.bCropDone);
        filtered(publish);
        // The contrast button is what sets autoEnhance on the upload task.
        click(publish, R.id.ivContrastButton);
        filtered(publish);
        TapeView tape = (TapeView) publish.findViewById(R.id.filtersTape);
        // The tape lists every layout first, then one further item, then the filters. So position
        // LAYOUTS.length + 1 + 2 selects FILTERS[2]; with five layouts that is position 8. The
        // filterId assertion checks this.
        int savanna = Layouts.LAYOUTS.length + 1 + 2;
        tape.performItemClick(null, savanna, savanna);
        filtered(publish);
        // Position 3 falls among the layouts, which start at 0, and selects LAYOUTS[3] as asserted
        // on layoutId.
        tape.performItemClick(null, 3, 3); // the city layout
        shadowOf(Looper.getMainLooper()).idle();
        click(publish, R.id.ibTint);
        // One plus step after choosing tint, and again after blur, is enough to make both values
        // positive.
        click(publish, R.id.bPlus);
        filtered(publish);
        click(publish, R.id.ibBlur);
        click(publish, R.id.bPlus);
        filtered(publish);

        // a paid filter shows its buy card; the purchase ends unpaid and the filter stays locked
        int mojito = Layouts.LAYOUTS.length + 1 + 1;
        // Position LAYOUTS.length + 1 + 1 maps the same way to FILTERS[1], which is paid, so its
        // buy card opens instead of applying it.
        tape.performItemClick(null, mojito, mojito);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof EffectBuyCardDialog);
        View price = card.findViewById(R.id.tvPrice);
        // The price view is tapped only when the card has one. The purchase never completes, so
        // FILTERS[1] stays locked.
        if (price != null) {
            price.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Filters.FILTERS[1].isLocked());
        card.dismiss();

        publish.findViewById(R.id.publish_photo_row).performClick();
        // Skips other service starts until the upload's. If none was queued, getNextStartedService
        // yields null and the loop fails with a NullPointerException.
        Intent upload = shadowOf(app).getNextStartedService();
        while (!UploadService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        // The task's photoTask carries every edit made above, and each one is checked against it.
        PhotoTask photo = ((UploadTask) upload.getParcelableExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK")).photoTask;
        assertEquals(90, photo.rotateDegree);
        assertTrue(photo.autoEnhance);
        assertEquals(Filters.FILTERS[2].getId(), photo.filterId);
        assertEquals(Layouts.LAYOUTS[3].getId(), photo.layoutId);
        assertTrue(photo.tintValue > 0 && photo.blurValue > 0);
        // The intent read off the shadow's queue is started again, so the following service run
        // performs the upload.
        app.startService(upload);
        TestApp.runServices();
        assertEquals(0, Storage.instance.getUploadTasksSize());
        // The posted photo is flagged as using a layout because LAYOUTS[3] was chosen.
        assertTrue(Storage.instance.getLastUploadedPhoto().layout);
    }
    /** Opens PublishActivity on a gallery picture the way the menu's chooser does. */
    static PublishActivity publish(PelnoNexApplication app, int storyId) throws Exception {
        // Expects a user already signed up. It sets the phone, runs AsyncTasks inline and
        // overwrites the same pick.jpg each time. storyId is passed through into the preview
        // intent unchanged.
        phone(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = picture(new File(app.getCacheDir(), "pick.jpg"), 900, 900);
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                Intents.showPhotoPreviewIntent(app, Uri.fromFile(file), storyId, Flurry.PhotoSource.Library)).setup().get();
        TestApp.runServices();
        filtered(publish);
        return publish;
    }

    @Test
    public void captionWithAMentionFromFollowingsAndATag() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        // signUpAndConfirm returns the new user's id, used below as the follow target and inside
        // the expected mention.
        long bo = TestApp.signUpAndConfirm("bo@mail.example", "secret", "Bo");
        Storage.instance.logOut();
        // The empty loop discards every queued service start, so the log-out request is never run.
        while (shadowOf(app).getNextStartedService() != null) {
            // Bo's log-out request, which the test does not need to send
        }
        TestApp.signUpAndConfirm("cy@mail.example", "secret", "Cy");
        TestApp.Answer follow = new TestApp.Answer();
        // Following the first user puts them among the followings that the mention list searches.
        TestApp.run(follow, Intents.getFollowIntent(app, follow, bo, 0, true));
        PublishActivity publish = publish(app, -1);

        click(publish, R.id.etCaption);
        // Tapping the caption opens EditCaptionActivity for a result, built here from that exact
        // intent.
        Intent edit = shadowOf(publish).getNextStartedActivityForResult().intent;
        EditCaptionActivity caption = Robolectric.buildActivity(EditCaptionActivity.class, edit).setup().get();
        TestApp.runServices();
        EditText text = (EditText) caption.findViewById(R.id.etCaption);
        text.append("Sunset with ");
        click(caption, R.id.cbMention);
        // With the mention box on, typing "B" must narrow the list to the single followed user.
        text.append("B");
        ListView mentions = (ListView) caption.findViewById(R.id.lvMentions);
        assertEquals(1, mentions.getAdapter().getCount());
        mentions.performItemClick(null, 0, 0);
        // The hashtag box is turned on before "beach " is typed, so the text is posted as a tag.
        click(caption, R.id.cbHashTag);
        text.append("beach ");
        // Tapping the base layout finishes the editor with its result.
        click(caption, R.id.baseparent);
        assertTrue(caption.isFinishing());
        // The result is parcelled first, so PublishActivity receives the caption as it would
        // arrive across processes.
        shadowOf(publish).receiveResult(edit, Activity.RESULT_OK, parcelled(shadowOf(caption).getResultIntent()));

        click(publish, R.id.publish_photo_row);
        TestApp.runServices();
        String posted = Storage.instance.getLastUploadedPhoto().caption;
        // A mention is stored as "[id" followed by the id and "|"; for id 7 the caption starts
        // "Sunset with [id7|". The posted caption is the failure message.
        assertTrue(posted, posted.startsWith("Sunset with [id" + bo + "|") && posted.endsWith("#beach "));
    }
    @Test
    public void storyChosenInThemesChoiceTakesThePost() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("story@mail.example", "secret", "Sti");
        PublishActivity publish = publish(app, -1);
        click(publish, R.id.tvSelectedCategory);
        Intent choose = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(ThemesChoiceActivity.class.getName(), choose.getComponent().getClassName());
        ThemesChoiceActivity themes = Robolectric.buildActivity(ThemesChoiceActivity.class, choose).setup().get();
        TestApp.runServices();
        // The daily layout picks the daily story and finishes ThemesChoiceActivity.
        click(themes, R.id.dailyLay);
        assertTrue(themes.isFinishing());
        // Read after the themes screen has run its services, so the daily story is loaded in
        // Storage.
        int daily = Storage.instance.getDailyStory().id;
        shadowOf(publish).receiveResult(choose, Activity.RESULT_OK, parcelled(shadowOf(themes).getResultIntent()));

        click(publish, R.id.publish_photo_row);
        TestApp.runServices();
        assertEquals(daily, Storage.instance.getLastUploadedPhoto().story.id);
    }

    @Test
    public void avatarAndCoverFromProfileGoThroughPublishAndUpload() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        phone(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long me = TestApp.signUpAndConfirm("face@mail.example", "secret", "Fay");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, Intents.showProfileIntent(app, me)).setup().get();
        TestApp.runServices();
        // Indexed by the settings menu item, so items 2 and 3 expect "avatar" and "bg". The two
        // nulls only fill indices 0 and 1.
        String[] areas = { null, null, "avatar", "bg" }; // by the settings menu's items
        for (int item = 2; item <= 3; item++) {
            click(profile, R.id.ivTopBarLeft); // the profile's settings: change avatar or cover, then the gallery
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // The second dialog is the source chooser, where item 1 is the gallery.
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
            File file = picture(new File(app.getCacheDir(), "face" + item + ".jpg"), 700, 700);
            shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The profile starts PublishActivity for a result, and the area type in its extras
            // tells avatar from cover.
            Intent preview = shadowOf(profile).getNextStartedActivityForResult().intent;
            assertEquals(areas[item], preview.getStringExtra("com.pelnonex.service.EXTRA_AREA_TYPE"));

            PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, preview).setup().get();
            TestApp.runServices();
            filtered(publish);
            click(publish, R.id.publish_photo_row);
            TestApp.runServices(); // PhotoService renders, and PublishActivity hands the picture back
            assertTrue(publish.isFinishing());
            // The returned result is parcelled; the profile's own services then upload the picture
            // and empty the queue.
            shadowOf(profile).receiveResult(preview, Activity.RESULT_OK, parcelled(shadowOf(publish).getResultIntent()));
            TestApp.runServices();
            assertEquals(0, Storage.instance.getUploadTasksSize());
        }
        TestApp.Answer user = new TestApp.Answer();
        // Reloads the user's info from the server, so the checks see the new photo id and
        // background rather than cached values.
        TestApp.run(user, Intents.getMyUserInfoIntent(app, user));
        assertTrue(Storage.instance.getUserInfo().user.photo.id > 0);
        assertNotNull(Storage.instance.getUserInfo().user.background);
    }

    @Test
    public void pictureMessageFromADialog() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        phone(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long di = TestApp.signUpAndConfirm("di@mail.example", "secret", "Di");
        Storage.instance.logOut();
        // Empties the service queue, so the log-out request is never run.
        while (shadowOf(app).getNextStartedService() != null) {
            // Di's log-out request, which the test does not need to send
        }
        TestApp.signUpAndConfirm("ed@mail.example", "secret", "Ed");
        TestApp.Answer enter = new TestApp.Answer();
        // The answer's data holds the dialog parcel that DialogActivity is opened with below.
        TestApp.run(enter, Intents.sendUserMessage(app, enter, di));
        Intent open = new Intent(app, DialogActivity.class)
                .putExtra("com.pelnonex.service.EXTRA_UID", di)
                .putExtra("com.pelnonex.service.EXTRA_DIALOG", (android.os.Parcelable) enter.data.getParcelable("com.pelnonex.service.EXTRA_DIALOG"));
        Activity dialog = Robolectric.buildActivity(DialogActivity.class, open).setup().get();
        TestApp.runServices();
        // Registered before sharing, so the one new-message broadcast from the send is caught.
        final List<DialogMessage> added = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                added.add((DialogMessage) intent.getParcelableExtra("com.pelnonex.service.EXTRA_MESSAGE"));
            }
        }, new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_ADDED_NEW_MESSAGE"));

        click(dialog, R.id.ivShare);
        // The share button opens a chooser whose item 1 is the gallery.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
        File file = picture(new File(app.getCacheDir(), "msg.jpg"), 800, 800);
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent preview = shadowOf(dialog).getNextStartedActivityForResult().intent;
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, preview).setup().get();
        TestApp.runServices();
        filtered(publish);
        click(publish, R.id.publish_photo_row);
        TestApp.runServices();
        // The parcelled picture result goes back to the dialog, and the next service run sends it
        // as a message with an image URL.
        shadowOf(dialog).receiveResult(preview, Activity.RESULT_OK, parcelled(shadowOf(publish).getResultIntent()));
        TestApp.runServices();
        assertEquals(1, added.size());
        assertNotNull(added.get(0).url);
    }
    @Test
    public void crossPostToggleLinksFacebookThenPostsThere() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("share@mail.example", "secret", "Sha");
        PublishActivity publish = publish(app, -1);
        // With no linked account, the cross-post toggle opens WebAuthActivity for a result instead
        // of turning on.
        click(publish, R.id.shareFb);
        Intent connect = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(WebAuthActivity.class.getName(), connect.getComponent().getClassName());
        WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, connect).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        // the person signs in on the network's page, which redirects back with a token
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&name=Sha").openConnection();
        // Redirects are not followed, so the Location header can be read and passed to
        // onPageStarted as the WebView would see it. The activity then reads the token and
        // finishes.
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        TestApp.runServices();
        assertTrue(auth.isFinishing());
        // Result code and intent are handed back as the activity set them, without parcelling.
        shadowOf(publish).receiveResult(connect, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        TestApp.runServices(); // the settings come back and the toggle turns on
        assertTrue(Storage.instance.isLinkedFb());
        assertTrue(Storage.instance.isPostToFb());

        click(publish, R.id.publish_photo_row);
        Intent upload = shadowOf(app).getNextStartedService();
        // Skips to the upload service's start, as in the edit test, to read its task's postToFb
        // flag.
        while (!UploadService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        assertTrue(((UploadTask) upload.getParcelableExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK")).postToFb);
    }
    @Test
    public void placeFromLocationMapPickerSearchAndTyping() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        TestApp.signUpAndConfirm("place@mail.example", "secret", "Pla");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7539);
        here.setLongitude(37.6208);
        // An enabled GPS provider with a last known location gives the geocoding step coordinates
        // to name a place from.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Registers a package under that name, so the package manager reports it installed when
        // PublishActivity checks.
        shadowOf(app.getPackageManager()).installPackage(maps);
        PublishActivity publish = publish(app, -1); // its GeocodingTask names the place from the device location

        click(publish, R.id.ivLocationMapDisabled); // the place picker on the map, kept where it opened
        Intent map = shadowOf(publish).getNextStartedActivityForResult().intent;
        SelectLocationMapActivity picker = Robolectric.buildActivity(SelectLocationMapActivity.class, map).setup().get();
        // Done is tapped without moving the map.
        click(picker, R.id.bDone);
        shadowOf(publish).receiveResult(map, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        click(publish, R.id.ivChooseLocation);
        Intent search = shadowOf(publish).getNextStartedActivityForResult().intent;
        SearchPoiActivity poi = Robolectric.buildActivity(SearchPoiActivity.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView venues = (ListView) poi.findViewById(R.id.listView);
        // Skips the list's headers, so the first venue row is built with getView and its content
        // tapped.
        int first = venues.getHeaderViewsCount();
        venues.getAdapter().getView(first, null, venues).findViewById(R.id.row_content).performClick();
        assertTrue(poi.isFinishing());
        shadowOf(publish).receiveResult(search, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        click(publish, R.id.etLocation);
        Intent type = shadowOf(publish).getNextStartedActivityForResult().intent;
        EditTextActivity typed = Robolectric.buildActivity(EditTextActivity.class, type).setup().get();
        // The location editor receives the venue name picked in the search as its starting text.
        assertEquals("Red Square", type.getStringExtra(Intent.EXTRA_TEXT));
        ((EditText) typed.findViewById(R.id.etCaption)).append(", by the wall");
        // Tapping the base layout finishes the editor with the appended text as its result.
        click(typed, R.id.baseparent);
        shadowOf(publish).receiveResult(type, Activity.RESULT_OK, shadowOf(typed).getResultIntent());

        click(publish, R.id.publish_photo_row);
        TestApp.runServices();
        PhotoObject posted = Storage.instance.getLastUploadedPhoto();
        assertEquals("Red Square, by the wall", posted.location.name);
        // The typed text changes only the name; the city comes from the earlier location steps.
        assertEquals("Moscow", posted.location.city);
    }
}
