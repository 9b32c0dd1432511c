/*
 * Fetches the purchase list for the android platform, hands it to Storage and signals the
 * receiver. Unlike the other handlers here it does not check for a receiver first, relying on the
 * send methods to skip a null one.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PurchaseList;

import java.net.URL;

public class PurchaseListHandler extends RequestHandler
{

	public PurchaseListHandler(Intent intent)
	{
		super(intent);
	}

	@Override
	protected URL getRequest()
	{
		return new HttpUriBuilder("purchases/list/", false).add("platform", "android").getURL();
	}

	@Override
	public void requestResult()
	{
		PurchaseList packList = null;
		try
		{
			packList = JacksonParcer.getPurchaseList(getRequest());
		} catch (WHPParceException e)
		{
			sendErrorMessage(e);
		}

		if (packList == null)
			sendErrorMessage(null);
		else
		{
			// Stored through Storage's setter; the finished reply carries no list data.
			Storage.instance.setPurchaseList(packList);
			sendFinishedMessage();
		}
	}

}
