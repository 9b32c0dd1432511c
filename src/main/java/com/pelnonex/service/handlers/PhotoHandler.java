/*
 * Serves three photo requests chosen by the request type extra: deleting a photo, fetching its
 * info, and moving it to another area. The constructor reads every parameter from the intent once
 * and keeps the whole extras bundle. getRequest turns those fields into a URL, and requestResult
 * calls it again to fetch and parse the server reply. Move and info replies are parsed into a
 * PhotoObject and sent to the receiver under the photo extra. Delete only checks for an ok status
 * and echoes back the photo id and position.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.service.data.PhotoObject;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class PhotoHandler extends RequestHandler
{

	private long	photoId;
	/**
	 * Full extras of the incoming intent; the info request builds its finished reply and its
	 * parse-error reply from copies of it, so the caller gets back what it sent.
	 */
	private Bundle	in;
	private int		pos;
	private int		storyId;

	public PhotoHandler(Intent intent)
	{
		super(intent);
		in = intent.getExtras();

		// Missing extras fall back to -1, false or null; a missing photo id reaches the URL
		// builder as -1 unchanged.
		pos = intent.getIntExtra("com.pelnonex.service.EXTRA_POSSITION", -1);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
		storyId = intent.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
		// Read by the move request only, where it is compared to "story", so a move intent needs
		// this extra.
		area = intent.getStringExtra("com.pelnonex.service.EXTRA_AREA_TYPE");
		inRate = intent.getBooleanExtra("com.pelnonex.EXTRA_IN_RATE", false);
		reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		
		
		Log.d(this.getClass().getName(),"in Photo handler. requ type = " + reqType);
		receiver = intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
	}

	@Override
	public URL getRequest()
	{
		// Request types other than 9, 75 and 11 match no case and return the builder's URL with no
		// path extension or parameters.
		HttpUriBuilder uri = new HttpUriBuilder(null, true);
		switch (reqType)
		{
			// delete photo
			case 9:
			{
				uri.setRequestAddresExtensoin("photo/delete/");
				uri.add("photo", photoId);
				break;
			}
			// photo info
			case 75:
			{
				uri.setRequestAddresExtensoin("photo/");
				uri.add("photo", photoId);
				// The in_rate parameter is sent only when true; false leaves it out of the URL
				// entirely.
				if(inRate)
					uri.add("in_rate", inRate);
				break;
			}
			// move photo to another area
			case 11:
			{
				uri.setRequestAddresExtensoin("photo/move/");
				uri.add("photo", photoId);
				uri.add("area", area);
				// Case-insensitive match, so "Story" also adds the story id; any other area sends
				// only photo and area.
				if (area.equalsIgnoreCase("story"))
					uri.add("story", storyId);
				break;
			}
		}
		return uri.getURL();
	}

	@Override
	public void requestResult()
	{
		if (receiver != null)
			if (reqType == 11)
			{
				PhotoObject photoObject;
				try
				{
					// The move reply is read as a raw JsonNode first so it can be logged before
					// being converted to a PhotoObject.
					JsonNode n = JacksonParcer.getJsonNode(getRequest());
					Log.d(this.getClass().getName(), "node = " + n);
					photoObject = JacksonParcer.getPhotoObject(n);
				}
				catch (WHPParceException e)
				{
					sendErrorMessage(e);
					return;
				}
				catch (Exception e)
				{
					// Any other failure, such as a runtime error during conversion, is wrapped so
					// the receiver still gets an error reply with the exception message.
					sendErrorMessage(new WHPParceException(e.getMessage()));
					return;
				}
				if (photoObject == null)
				{
					Log.d(this.getClass().getName(), "Photoobject was null");
					sendErrorMessage(new WHPParceException("Photoobject was null"));
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("com.pelnonex.service.EXTRA_PHOTO", photoObject);
					sendFinishedMessage(bundle);
				}
			}
			else if (reqType == 75)
			{
				PhotoObject photoObject;
				try
				{
					photoObject = JacksonParcer.getPhotoObject(getRequest());
				}
				catch (WHPParceException e)
				{
					sendErrorMessage(e, new Bundle(in));
					return;
				}
				catch (Exception e)
				{
					sendErrorMessage(new WHPParceException(e.getMessage()));
					return;
				}
				if (photoObject == null)
					sendErrorMessage(new WHPParceException(""));
				else
				{
					Bundle bundle = new Bundle(in);
					bundle.putParcelable("com.pelnonex.service.EXTRA_PHOTO", photoObject);
					sendFinishedMessage(bundle);
				}
			}
			else
			{
				// Delete, and any other type, parses no body and only needs an ok status; the
				// photo id and list position ride along in the finished or error bundle.
				Bundle bundle = new Bundle();
				bundle.putLong("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
				bundle.putInt("com.pelnonex.service.EXTRA_POSSITION", pos);
				checkForOkMessage(bundle);
			}
	}

	private int	reqType;
	private boolean inRate;
	String area;
}
