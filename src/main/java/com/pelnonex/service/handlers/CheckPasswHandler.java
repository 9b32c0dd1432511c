/*
 * Sends the password to the check_passw endpoint and, when the answer has a code key, passes that
 * code to the receiver. An error node instead becomes a WHPParceException with the server's info
 * and code, which is also logged at debug level.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class CheckPasswHandler extends RequestHandler {

	private String password;
	
	public CheckPasswHandler(Intent intent) {
		super(intent);
		password = intent.getStringExtra("com.pelnonex.service.EXTRA_PASSWORD");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("auth/check_passw/", true);
		uriBuilder.add("passw", password);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
        // No request is made without a receiver.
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
            // A code key counts as success regardless of any other keys; a response with neither a
            // code nor an error key sends no message.
            if (node.has("code")) {
            	String code = node.get("code").asText();
                Bundle bundle = new Bundle();
                bundle.putString("com.pelnonex.service.EXTRA_CODE", code);
                sendFinishedMessage(bundle);
            } else if (node.has("error")) {
                String info = node.get("error").get("info").asText();
                String code = node.get("error").get("code").asText();
                Log.d(getClass().getName(), "in handler. code = " + code + ". info = " + info);
                WHPParceException e = new WHPParceException(info, code);
                sendErrorMessage(e);
            }
        }
	}

}
