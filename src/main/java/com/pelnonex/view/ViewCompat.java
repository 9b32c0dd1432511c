package com.pelnonex.view;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View helpers that work on every API level the app runs on.
 */
public class ViewCompat {

    /**
     * Removes a global layout listener from the view's tree observer; the removal method was
     * renamed in API 16, so the older name is used on earlier releases.
     */
    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutTree(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The newer method is only referenced on API 16 and later, so older releases never have to
        // resolve it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
