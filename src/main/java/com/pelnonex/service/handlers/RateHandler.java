/*
 * Handles two request types: 93 loads the rate list into Storage, and 95 reads the user's rate
 * points, updates the stored user and returns the points in the reply. getRequest and
 * requestResult branch on the same type value. Any other value makes getRequest throw
 * IllegalArgumentException, and requestResult too when a receiver is set. The intent's extras are
 * kept so each finished reply echoes what the caller sent.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserObject;

import java.net.URL;
import java.util.ArrayList;

public class RateHandler extends RequestHandler
{

	private long uid;
	private int reqType;
	/**
	 * The rate list reply passes this bundle directly, while the rate points reply sends a copy
	 * with the points added.
	 */
	private Bundle extras;

	public RateHandler(Intent intent)
	{
		super(intent);
		extras = intent.getExtras();
		reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
	}

	@Override
	protected URL getRequest()
	{
		HttpUriBuilder builder;
		// 93: rate list, 95: user's rate points
		if (reqType == 93)
			builder = new HttpUriBuilder("rate/", true);
		else if (reqType == 95)
		{
			builder = new HttpUriBuilder("user/", true);
			builder.add("user", uid);
			builder.add("fields", "rate_points");
		}
		else
			throw new IllegalArgumentException("Illegal REQUEST_TYPE = " + reqType);

		return builder.getURL();
	}

	@Override
	public void requestResult()
	{
		if (receiver != null)
			if (reqType == 93)
				requestRateList();
			else if (reqType == 95)
				requestRateViews();
			else
				throw new IllegalArgumentException("Illegal REQUEST_TYPE = " + reqType);

	}
	
	private void requestRateList()
	{
		ArrayList<PhotoObject> list = null;
		try
		{
			list = JacksonParcer.getRateList(getRequest());
		}
		catch (WHPParceException e)
		{
			sendErrorMessage(e);
		}
		// An empty list counts as failure too and is reported like a null parse result.
		if (list == null || list.isEmpty())
			sendErrorMessage(null);
		else
		{
			Storage.instance.rateList = list;
			sendFinishedMessage(extras);
		}
	}
	
	private void requestRateViews()
	{
		UserObject user = null;
		try
		{
			user = JacksonParcer.getUserInfoObject(getRequest());
		}
		catch (WHPParceException e)
		{
			sendErrorMessage(e);
		}
		if (user == null)
			sendErrorMessage(null);
		else
		{
			Bundle bundle = new Bundle(extras);
			//refresh
			Storage.instance.getUserInfo().user.ratePoints = user.ratePoints;
			// Points go back as a float under the rate views key, next to the caller's original
			// extras.
			bundle.putFloat("com.pelnonex.EXTRA_RATE_VIEWS", user.ratePoints);
			sendFinishedMessage(bundle);
		}
	}

}
