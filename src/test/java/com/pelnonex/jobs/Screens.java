package com.pelnonex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers for driving the app's screens as the program chains them: lets time pass on the main
 * looper, follows the activity the program opened next, and reads the texts on a screen (the
 * requests the screens started are run by TestApp.runServices).
 */
public final class Screens {

    private Screens() {
    }

    /** Lets ms of main-looper time pass (delayed posts, animations). */
    public static void pass(long ms) {
        // idleFor moves the paused main looper's clock on by ms and runs every task that falls due
        // within that time, so a post delayed past ms is still waiting afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity the app opened last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Static, so it outlives a single test: closeAll() has to empty it, or a later call would act
     * on an earlier test's controllers.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name its component explicitly; an implicit intent gives a null
            // component here, and the NullPointerException is not caught. The class must also be
            // an Activity, or the cast fails when the result is used.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, intent);
            // Recorded before setup(), so a screen whose creation throws is still ended by
            // closeAll().
            opened.add(screen);
            return screen.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pauses, stops and destroys the screens open() started, so that their receivers (kept by the
     * app's static LocalBroadcastManager) don't answer a later test's broadcasts.
     */
    public static void closeAll() {
        // Ends the screens in reverse order, the last opened first, as a back stack would.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = opened.get(i);
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that finished itself may refuse a step; it is gone either way
            }
        }
        opened.clear();
    }

    /**
     * The texts of the shown TextViews (and buttons, fields: their hint when empty) under the
     * view, in layout order; a shown view with no text but a content description gives it in [].
     */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree: none of its children are read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // The hint counts only when the text is null or empty, and a view with neither adds
            // nothing.
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
