package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.utils.PhotoSort;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Issue 8's job, through the app's Intents, WHPService and handlers against the stand-in server: a
 * new account signs up, confirms from its mail, signs in and uploads a photo that shows in its
 * feed and profile; another account follows it, likes and comments the photo; the first account
 * then sees the like in its feed counters and the liker and comment on the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerJobTest {

    /** Keeps the last answer of a request; with no Handler it is called on the sending thread. */
    static class Answer extends ResultReceiver {
        int code = -1;
        Bundle data;

        Answer() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private Context ctx;

    /** Runs one WHPService request to its end and returns what the handler answered. */
    private Answer run(Answer answer, Intent intent) {
        Robolectric.buildIntentService(WHPService.class, intent).create().handleIntent();
        assertEquals("request " + intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1), 3, answer.code);
        return answer;
    }

    /** Signs up and confirms from the mail's link, which leaves the account signed in. */
    private long signUpAndConfirm(String login, String passw, String first) {
        Answer a = new Answer();
        run(a, Intents.getSignUpIntent(ctx, a, login, passw, first, null));
        assertEquals("PENDING_CONFIRMATION", a.data.getString("com.pelnonex.service.EXTRA_STATE"));
        Matcher link = Pattern.compile("signup/\\?id=(\\d+)&code=(\\w+)").matcher(StubServer.lastMail(login));
        assertTrue(link.find());
        Answer c = new Answer();
        run(c, Intents.getConfirmEmailIntent(ctx, c, link.group(1), link.group(2)));
        assertEquals(Long.parseLong(link.group(1)), Storage.instance.getMyId());
        return Storage.instance.getMyId();
    }

    @Test
    public void signUpPostAPhotoAndSeeAnotherAccountsLikeAndComment() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DisplayUtils.init(ctx);
        Storage.init(ctx);

        long ann = signUpAndConfirm("ann@mail.example", "secret", "Ann");
        Answer in = new Answer();
        run(in, Intents.getSignInIntent(ctx, in, "ann@mail.example", "secret"));

        File jpeg = new File(ctx.getCacheDir(), "server-job.jpg");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        UploadTask task = new UploadTask(null, "timeline", -2, jpeg.getPath());
        task.title = "My first photo";
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        PhotoObject photo = Storage.instance.getLastUploadedPhoto();
        assertNotNull(photo);

        Answer feed = new Answer();
        run(feed, Intents.getPhotoFeedIntent(ctx, feed, -1, -1, new String[] { "photo" }));
        PhotoFeedItemObject first = Storage.instance.getWatchPhotos().blocks.get(0);
        assertEquals(photo.id, first.photo.id);
        Answer profile = new Answer();
        run(profile, Intents.getUserPhotosIntent(ctx, profile, ann, 0, 30, PhotoSort.DATE));
        assertEquals(photo.id, Storage.instance.userPhotosNewest.list.get(0).id);

        long ben = signUpAndConfirm("ben@mail.example", "secret2", "Ben");
        IdNameObject owner = photo.user;
        Answer follow = new Answer();
        run(follow, Intents.getFollowIntent(ctx, follow, ann, 0, false));
        Answer like = new Answer();
        run(like, Intents.getLikeIntent(ctx, like, owner, photo.id, true));
        Answer comment = new Answer();
        run(comment, Intents.getCommentAddIntent(ctx, comment, owner, photo.id, "Nice one"));

        Answer back = new Answer();
        run(back, Intents.getSignInIntent(ctx, back, "ann@mail.example", "secret"));
        Answer counters = new Answer();
        run(counters, Intents.getPhotoFeedCountersIntent(ctx, counters));
        PhotoFeedCountersObject seen = counters.data.getParcelable("com.pelnonex.EXTRA_PHOTO_FEED_COUNTERS");
        assertEquals(1, seen.likes);
        Answer likers = new Answer();
        run(likers, Intents.getLikesIntent(ctx, likers, photo.id));
        assertEquals(ben, Storage.instance.likesNewest.likes.get(0).id);
        Answer comments = new Answer();
        run(comments, Intents.getCommentsIntent(ctx, comments, photo.id));
        CommentObject said = Storage.instance.commentsNewest.get(0);
        assertEquals("Nice one", said.text);
        assertEquals(ben, said.user.id);
    }
}
