/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.nio.charset.Charset;

/**
 * A multipart/form-data body; writing it and its length are Apache httpmime's.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super();
	}

	public MultipartEntity(HttpMultipartMode mode) {
		super(mode.toApache());
	}

	public MultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
		super(mode.toApache(), boundary, charset);
	}

	public void addPart(String name, ContentBody contentBody) {
		super.addPart(name, contentBody);
	}
}
