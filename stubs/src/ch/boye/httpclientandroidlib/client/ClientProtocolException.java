/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

/**
 * An HTTP protocol error while executing a request.
 */
public class ClientProtocolException extends IOException {

	public ClientProtocolException(Throwable cause) {
		super(cause);
	}
}
