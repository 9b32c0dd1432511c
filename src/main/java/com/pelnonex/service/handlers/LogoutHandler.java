package com.pelnonex.service.handlers;

import android.content.Intent;

import java.net.URL;

public class LogoutHandler extends RequestHandler {

	public LogoutHandler(Intent intent) {
		super(intent);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("auth/logout/", true);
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
