/*
 * Asks the server to reset the password for the login in the intent and tells the receiver whether
 * the JSON reply carried an ok status.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class PasswordResetHandler extends RequestHandler {

	private String login;
	
	public PasswordResetHandler(Intent intent) {
		super(intent);
		login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("auth/reset_passw/", false);

		builder.add("login", login);
		return builder.getURL();
	}
	
	@Override
	public void requestResult() {
		if (receiver != null){
			JsonNode node = null;
			try {
				node = JacksonParcer.getJsonNode(getRequest());
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (node == null) {
				sendErrorMessage(null);
			} else {
				// Only a status of ok, in any letter case, finishes. Any other status, or a reply
				// with no status field, is reported as an error that quotes what came back.
				if (node.has("status")){
					if (node.get("status").asText().equalsIgnoreCase("ok")){
						sendFinishedMessage();
					} else {
						sendErrorMessage(new JacksonParcer.WHPParceException("status = "+node.get("status").asText()));
					}
				} else {
					sendErrorMessage(new JacksonParcer.WHPParceException("Unknown server answer."+node.asText()));
				}
				
			}
		}
	}

}
