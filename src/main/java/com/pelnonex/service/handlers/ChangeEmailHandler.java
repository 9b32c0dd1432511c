/*
 * Changes the account login to a new value through the change_login endpoint, sending it together
 * with a code taken from the Intent. On an ok status it echoes the new login back to the receiver.
 * An error node is turned into a WHPParceException with the server's info and code.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class ChangeEmailHandler extends RequestHandler {

	private String login;
	private String code;
	
	public ChangeEmailHandler(Intent intent) {
		super(intent);
		login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
		code = intent.getStringExtra("com.pelnonex.service.EXTRA_CODE");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("auth/change_login/", true);
		uriBuilder.add("login", login);
		uriBuilder.add("code", code);
        return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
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
            // Status is compared ignoring case; when the response has neither an ok status nor an
            // error key, the receiver gets no message.
            if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
                Bundle bundle = new Bundle();
                bundle.putString("com.pelnonex.service.EXTRA_LOGIN", login);
                sendFinishedMessage(bundle);
            } else if (node.has("error")) {
                String info = node.get("error").get("info").asText();
                // This local code holds the server's error code and hides the code field within
                // this block.
                String code = node.get("error").get("code").asText();
                WHPParceException e = new WHPParceException(info, code);
                sendErrorMessage(e);
            }
        }
	}

}
