/*
 * Either resends a signup confirmation for a login or confirms a signup with an id and a code. A
 * non-empty login extra selects the resend path, and getRequest and requestResult both test that
 * same condition. A resend succeeds when the JSON "status" equals OK, ignoring case. A
 * confirmation parses a sign-in object and stores the user info, and also stores a token object
 * when the response carries a token.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;
import com.pelnonex.service.data.TokenObject;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

/** 
 * Defines methods to confirm a signup or to resend the confirmation.
 */
public class ConfirmationHandler extends RequestHandler{
	private String login;
	private String id;
	private String code;

	public ConfirmationHandler(Intent intent) {
		super(intent);
		login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
		id = intent.getStringExtra("com.pelnonex.service.EXTRA_UID");
		code = intent.getStringExtra("com.pelnonex.service.EXTRA_CODE");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = null;
		// A null or empty login falls through to confirmation, which sends id and code as given.
		if(login!=null && login.length() > 0) {
			String passworId = "auth/resend_confirmation/";
			builder = new HttpUriBuilder(passworId, false);
			builder.add("login", login);
		} else {
			builder = new HttpUriBuilder("auth/signup_confirm/", false).
					add("id", id).add("code", code);
		}

		return builder.getURL();
	}


	@Override
	public void requestResult() {
		if(receiver != null) {
			if(login!=null && login.length()>0) {
				JsonNode node = null;
				try {
					node = JacksonParcer.getJsonNode(getRequest());
				} catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if(node == null) {
					sendErrorMessage(null);
				}else if(node.has("status")) {
					// "ok" and "Ok" both count as success.
					if(node.get("status").asText().equalsIgnoreCase("OK")) {
						sendFinishedMessage();
					}else {
						// Any other status is reported with its text in the exception message.
						sendErrorMessage(new JacksonParcer.WHPParceException("status = " + node.get("status").asText()));
					}
				}else {
					sendErrorMessage(new JacksonParcer.WHPParceException("Unknown server answer." + node.asText()));
				}
			} else {
				TokenObject tokenObject = null;
				JsonNode node = null;
				SignInObject answer = null;
				try {
					node = JacksonParcer.getJsonNode(getRequest());
					// The node is parsed once and reused for the token lookup below.
					answer = JacksonParcer.getSignInObject(node);
				} catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if(node == null || answer == null) {
					sendErrorMessage(null);
					return;
				}else {
					// The token is optional, so without it only the user info is stored.
					if(node.has("token")) {
						tokenObject = new TokenObject();
						tokenObject.token = node.get("token").asText();
						// The token's uid comes from the parsed user, not from the id extra.
						tokenObject.uid = answer.user.id;
						Storage.instance.setTokenObject(tokenObject);
					}
					Storage.instance.setUserInfo(answer);
					sendFinishedMessage();
				}
			}
		}
	}

}
