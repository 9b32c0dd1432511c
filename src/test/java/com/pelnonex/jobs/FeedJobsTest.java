package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelnonex.Intents;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.UploadTask;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.TabBarListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 11's feed jobs (jobs.md 15-20), from the signed-in start: FeedActivity as the splash opens it,
 * its requests run through WHPService against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    static PhotoObject post(Context ctx, String title) throws Exception {
        File jpeg = new File(ctx.getCacheDir(), "feed-job.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        UploadTask task = new UploadTask(android.net.Uri.fromFile(jpeg).toString(), "timeline", -2, jpeg.getPath());
        task.title = title;
        Storage.instance.addTask(task);
        Robolectric.buildIntentService(UploadService.class, Intents.getPhotoUploadIntent(ctx, task)).create().handleIntent();
        return Storage.instance.getLastUploadedPhoto();
    }

    static FeedActivity openFeed(Context ctx) {
        Intent start = Intents.showFeedIntent(ctx);
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, start).setup().get();
        TestApp.serve();
        return feed;
    }

    static ListView list(FeedActivity feed) {
        return ((TabBarListView) feed.findViewById(com.pelnonex.R.id.list)).getRefreshableView();
    }

    static void signIn(Context ctx, String login) {
        TestApp.Answer in = new TestApp.Answer();
        TestApp.run(in, Intents.getSignInIntent(ctx, in, login, "secret"));
    }

    @Test
    public void photoFeedShowsFollowedPhotosLoadsMoreAndRefreshes() throws Exception {
        PelnoNexApplication app = TestApp.restart();
        long ann = TestApp.signUpAndConfirm("feed-ann@mail.example", "secret", "Ann");
        PhotoObject oldest = post(app, "oldest");
        Thread.sleep(1000); // pages are cut by timestamps in whole seconds
        for (int i = 0; i < 20; i++) {
            post(app, "photo " + i);
        }
        TestApp.signUpAndConfirm("feed-ben@mail.example", "secret", "Ben");
        TestApp.Answer follow = new TestApp.Answer();
        TestApp.run(follow, Intents.getFollowIntent(app, follow, ann, 0, false));

        FeedActivity feed = openFeed(app);
        ListView lv = list(feed);
        int head = lv.getHeaderViewsCount();
        assertEquals(20, lv.getAdapter().getCount() - head - lv.getFooterViewsCount());

        // scrolling to the end asks for the page before the last block's timestamp
        lv.setSelection(lv.getAdapter().getCount() - 1);
        TestApp.serve();
        assertEquals(oldest.id, ((PhotoFeedItemObject) lv.getAdapter().getItem(head + 20)).photo.id);

        // pulling down reloads from the top and shows a photo posted meanwhile
        signIn(app, "feed-ann@mail.example");
        PhotoObject newest = post(app, "newest");
        signIn(app, "feed-ben@mail.example");
        ((TabBarListView) feed.findViewById(com.pelnonex.R.id.list)).setRefreshing(true);
        TestApp.serve();
        assertEquals(newest.id, ((PhotoFeedItemObject) lv.getAdapter().getItem(head)).photo.id);
    }
}
