package com.pelnonex.service.handlers;

import android.content.Intent;

import java.net.URL;

public class LogoutHandler extends RequestHandler {

	/** The auth of the account logging out: Storage clears its own before this request runs. */
	private final String auth;

	public LogoutHandler(Intent intent) {
		super(intent);
		auth = intent.getStringExtra("com.pelnonex.service.EXTRA_AUTH");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("auth/logout/", true).setAuth(auth);
		return builder.getURL();
	}
	
	@Override
	public void requestResult() {
		if (receiver != null){
			// The receiver check avoids a network call that nobody would hear.
			requestAndHandleOkObject(null);
		}
	}
}
