package com.pelnonex.processing.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.fenteren.libraries.utils.WHPLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DecodeUtils {

    private static final String TAG = "whp.DecodeUtils";

    /**
     * Opens a photo given as a file uri, a bare path or a content uri. Returns null when it can't
     * be opened; the caller closes the stream.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            String scheme = uri.getScheme();
            // A uri without a scheme is read as a bare file path.
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                return new FileInputStream(uri.getPath());
            }
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // Only a missing or unopenable file becomes null; other exceptions, such as a
            // SecurityException from a provider, reach the caller.
            WHPLog.w(TAG, "", e);
            return null;
        }
    }
}
