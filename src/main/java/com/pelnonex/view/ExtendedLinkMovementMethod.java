package com.pelnonex.view;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The link movement method of tag texts: taps on link, mention and hashtag spans open them.
 */
public class ExtendedLinkMovementMethod extends LinkMovementMethod {

    private static ExtendedLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        // There is one shared instance, created on the first call. This class keeps no per-view
        // state of its own.
        if (sInstance == null) {
            sInstance = new ExtendedLinkMovementMethod();
        }
        return sInstance;
    }
}
