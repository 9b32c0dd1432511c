package com.pelnonex.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.pelnonex.processing.crop.DecodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop opens its photo by file uri or bare path; a missing photo gives null (a wrong file). */
@RunWith(RobolectricTestRunner.class)
public class DecodeUtilsTest {

    @Test
    public void opensFileUriAndPathAndGivesNullForAMissingFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(42);
        out.close();

        InputStream byUri = DecodeUtils.openInputStream(app, Uri.fromFile(file));
        assertEquals(42, byUri.read());
        byUri.close();
        // Uri.parse of a plain absolute path gives a Uri with no scheme, yet the same byte 42 must
        // still come back.
        InputStream byPath = DecodeUtils.openInputStream(app, Uri.parse(file.getPath()));
        assertEquals(42, byPath.read());
        byPath.close();
        assertNull(DecodeUtils.openInputStream(app, Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
    }
}
