/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.ParseException;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Reads a response body.
 */
public final class EntityUtils {

	private EntityUtils() {
	}

	public static String toString(HttpEntity entity) throws IOException, ParseException {
		try {
			return org.apache.http.util.EntityUtils.toString(entity);
		} catch (org.apache.http.ParseException e) {
			throw new ParseException(e.getMessage());
		}
	}
}
