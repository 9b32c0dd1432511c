/*
 * Fetches one page of popular photos and stores the list and its total count in the shared Storage
 * singleton. The receiver then gets a bare finished message with no photo data. Paging comes from
 * explicit offset and limit extras, or is derived from a page number.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoList;

import java.net.URL;

public class PopularPhotosHandler extends RequestHandler
{
	public PopularPhotosHandler(Intent intent)
	{
		super(intent);
		int page = intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
		// If either offset or limit is missing, both are recomputed with a page size of 30: page 2
		// gives offset 60, limit 30; with no page extra either, page is -1 and offset becomes -30.
		if (offset == -1 || limit == -1)
		{
			limit = 30;
			offset = limit * page;
		}
		Log.d(this.getClass().getName(), "Popular photos handler. page = " + page + " limit = " + limit + "offset = " + offset);
	}

	public URL getRequest()
	{
		return new HttpUriBuilder("photo/popular/", false).addPagination(offset, limit).getURL();
	}

	public void requestResult()
	{
		if (receiver != null)
		{
			PhotoList list;
			try
			{
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				list = JacksonParcer.getPhotoList(getRequest());
			}
			catch (WHPParceException e)
			{
				sendErrorMessage(e);
				return;
			}
			// A null parse result goes out with the generic null-parser error text.
			if (list == null)
				sendErrorMessage(null);
			else
			{
				// Overwrites whatever list was stored before; the receiver gets only the finished
				// code and reads the data from Storage.
				Storage.instance.popularPhotosNewest = list.list;
				Storage.instance.popularPhotosCount = list.total;
				sendFinishedMessage();
			}
		}
	}

	int	offset;
	int	limit;

}
