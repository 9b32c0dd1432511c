/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

/**
 * A POST request; setEntity, abort and isAborted are Apache's.
 */
public class HttpPost extends org.apache.http.client.methods.HttpPost {

	/**
	 * Only the URI constructor here.
	 */
	public HttpPost(URI uri) {
		super(uri);
	}
}
