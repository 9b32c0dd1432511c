/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.HttpEntity;

/**
 * The answer of DefaultHttpClient.execute.
 */
public class HttpResponse {

	private final org.apache.http.HttpResponse response;

	public HttpResponse(org.apache.http.HttpResponse response) {
		this.response = response;
	}

	/**
	 * Only getEntity; no status line.
	 */
	public HttpEntity getEntity() {
		return response.getEntity();
	}
}
