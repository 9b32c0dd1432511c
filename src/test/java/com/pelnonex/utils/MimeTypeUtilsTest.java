/*
 * Checks how MimeTypeUtils takes an extension from a URL and maps it to an image, a GIF or an
 * unknown kind.
 */
package com.pelnonex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader picks a content generator by the MIME type these rules find for a URL. */
@RunWith(RobolectricTestRunner.class)
public class MimeTypeUtilsTest {

    @Test
    public void extensionIgnoresQueryAndFragment() {
        assertEquals("JPG", MimeTypeUtils.getFileExtensionFromUrl("http://img.example/a/b.JPG?x=1#y"));
        // A space in the path yields an empty extension rather than the jpg after it.
        assertEquals("", MimeTypeUtils.getFileExtensionFromUrl("http://img.example/a b.jpg"));
    }

    @Test
    public void kindsFollowTheMimeType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MimeTypeUtils.isImage(app, "http://img.example/p.jpg"));
        assertTrue(MimeTypeUtils.isGif(app, "http://img.example/s.gif"));
        // The string overload takes a MIME type directly, and image/gif does not count as an image
        // for it.
        assertFalse(MimeTypeUtils.isImage("image/gif"));
        assertFalse(MimeTypeUtils.canDetermineMimeType(app, "http://img.example/noext"));
    }
}
