/*
 * Stand-in for the httpclientandroidlib library (ch.boye.httpclientandroidlib, a repackaged Apache
 * HttpClient for Android), which is not served. Only what UploadService and
 * MultipartEntityWithProgressBar use; it hands on to Apache httpclient/httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

/**
 * One part of a multipart body.
 */
public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
