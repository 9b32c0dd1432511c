/*
 * Loads promo data from a fixed endpoint with no parameters, stores it in the shared Storage
 * singleton, and sends a bare finished message to the receiver.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PromosObject;

import java.net.URL;

public class PromoHandler extends RequestHandler
{

	public PromoHandler(Intent intent)
	{
		super(intent);
	}

	@Override
	public void requestResult()
	{
		if (receiver != null)
		{
			PromosObject promos;
			try
			{
				// getRequest builds a new URL on each call, once for this log line and once for
				// the fetch.
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				promos = JacksonParcer.getPromos(getRequest());
				if(promos == null)
					return;
			}
			catch (WHPParceException e)
			{
				sendErrorMessage(e);
				return;
			}
			
			// Callers get the promos only through Storage; the finished bundle holds just the
			// request type.
			Storage.instance.promosObject = promos;
			sendFinishedMessage();
		}
	}

	@Override
	protected URL getRequest()
	{
		HttpUriBuilder uri = new HttpUriBuilder("promo/", false);
		return uri.getURL();
	}

}
