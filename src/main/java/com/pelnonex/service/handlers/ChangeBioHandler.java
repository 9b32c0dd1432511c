/*
 * Sends a new bio to the user update endpoint and, when the server answers with status ok, returns
 * the same bio text to the receiver. An error node becomes a WHPParceException carrying the
 * server's info and code.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class ChangeBioHandler extends RequestHandler {

	private String bio;
	
	public ChangeBioHandler(Intent intent) {
		super(intent);
		bio = intent.getStringExtra("com.pelnonex.service.EXTRA_TEXT");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("user/update/", true);
		uriBuilder.add("bio", bio);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
        // No request is made when no receiver is set.
        if (receiver != null) {
            JsonNode node = null;
            try {
				node = JacksonParcer.getJsonNode(getRequest());
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
            if (node == null) {
            	sendErrorMessage(null);
            	return;
            }
            // The ok check ignores case; a response with neither an ok status nor an error key
            // sends no message at all.
            if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
                Bundle bundle = new Bundle();
                bundle.putString("com.pelnonex.service.EXTRA_TEXT", bio);
                sendFinishedMessage(bundle);
            } else if (node.has("error")) {
                String info = node.get("error").get("info").asText();
                String code = node.get("error").get("code").asText();
                WHPParceException e = new WHPParceException(info, code);
                sendErrorMessage(e);
            }
        }
	}

}
