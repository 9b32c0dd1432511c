/*
 * Signs the user in with a social token. The constructor normalises the token extras and chooses
 * VK, Facebook or Twitter by the same rules as LinkHandler, and getRequest sends them to auth/.
 * requestResult parses the reply into a sign-in object and saves it as the user's info in the
 * Storage singleton before the receiver is told.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;

import java.net.URL;

public class LoginHandler extends RequestHandler {

	private String accessToken;
	private String accessTokenSecret;
	private boolean authVkontakte;
	private boolean authFacebook;
	
	public LoginHandler(Intent intent) {
		super(intent);
		String accessToken = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
		String accessTokenSecret = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET");
		String authProvider = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN_REASON");
		
		if (accessToken == null || accessToken.equals("null")) accessToken = "";
		this.accessToken = accessToken;
		if (accessTokenSecret == null || accessTokenSecret.equals("null")) accessTokenSecret = "";
		this.accessTokenSecret = accessTokenSecret;
		
		String auth = intent.getStringExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
		if (auth != null && "com.pelnonex.service.VK".equals(auth)) {
			authVkontakte = true;
		} else {
			if (authProvider == null || authProvider.equals("null")){
				authFacebook = true;
			} else if (authProvider.equals("com.pelnonex.service.FB")){
				authFacebook = true;
			} else {
				authFacebook = false;
			}
		}
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("auth/", false);

		builder.add("access_token", accessToken);
		if (authVkontakte){
			builder.add("social", "vk");
			builder.add("vk_id", accessTokenSecret);
		} else if (authFacebook) {
			// Unlike the link request, this request uses the short provider names fb and tw.
			builder.add("social", "fb");
		} else {
			builder.add("access_token_secret", accessTokenSecret);
			builder.add("social", "tw");
		}
		return builder.getURL();
	}
	
	@Override
	public void requestResult() {
		if (receiver != null){
			SignInObject object = null;
			try {
				object = JacksonParcer.getSignInObject(getRequest());
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			// A null parse result without an exception is still reported as an error, with no
			// exception attached.
			if (object == null) {
				sendErrorMessage(null);
			} else {
				// Storage is updated before sendFinishedMessage, so the new user info is already
				// in place when the receiver is notified.
				Storage.instance.setUserInfo(object);
				sendFinishedMessage();
			}
		}
	}

}
