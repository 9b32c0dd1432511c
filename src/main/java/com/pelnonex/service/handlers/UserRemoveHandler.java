/*
 * Deletes the user account in two steps, selected by REQUEST_TYPE. Type 109 asks
 * "user/delete/token/" for a removal token and returns it to the receiver. Type 110 calls
 * "user/delete/" with that token, read from the intent, and reports success when an OkObject comes
 * back. The caller must therefore put the token from the 109 reply into the 110 request under the
 * same extra key. Both getRequest and requestResult throw IllegalArgumentException for any other
 * type.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class UserRemoveHandler extends RequestHandler {
	/**
	 * This is null for type 109, which does not need a token.
	 */
	private String removeToken;
	private int requestType;
	
	public UserRemoveHandler(Intent intent) {
		super(intent);
		removeToken = intent.getStringExtra("com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER");
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
	}

	@Override
	public URL getRequest() {
		// 109: fetch removal token, 110: delete user with that token
		HttpUriBuilder uriBuilder;
		if (requestType == 109) {
			uriBuilder = new HttpUriBuilder("user/delete/token/", true);
		} else if (requestType == 110) {
			uriBuilder = new HttpUriBuilder("user/delete/", true);
			uriBuilder.add("remove_token", removeToken);
		} else
			throw new IllegalArgumentException("Illegal request type = " + requestType);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			if (requestType == 109) {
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
					Bundle data = new Bundle();
					// The token comes back under the same key the constructor reads, so the caller
					// can put the bundle's value into the next intent unchanged.
					data.putString("com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER", node.get("remove_token").asText());
					sendFinishedMessage(data);
				}
			} else if (requestType == 110) {
				OkObject okObject;
				try {
					okObject = JacksonParcer.getOkObject(getRequest());
				} catch (WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if (okObject == null) {
					sendErrorMessage(null);
				} else {
					sendFinishedMessage();
				}
			} else
				throw new IllegalArgumentException("Illegal request type " + requestType);
		}
	}

}
