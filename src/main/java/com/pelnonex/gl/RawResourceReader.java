package com.pelnonex.gl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads text resources from res/raw, such as the GLSL sources of the filters.
 */
public class RawResourceReader {

	/**
	 * Returns the whole resource as text, lines joined with '\n', or null when it can't be read.
	 */
	public static String readTextFileFromRawResource(final Context context, final int resourceId) {
		// openRawResource throws Resources.NotFoundException for an unknown id; only read errors
		// give null.
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		// No charset is given, so the platform default decodes the bytes.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		final StringBuilder body = new StringBuilder();
		String line;
		try {
			// readLine drops each line ending, so every line, the last one too, gets '\n' back.
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing to do: the text is read already
			}
		}
		return body.toString();
	}
}
