/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK in API 23 and is not
 * in android-all 15 (checked: neither the compile jar nor the one Robolectric runs has it). Only
 * what OpenGraphService uses; it hands on to Apache httpclient 4.0.1.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * An HTTP client that sends the given user agent with every request.
 */
public final class AndroidHttpClient {

	private final DefaultHttpClient client;

	private AndroidHttpClient(String userAgent) {
		// A plain DefaultHttpClient, unlike Android's: no timeouts set, redirects followed.
		client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/**
	 * Releases the connections; the client must not be used afterwards.
	 */
	public void close() {
		client.getConnectionManager().shutdown();
	}
}
