/*
 * Updates one profile setting through "user/update/", with the setting picked by REQUEST_TYPE: 100
 * sends progress_congrats=0, 101 sends app_rated=1, 102 sends a colour and 103 sends glow as 1 or
 * 0. A reply that parses into an OkObject counts as success, and the receiver then gets back the
 * extras it sent.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

public class UserUpdateHandler extends RequestHandler {
	private int requestType;
	private boolean glow;
	private int color;
	private Bundle extras;

	public UserUpdateHandler(Intent intent) {
		super(intent);
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		glow = intent.getBooleanExtra("com.pelnonex.EXTRA_GLOW", false);
		// The colour defaults to -1 when absent and is sent as read for type 102.
		color = intent.getIntExtra("com.pelnonex.EXTRA_COLOR", -1);
		// All intent extras are kept so they can be returned unchanged in the success reply.
		extras = intent.getExtras();
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("user/update/", true);
		if (requestType == 100) {
			uriBuilder.add("progress_congrats", 0);
		} else if (requestType == 101) {
			uriBuilder.add("app_rated", 1);
		} else if (requestType == 102) {
			uriBuilder.add("color", color);
		} else if (requestType == 103) {
			uriBuilder.add("glow", glow ? 1 : 0);
		} else {
			throw new IllegalArgumentException("Illegal request type: " + requestType);
		}
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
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
				// echo the original request extras back to the caller
				Bundle data = new Bundle(extras);
				// The reply bundle copies every intent extra, so the receiver gets back the
				// request type and the colour or glow value it asked for.
				sendFinishedMessage(data);
			}
		}
	}

}
