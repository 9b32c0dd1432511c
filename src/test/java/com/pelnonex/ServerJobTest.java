/*
 * Drives one two-account scenario against StubServer, with every request run synchronously through
 * TestApp.run, so Storage.instance already holds the handler's result when the call returns.
 * Results are read from Storage.instance lists or, for the counters, from the Answer's Bundle. The
 * order of steps matters: Ben's sign-up leaves Ben signed in for the follow, like and comment, and
 * signing Ann in again makes the last three requests run as the photo's owner.
 */
package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.utils.PhotoSort;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The server job, through the app's Intents, WHPService and handlers against the stand-in server: a
 * new account signs up, confirms from its mail, signs in and uploads a photo that shows in its
 * feed and profile; another account follows it, likes and comments the photo; the first account
 * then sees the like in its feed counters and the liker and comment on the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobTest {

    /**
     * Runs once before the class's tests; TestApp.signUpAndConfirm calls StubServer.start() again
     * on its own.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private Context ctx;

    @Test
    public void signUpPostAPhotoAndSeeAnotherAccountsLikeAndComment() throws Exception {
        // The application context returned here is the one every Intent below is built with.
        ctx = TestApp.restart();

        long ann = TestApp.signUpAndConfirm("ann@mail.example", "secret", "Ann");
        TestApp.Answer in = new TestApp.Answer();
        // Answer has no Handler, so its result is set during the call, and run() fails unless the
        // code is 3.
        TestApp.run(in, Intents.getSignInIntent(ctx, in, "ann@mail.example", "secret"));

        File jpeg = new File(ctx.getCacheDir(), "server-job.jpg");
        // A blank 640x640 RGB image written as JPEG with the JVM's ImageIO gives the upload a real
        // file in the cache directory.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        UploadTask task = new UploadTask(null, "timeline", -2, jpeg.getPath());
        task.title = "My first photo";
        Storage.instance.addTask(task);
        // handleIntent() runs UploadService on the test thread, so the uploaded photo can be read
        // from Storage right after.
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        PhotoObject photo = Storage.instance.getLastUploadedPhoto();
        assertNotNull(photo);

        TestApp.Answer feed = new TestApp.Answer();
        TestApp.run(feed, Intents.getPhotoFeedIntent(ctx, feed, -1, -1, new String[] { "photo" }));
        // Nothing else has been posted, so the feed's first block must be the photo just uploaded.
        PhotoFeedItemObject first = Storage.instance.getWatchPhotos().blocks.get(0);
        assertEquals(photo.id, first.photo.id);
        TestApp.Answer profile = new TestApp.Answer();
        // Sorted by PhotoSort.DATE, the newest photo on Ann's profile must be the same id.
        TestApp.run(profile, Intents.getUserPhotosIntent(ctx, profile, ann, 0, 30, PhotoSort.DATE));
        assertEquals(photo.id, Storage.instance.userPhotosNewest.list.get(0).id);

        long ben = TestApp.signUpAndConfirm("ben@mail.example", "secret2", "Ben");
        // The owner's id and name object goes into the like and comment requests along with the
        // photo id.
        IdNameObject owner = photo.user;
        TestApp.Answer follow = new TestApp.Answer();
        TestApp.run(follow, Intents.getFollowIntent(ctx, follow, ann, 0, false));
        TestApp.Answer like = new TestApp.Answer();
        TestApp.run(like, Intents.getLikeIntent(ctx, like, owner, photo.id, true));
        TestApp.Answer comment = new TestApp.Answer();
        TestApp.run(comment, Intents.getCommentAddIntent(ctx, comment, owner, photo.id, "Nice one"));

        TestApp.Answer back = new TestApp.Answer();
        // Signing Ann in again switches the requests below to the photo's owner.
        TestApp.run(back, Intents.getSignInIntent(ctx, back, "ann@mail.example", "secret"));
        TestApp.Answer counters = new TestApp.Answer();
        TestApp.run(counters, Intents.getPhotoFeedCountersIntent(ctx, counters));
        // The counters come back only in the Answer's Bundle under this key, not from Storage.
        PhotoFeedCountersObject seen = counters.data.getParcelable("com.pelnonex.EXTRA_PHOTO_FEED_COUNTERS");
        assertEquals(1, seen.likes);
        TestApp.Answer likers = new TestApp.Answer();
        TestApp.run(likers, Intents.getLikesIntent(ctx, likers, photo.id));
        // Ben was the only account to like the photo, so the newest liker must be Ben.
        assertEquals(ben, Storage.instance.likesNewest.likes.get(0).id);
        TestApp.Answer comments = new TestApp.Answer();
        TestApp.run(comments, Intents.getCommentsIntent(ctx, comments, photo.id));
        CommentObject said = Storage.instance.commentsNewest.get(0);
        assertEquals("Nice one", said.text);
        assertEquals(ben, said.user.id);
    }
}
