/*
 * Handles two profile promo requests, selected by REQUEST_TYPE. Type 128 generates a promo and
 * returns it to the receiver as a Parcelable. Type 129 shares an existing promo, identified by the
 * promo id extra, on the social network given by the SocialType extra, and reports only success or
 * failure. getRequest and requestResult switch on the same type, and both throw
 * IllegalArgumentException for any other type.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.service.data.OkObject;
import com.pelnonex.service.data.ProfilePromoObject;
import com.pelnonex.service.data.SocialType;

import java.net.URL;

public class UserPromoHandler extends RequestHandler {
	private int reqType;
	private long id;
	private SocialType mSocialType;

	public UserPromoHandler(Intent intent) {
		super(intent);
		reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		id = intent.getLongExtra("com.pelnonex.EXTRA_PROFILE_PROMO_ID", -1);
		// The promo id and social type are read for every request, but only type 129 puts them
		// into the URL.
		mSocialType = (SocialType) intent.getSerializableExtra("com.pelnonex.EXTRA_SOCIAL_TYPE");
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder uriBuilder;
		switch (reqType) {
		case 128: // generate promo
			uriBuilder = new HttpUriBuilder("user/promo/generate/", true);
			break;

		case 129: // share promo
			uriBuilder = new HttpUriBuilder("user/promo/share/", true);
			uriBuilder.add("promo", id);
			// The network is sent by its SocialType short name.
			uriBuilder.add("social", mSocialType.getShortName());
			break;

		default:
			throw new IllegalArgumentException("Illegal request type: " + reqType);
		}
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		switch (reqType) {
		case 128:
			requestGenerate();
			break;

		case 129:
			requestShare();
			break;

		default:
			throw new IllegalArgumentException("Illegal request type: " + reqType);
		}
	}

	private void requestGenerate() {
		ProfilePromoObject promo;
		try {
			promo = JacksonParcer.getProfilePromo(getRequest());
		} catch (WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		// Each branch reports a parse exception or a null result as an error; a generated promo is
		// returned under the EXTRA_PROFILE_PROMO key.
		if (promo == null) {
			sendErrorMessage(null);
		} else {
			Bundle data = new Bundle();
			data.putParcelable("com.pelnonex.EXTRA_PROFILE_PROMO", promo);
			sendFinishedMessage(data);
		}
	}

	/**
	 * Success here means only that an OkObject was parsed, and no data goes back to the receiver.
	 */
	private void requestShare() {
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
			sendFinishedMessage();
		}
	}
}
