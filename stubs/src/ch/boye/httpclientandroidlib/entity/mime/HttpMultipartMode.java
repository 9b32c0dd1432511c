/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.entity.mime;

/**
 * How strictly multipart headers are written; the same modes as Apache httpmime's.
 */
public enum HttpMultipartMode {
	STRICT, BROWSER_COMPATIBLE;

	org.apache.http.entity.mime.HttpMultipartMode toApache() {
		return org.apache.http.entity.mime.HttpMultipartMode.valueOf(name());
	}
}
