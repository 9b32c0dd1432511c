/*
 * Renames the user by sending the first and last name to the rename endpoint. On an ok status,
 * both names go back to the receiver under the same extra keys they arrived with. An error node
 * becomes a WHPParceException with the server's info and code.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class ChangeNameHandler extends RequestHandler {

	private String fName;
	private String lName;
	
	public ChangeNameHandler(Intent intent) {
		super(intent);
		fName = intent.getStringExtra("com.pelnonex.service.EXTRA_FNAME");
		lName = intent.getStringExtra("com.pelnonex.service.EXTRA_LNAME");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("user/rename/", true);
		uriBuilder.add("first_name", fName);
		uriBuilder.add("last_name", lName);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
        // Without a receiver, no request is made.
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
            // The status check ignores case, so "OK" counts; a response with neither an ok status
            // nor an error key sends no message.
            if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
                Bundle bundle = new Bundle();
                bundle.putString("com.pelnonex.service.EXTRA_FNAME", fName);
                bundle.putString("com.pelnonex.service.EXTRA_LNAME", lName);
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
