/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import java.io.IOException;

/**
 * Executes requests with an Apache DefaultHttpClient.
 */
public class DefaultHttpClient {

	private final org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();

	/**
	 * Only HttpPost here; the library's execute takes any request.
	 */
	public HttpResponse execute(HttpPost request) throws IOException {
		try {
			return new HttpResponse(client.execute(request));
		} catch (org.apache.http.client.ClientProtocolException e) {
			throw new ClientProtocolException(e);
		}
	}
}
