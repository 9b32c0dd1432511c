/*
 * Unlinks a social network account by calling "auth/unlink/" with the provider name from the
 * intent. The constructor also maps that provider, ignoring case, to an internal social key. Both
 * the success reply and the error reply carry this key in a bundle, so the receiver can tell which
 * account the result is about. requestResult reads the raw JSON: a "status" of "ok" counts as
 * success, and an "error" object becomes a WHPParceException built from its info and code fields.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class UnlinkHandler extends RequestHandler {
	/**
	 * The provider string is sent to the server unchanged, while social holds the mapped key and
	 * stays null for a missing or unrecognised provider.
	 */
	private final String provider;
	private String social;
	
	public UnlinkHandler(Intent intent) {
		super(intent);
		provider = intent.getStringExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
		if (provider != null) {
			if (provider.equalsIgnoreCase("facebook"))
				social = "com.pelnonex.service.FB";
			else if (provider.equalsIgnoreCase("twitter"))
				social = "com.pelnonex.service.TW";
			else if (provider.equalsIgnoreCase("vkontakte"))
				social = "com.pelnonex.service.VK";
		}
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("auth/unlink/", true);
		uriBuilder.add("social", provider);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			JsonNode node;
			try {
				node = JacksonParcer.getJsonNode(getRequest());
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (node == null) {
				sendErrorMessage(null);
			} else {
				Log.d(this.getClass().getName(), "node = " + node.toString());
				// The status is compared ignoring case, so "OK" also counts as success.
				if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
					Bundle bundle = new Bundle();
					bundle.putString("com.pelnonex.service.EXTRA_AUTH_PROVIDER", social);
					sendFinishedMessage(bundle);
				} else if (node.has("error")) {
					Bundle bundle = new Bundle();
					bundle.putString("com.pelnonex.service.EXTRA_AUTH_PROVIDER", social);
					// The error's "info" text becomes the exception message and its "code" text
					// becomes the error code.
					final String errorMessage = node.get("error").get("info").asText();
					final String code = node.get("error").get("code").asText();
					sendErrorMessage(new WHPParceException(errorMessage, code), bundle);
				}
			}
		}
	}
}
