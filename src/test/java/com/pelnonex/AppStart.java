package com.pelnonex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnonex.jobs.Screens;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app (not a test: surefire's default includes leave this class out). Run it with
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}: it starts the
 * stand-in server, launches the manifest's launcher activity with the app's own Application,
 * follows the screens the app opens until it settles, prints the texts of the screen it reaches
 * and draws that screen into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Context app = TestApp.restart();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Screens.open(launch);
        // At most 10 screen changes, so an app that keeps opening screens cannot loop forever.
        for (int step = 0; step < 10; step++) {
            Screens.pass(2000);
            TestApp.runServices();
            Intent next = Screens.nextStarted();
            // No newly started screen means the chain has settled on the current one.
            if (next == null) {
                break;
            }
            screen = Screens.open(next);
        }
        Screens.pass(1000);

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Screens.texts(decor)) {
            System.out.println("  " + text);
        }
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }
}
