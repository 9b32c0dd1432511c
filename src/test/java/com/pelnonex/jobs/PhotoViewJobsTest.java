/*
 * Runs the photo screen's jobs end to end. Each test restarts the app, signs up its own accounts
 * with logins made unique by a per-instance suffix, uploads photos by running UploadService
 * directly, and opens PhotoViewActivity through the app's Intents. serve() works through the
 * started services: it runs WHPService requests and keeps the others in the others list for
 * assertions. Screens opened through start() are recorded and destroyed after each test, and child
 * screens' results are fed back through answer(). AsyncTasks run inline from setUp, except where a
 * test swaps the executor to control their order.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.ComplainsActivity;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.activity.ThemesChoiceActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.utils.PhotoSort;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Photo view jobs: PhotoViewActivity opened as the program opens it, its
 * requests run through WHPService and its handlers against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewJobsTest {

    /**
     * The application that restart() recreated for this test; the intents are built from it, and
     * its shadow gives the started services.
     */
    private PelnoNexApplication app;

    @Before
    public void setUp() {
        // The restart comes first. Runnable::run then makes every AsyncTask run its work on the
        // calling thread as soon as it is executed.
        app = TestApp.restart();
        // the screen's photo, likers and comments tasks run at once when the program starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The stand-in server keeps its accounts for the whole run: each test signs up its own. */
    private final String run = Long.toString(System.nanoTime(), 36);

    private String login(String name) {
        return name.toLowerCase() + "." + run + "@mail.example";
    }

    /**
     * Leaves the new account signed in. So a signUp("Ben") after Ann's upload makes Ben the viewer
     * of Ann's photo.
     */
    private long signUp(String name) {
        return TestApp.signUpAndConfirm(login(name), "secret", name);
    }

    private void signIn(String name) {
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(app, in, login(name), "secret"));
    }

    /** Uploads a photo as the signed-in account, as UploadService does. */
    private PhotoObject upload(String caption) throws Exception {
        return upload(caption, null);
    }

    private PhotoObject upload(String caption, com.pelnonex.service.data.LocationObject place) throws Exception {
        // nanoTime keeps each upload's file separate. The picture is a plain 64x64 JPEG written
        // with javax.imageio.
        File jpeg = new File(app.getCacheDir(), "photo-view-" + System.nanoTime() + ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The task is added to Storage before UploadService handles the intent built from it. The
        // service runs on this thread, so the photo Storage records as last uploaded is the one
        // just sent.
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        task.title = caption;
        task.locationObject = place;
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(app, task)).create().handleIntent();
        return Storage.instance.getLastUploadedPhoto();
    }

    /** The photo as the server has it now, through the app's own photo request. */
    private PhotoObject fetch(long id) {
        // Reads the server's current copy, so counts and story are checked there rather than on
        // the screen.
        TestApp.Answer a = new TestApp.Answer();
        TestApp.run(a, Intents.getPhotoIntent(app, id, a));
        return a.data.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
    }

    /** Services other than WHPService that the screens started, in order. */
    private final ArrayList<Intent> others = new ArrayList<Intent>();

    /** Runs the requests the screens started through WHPService and lets their answers reach them. */
    private void serve() {
        // Each of at most 50 rounds first idles the main looper, so that answers reach the screens
        // and start their follow-up requests, then takes one started service. It stops at the
        // first empty queue. Unlike TestApp.runServices, only WHPService runs; every other intent
        // is kept in others, in order.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            if (next.getComponent() != null && WHPService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildIntentService(WHPService.class, next).create().handleIntent();
            } else {
                others.add(next);
            }
        }
    }

    /** Screens this test opened; closed after it, so none of them hears the next test's broadcasts. */
    private final ArrayList<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The controller is recorded before setup, so closeScreens pauses, stops and destroys it
        // after the test.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        screens.add(c);
        return c.setup().get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
    }

    private PhotoViewActivity open(Intent intent) {
        // serve() runs the requests the screen starts on opening, so the photo is loaded before
        // any check.
        PhotoViewActivity a = start(PhotoViewActivity.class, intent);
        serve();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when the view has a click listener, so clicking a view
        // that does nothing fails the test.
        assertTrue(a.findViewById(id).performClick());
    }

    private static void openSharePanel(PhotoViewActivity a) {
        click(a, R.id.ivShare);
        // The idle lets the share panel finish opening before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items the photo's list shows under the header, of one kind. */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> listed(PhotoViewActivity a, Class<T> kind) {
        // Only adapter items of the given class are kept, in list order; for example, UserObject
        // gives the likers and CommentObject gives the comments.
        ListView list = (ListView) a.findViewById(R.id.lvPhotoView);
        ArrayList<T> items = new ArrayList<T>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (kind.isInstance(o)) {
                items.add((T) o);
            }
        }
        return items;
    }

    /** Returns a started activity's result to the photo view, as the system does. */
    private void answer(PhotoViewActivity a, Intent started, Activity done) {
        // Passes the finished screen's result code and data to the photo view for the intent it
        // started, then serves any requests the result starts.
        shadowOf(a).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        serve();
    }

    // ---- job 21: opening and paging ----

    @Test
    public void photoOpenedFromALinkByIdShowsItsCaptionAndAuthor() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Sea view");
        // A photo opened by its id alone must load its caption and author name from the server.
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        assertEquals("Sea view", text(a, R.id.tvCaption));
        assertEquals("Ann", text(a, R.id.tvAuthor));
    }

    @Test
    public void userPhotosPageInTheNextPhotoWhenNearTheEnd() throws Exception {
        long ann = signUp("Ann");
        upload("First");
        upload("Second");
        // the profile shows its first page, newest first, and opens the photo tapped
        TestApp.Answer page = new TestApp.Answer();
        // A page of one photo, newest first, so Storage.instance.userPhotosNewest holds only
        // "Second".
        TestApp.run(page, Intents.getUserPhotosIntent(app, page, ann, 0, 1, PhotoSort.DATE));
        PhotoViewActivity a = open(Intents.showUserPhotosIntent(app, new ArrayList<PhotoObject>(Storage.instance.userPhotosNewest.list), 0, ann));
        assertEquals("Second", text(a, R.id.tvCaption));

        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.photoGallery);
        // Moving to index 1 is near the end of the one-photo list, so the screen asks for the next
        // page; serve runs that request and "First" is shown.
        pager.setCurrentItem(1);
        serve();
        assertEquals("First", text(a, R.id.tvCaption));
    }

    @Test
    public void recentPhotosFromTopsPageInOlderPhotosWhenNearTheEnd() throws Exception {
        signUp("Ann");
        upload("Older");
        Thread.sleep(1100); // the next page asks for photos older than the last one shown, by the second
        upload("Newer");
        // the tops screen's recent tab: every story, newest first; here its first page held one
        TestApp.Answer page = new TestApp.Answer();
        // A one-photo first page of the recent tab, newest first, holds only "Newer"; moving to
        // index 1 makes the screen fetch the older photo.
        TestApp.run(page, Intents.getStoryPhotosIntent(app, page, -1, -1L, 0, 1, PhotoSort.DATE, -1, null, -1, -1));
        PhotoViewActivity a = open(Intents.showPhotoViewIntent(app, 0, -1, -1L, 999999, -1, null, PhotoSort.DATE, false, -6));
        assertEquals("Newer", text(a, R.id.tvCaption));

        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.photoGallery);
        pager.setCurrentItem(1);
        serve();
        assertEquals("Older", text(a, R.id.tvCaption));
    }

    @Test
    public void deletedPhotoOpenedByIdShowsNoPhoto() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Gone soon");
        TestApp.Answer del = new TestApp.Answer();
        // The photo is deleted before the screen opens, so the load by id fails.
        TestApp.run(del, Intents.getPhotoDeleteIntent(app, photo.id, del));
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.photoGallery);
        assertEquals(0, pager.getAdapter().getCount());
        // the failed load leaves no wait stub over the screen
        assertEquals(View.GONE, a.findViewById(R.id.rlWaitStub).getVisibility());
    }

    // ---- job 22: like and unlike ----

    @Test
    public void heartLikesThenUnlikesAnotherAccountsPhoto() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Likeable");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        ToggleButton heart = (ToggleButton) a.findViewById(R.id.bHeart);

        // Ben likes Ann's photo: the server's like count and the heart's text both become 1.
        heart.performClick();
        serve();
        assertEquals(1, fetch(photo.id).like);
        assertEquals("1", heart.getText().toString());

        // A one-second idle lets the like glyph go, so the second click is handled as an unlike,
        // which takes the count back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the like glyph goes
        heart.performClick();
        serve();
        assertEquals(0, fetch(photo.id).like);
        assertFalse(heart.isChecked());
    }

    @Test
    public void failedLikeTakesTheHeartBack() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Soon deleted");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        // The photo is deleted while Ben's screen is already open, so his like request fails.
        signIn("Ann");
        TestApp.Answer del = new TestApp.Answer();
        TestApp.run(del, Intents.getPhotoDeleteIntent(app, photo.id, del));
        signIn("Ben");

        ToggleButton heart = (ToggleButton) a.findViewById(R.id.bHeart);
        heart.performClick();
        serve();
        // After the failure the heart is unchecked again and its count is back to "0".
        assertFalse(heart.isChecked());
        assertEquals("0", heart.getText().toString());
    }

    // ---- jobs 23, 24: likers and comments ----

    @Test
    public void ownPhotoListsItsLikersAndComments() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Popular one");
        long ben = signUp("Ben");
        TestApp.Answer like = new TestApp.Answer();
        // Ben likes and comments through direct requests; Ann then opens her own photo and sees
        // one liker, Ben, and one comment.
        TestApp.run(like, Intents.getLikeIntent(app, like, photo.user, photo.id, true));
        TestApp.Answer comment = new TestApp.Answer();
        TestApp.run(comment, Intents.getCommentAddIntent(app, comment, photo.user, photo.id, "Lovely"));
        signIn("Ann");

        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        ArrayList<UserObject> likers = listed(a, UserObject.class);
        assertEquals(1, likers.size());
        assertEquals(ben, likers.get(0).id);
        ArrayList<CommentObject> comments = listed(a, CommentObject.class);
        assertEquals(1, comments.size());
        assertEquals("Lovely", comments.get(0).text);
    }

    @Test
    public void aCommentsFetchStillRunningIsNotShownUnderTheNextPhoto() throws Exception {
        long ann = signUp("Ann");
        upload("Quiet");
        PhotoObject talked = upload("Talked about");
        TestApp.Answer comment = new TestApp.Answer();
        TestApp.run(comment, Intents.getCommentAddIntent(app, comment, talked.user, talked.id, "Lovely"));
        TestApp.Answer page = new TestApp.Answer();
        // A page of two, newest first: index 0 is "Talked about" and index 1 is "Quiet", and the
        // screen opens at "Quiet".
        TestApp.run(page, Intents.getUserPhotosIntent(app, page, ann, 0, 2, PhotoSort.DATE));
        PhotoViewActivity a = open(Intents.showUserPhotosIntent(app, new ArrayList<PhotoObject>(Storage.instance.userPhotosNewest.list), 1, ann));
        assertEquals("Quiet", text(a, R.id.tvCaption));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.photoGallery);

        // from here the screen's tasks wait to be run
        ArrayList<Runnable> tasks = new ArrayList<Runnable>();
        // From here tasks::add queues each AsyncTask instead of running it, so the test decides
        // when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        pager.setCurrentItem(0);
        // Moving to "Talked about" queues its photo request. Running it and serving starts exactly
        // one more task, the comments fetch, which is held back.
        tasks.remove(0).run(); // the photo's own request, which asks for its comments
        serve();
        assertEquals(1, tasks.size());
        Runnable commentsFetch = tasks.remove(0);
        // The screen moves back to "Quiet", and all its own tasks are run.
        pager.setCurrentItem(1);
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            serve();
        }
        // The late comments answer for "Talked about" comes in while "Quiet" is shown, and it must
        // not be listed under "Quiet".
        commentsFetch.run();
        serve();
        assertEquals("Quiet", text(a, R.id.tvCaption));
        assertTrue(listed(a, CommentObject.class).isEmpty());
    }

    // ---- job 25: add a comment ----

    @Test
    public void typedCommentIsSentAndListedAndAnEmptyOneIsNot() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Talk about it");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));

        click(a, R.id.ivSendComment);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty comment starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        ((EditText) a.findViewById(R.id.etComment)).setText("Great light");
        click(a, R.id.ivSendComment);
        serve();
        // The typed comment is stored on the server and is listed last on the screen.
        assertEquals(1, fetch(photo.id).commentsCount);
        ArrayList<CommentObject> comments = listed(a, CommentObject.class);
        assertEquals("Great light", comments.get(comments.size() - 1).text);
    }

    @Test
    public void stickerFromAPackAsksANonAwesomeAccountToBecomeAwesome() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Sticker me");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        click(a, R.id.ivSmile);
        // Ben's account is not awesome. Taking the first sticker of the ivGirl pack starts no
        // request and shows the dialog that offers to make the account awesome.
        a.onTabClick(a.findViewById(R.id.ivGirl));
        android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.smile_grid);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).peekNextStartedService());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ivBecomeAwesome));
    }

    // ---- job 26: delete a comment ----

    @Test
    public void swipingACommentDeletesItOnTheServer() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Comment here");
        TestApp.Answer comment = new TestApp.Answer();
        TestApp.run(comment, Intents.getCommentAddIntent(app, comment, photo.user, photo.id, "Oops"));
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        ListView list = (ListView) a.findViewById(R.id.lvPhotoView);
        // Selects the last comment row so that it is laid out; after the idle, the last
        // SwipeToDeleteView among the list's children is the row that gets swiped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CommentObject) {
                list.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof com.pelnonex.view.SwipeToDeleteView) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);

        // A horizontal swipe across the row's middle: down at x=10, then moves at one third and
        // two thirds of the width, all with one down time. For example, a 480 px list moves to 160
        // and 320.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = list.getWidth();
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
        touch(list, down, MotionEvent.ACTION_MOVE, width / 3, y);
        touch(list, down, MotionEvent.ACTION_MOVE, width * 2 / 3, y);
        touch(list, down, MotionEvent.ACTION_UP, width * 2 / 3, y);
        // The one-second idle lets the swipe finish; serve then runs the delete request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        serve();

        assertEquals(0, fetch(photo.id).commentsCount);
        assertTrue(listed(a, CommentObject.class).isEmpty());
    }

    private static void touch(View v, long down, int action, float x, float y) {
        // Event time is now, with meta state 0; each event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ---- jobs 27, 28: delete and move one's own photo ----

    @Test
    public void deletingOwnPhotoRemovesItAndClosesTheSinglePhoto() throws Exception {
        long ann = signUp("Ann");
        PhotoObject photo = upload("Delete me");
        // the feed loads one's photos waiting for approval before any photo opens
        TestApp.Answer approve = new TestApp.Answer();
        TestApp.run(approve, Intents.getMyApprovePhotosIntent(app, approve));
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        click(a, R.id.tvDeletePhoto);
        // The confirm dialog's delete button sends the delete request.
        ShadowDialog.getLatestDialog().findViewById(R.id.bDelete).performClick();
        serve();

        // The single photo's screen finishes, and a fresh 30-photo page of Ann's photos is empty.
        assertTrue(a.isFinishing());
        TestApp.Answer page = new TestApp.Answer();
        TestApp.run(page, Intents.getUserPhotosIntent(app, page, ann, 0, 30, PhotoSort.DATE));
        assertTrue(Storage.instance.userPhotosNewest.list.isEmpty());
    }

    @Test
    public void movingOwnPhotoToAStoryChosenInThemes() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Move me");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        click(a, R.id.tvMovePhoto);
        // The move button starts ThemesChoiceActivity for a result.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ThemesChoiceActivity.class.getName(), started.getComponent().getClassName());

        ThemesChoiceActivity themes = start(ThemesChoiceActivity.class, started);
        serve();
        // serve has loaded the story categories, and the first story of the first category is
        // picked.
        int story = Storage.instance.getStoryCategories().get(0).stories.get(0).id;
        themes.onAddPhotoClick(story);
        // The themes screen's result goes back to the photo view, which sends the move; the
        // server's copy then has that story.
        answer(a, started, themes);

        PhotoObject moved = fetch(photo.id);
        assertEquals(story, moved.story.id);
    }

    // ---- job 29: report ----

    @Test
    public void reportingAPhotoSendsTheReasonChosen() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Not mine");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        openSharePanel(a);
        click(a, R.id.bReportLay);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        ComplainsActivity complains = start(ComplainsActivity.class, started);
        click(complains, R.id.btCopyrightViolation);
        // A one-second idle lets the complaints screen finish with the chosen reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(complains.isFinishing());

        shadowOf(a).receiveResult(started, shadowOf(complains).getResultCode(), shadowOf(complains).getResultIntent());
        // Peeked before serve, so the report request is checked while it is still queued; serve
        // then runs it.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(76, sent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        serve();
        // answered: the report button stays off (an error turns it on again)
        assertFalse(a.findViewById(R.id.bReport).isEnabled());
    }

    // ---- job 30: share through a network ----

    @Test
    public void sharingToAnUnlinkedNetworkLinksItThroughWebAuthThenShares() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Share me");
        signUp("Ben");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        openSharePanel(a);
        click(a, R.id.bFbLay);
        // An unlinked network opens WebAuthActivity for a result.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WebAuthActivity.class.getName(), started.getComponent().getClassName());

        WebAuthActivity auth = signInOnTheNetworksPage(started, "Ben Brown " + run);
        // The redirect with the token links the network, and the share is sent once the result
        // comes back.
        answer(a, started, auth);

        assertTrue(Storage.instance.isLinkedFb());
        // shared: the button stays off (an error turns it on again)
        assertFalse(a.findViewById(R.id.bFb).isEnabled());
    }

    /** WebAuthActivity's page: the person signs in on the network's page, which redirects back with a token. */
    private WebAuthActivity signInOnTheNetworksPage(Intent start, String name) throws Exception {
        WebAuthActivity auth = start(WebAuthActivity.class, start);
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(
                shadowOf(web).getLastLoadedUrl() + "&name=" + java.net.URLEncoder.encode(name, "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        // Runs the requests the WebView client starts from the redirect.
        serve();
        return auth;
    }

    @Test
    public void likeGoesToTheOpenGraphWhenFacebookIsLinkedWithPostingOn() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Graph me");
        signUp("Ben");
        // Ben links Facebook as the settings screen does and turns Open Graph posting on; the app
        // takes that setting up when he next signs in on the device, here with Facebook
        signInOnTheNetworksPage(new Intent(app, WebAuthActivity.class).putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2)
                .putExtra("com.pelnonex.service.EXTRA_CONNECT", true), "Ben Brown " + run);
        TestApp.Answer og = new TestApp.Answer();
        TestApp.run(og, Intents.getChangeOpengraphIntent(app, og, true));
        // After logOut, the second call without EXTRA_CONNECT signs Ben in through the network,
        // which loads the setting turned on above.
        Storage.instance.logOut();
        serve();
        signInOnTheNetworksPage(new Intent(app, WebAuthActivity.class).putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2), "Ben Brown " + run);

        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        // Cleared so that only services started by the like are counted.
        others.clear();
        ((ToggleButton) a.findViewById(R.id.bHeart)).performClick();
        serve();

        // Exactly one non-WHPService intent: the OpenGraphService like for the photo's site URL,
        // which is then run once.
        assertEquals(1, others.size());
        Intent graph = others.get(0);
        assertEquals(com.pelnonex.service.OpenGraphService.class.getName(), graph.getComponent().getClassName());
        assertEquals(com.pelnonex.service.OpenGraphService.ACTION_LIKE, graph.getIntExtra("com.pelnonex.service.EXTRA_ACTION", -1));
        assertEquals(fetch(photo.id).siteUrl, graph.getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL"));
        Robolectric.buildIntentService(com.pelnonex.service.OpenGraphService.class, graph).create().handleIntent();
    }

    // ---- job 31: share by email, save to the device ----

    @Test
    public void sharingByEmailOffersAMailWithThePhotosLink() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Mail me");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        openSharePanel(a);
        click(a, R.id.bEmailLay);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text contains the photo's site URL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(fetch(photo.id).siteUrl));
    }

    @Test
    public void savingThePhotoWritesItIntoThePelnoNexFolder() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Keep me");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        openSharePanel(a);
        click(a, R.id.bDownloadLay);
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "PelnoNex");
        // The save finishes off the main thread. This waits for at most 100 rounds of 100 ms of
        // looper time plus a 20 ms sleep, until the folder holds a file.
        for (int i = 0; i < 100 && (dir.listFiles() == null || dir.listFiles().length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    // ---- job 32: the photo's place ----

    @Test
    public void placeOfThePhotoOpensTheMapWithItsMarker() throws Exception {
        signUp("Ann");
        com.pelnonex.service.data.LocationObject place = new com.pelnonex.service.data.LocationObject();
        place.name = "Old Harbour";
        place.latitude = 59.9311;
        place.longitude = 30.3609;
        PhotoObject photo = upload("Harbour at dawn", place);
        // the maps app the code looks for is on the device
        android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);

        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        assertEquals("Old Harbour", text(a, R.id.tvLocationTitle));
        click(a, R.id.ivLocationMap);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pelnonex.activity.BasicMapActivity.class.getName(), started.getComponent().getClassName());

        com.pelnonex.activity.BasicMapActivity map = start(com.pelnonex.activity.BasicMapActivity.class, started);
        android.support.v4.app.Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.map);
        String shown = ((TextView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0)).getText().toString();
        // The map screen's fragment shows the name and the coordinates to five decimals; for
        // example, 59.9311 is shown as "59.93110".
        assertTrue(shown, shown.contains("Old Harbour") && shown.contains("59.93110, 30.36090"));
    }

    // ---- job 33: promote a photo ----

    @Test
    public void promotingOwnPhotoEndsUnpaidAndSendsNoPurchase() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Promote me");
        PhotoViewActivity a = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        // A one-second idle lets the store's product list load before the panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the store's product list
        assertEquals(View.VISIBLE, a.findViewById(R.id.lPromoPhoto).getVisibility());
        android.view.ViewGroup products = (android.view.ViewGroup) a.findViewById(R.id.lPromoProducts);
        products.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the billing stand-in answers unpaid: no purchase request goes to the server
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(114, s.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        }

        // Ben, now signed in, does not get the promote panel on Ann's photo.
        signUp("Ben");
        PhotoViewActivity other = open(Intents.showPhotoViewByIdIntent(app, photo.id));
        assertEquals(View.GONE, other.findViewById(R.id.lPromoPhoto).getVisibility());
    }

    // ---- job 34: full-screen picture ----

    @Test
    public void fullScreenPictureZoomsInOnADoubleTap() throws Exception {
        signUp("Ann");
        PhotoObject photo = upload("Zoom me");
        Intent intent = new Intent(app, com.pelnonex.activity.FullImageViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", fetch(photo.id).getPhotoUrl());
        com.pelnonex.activity.FullImageViewActivity full = start(com.pelnonex.activity.FullImageViewActivity.class, intent);
        com.pelnonex.media.ImageViewFullscreenTouch view = (com.pelnonex.media.ImageViewFullscreenTouch) full.findViewById(R.id.image_view);
        // The picture loads off the main thread. This waits for at most 100 rounds of 50 ms of
        // looper time plus a 20 ms sleep, until a drawable is set.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull(view.getDrawable());
        assertEquals(1f, view.getScale(), 0.01f);

        long t = SystemClock.uptimeMillis();
        // Two taps, each 50 ms long, starting 120 ms apart at the same point, make a double tap.
        // The one-second idle after them lets the zoom finish before the scale is checked.
        for (int tap = 0; tap < 2; tap++) {
            full.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            full.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            t += 120;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("scale " + view.getScale(), view.getScale() > 2f);
    }
}
