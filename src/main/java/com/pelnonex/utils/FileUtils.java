package com.pelnonex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class FileUtils {
	private static final String TAG = "whp.FileUtils";

	/**
	 * The file-system path of a file or content uri: a file uri gives its path, a content uri
	 * (the media store, a gallery) the file its provider names in the _data column. Null when the
	 * uri names no file.
	 */
	public static String getPath(final Context context, final Uri uri) {
		if (uri == null) {
			return null;
		}
		final String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = null;
			try {
				// Only the _data column is asked for. Providers without it may return no such
				// column or throw.
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					final int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					// getColumnIndex is -1 when the provider did not return the column.
					if (column >= 0) {
						return cursor.getString(column);
					}
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no path for " + uri, e);
			} finally {
				// Closes the cursor on every path, including the early return with a path.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}
