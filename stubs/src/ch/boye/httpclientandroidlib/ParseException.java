/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib;

/**
 * A response body that could not be read as text.
 */
public class ParseException extends RuntimeException {

	public ParseException(String message) {
		super(message);
	}
}
