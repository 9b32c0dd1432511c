/*
 * Files a complaint against a user or a photo, chosen by which id extra is present. The server's
 * status or error object becomes a finished or error reply for the receiver.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class ReportHandler extends RequestHandler
{
	private long	uid;
	private long	photoId;

	public ReportHandler(Intent intent)
	{
		super(intent);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
	}

	@Override
	public URL getRequest()
	{
		HttpUriBuilder builder = new HttpUriBuilder("complaint/user/", true);
		// When both ids are set, the photo check runs second and replaces the builder, so the
		// complaint targets the photo; with neither, the user endpoint is sent with no user
		// parameter.
		if (uid != -1)
		{
			builder = new HttpUriBuilder("complaint/user/", true);
			builder.add("user", uid);
		}
		if (photoId != -1)
		{
			builder = new HttpUriBuilder("complaint/photo/", true);
			builder.add("photo", photoId);
		}
		return builder.getURL();
	}

	public void requestResult()
	{
		if (receiver != null)
		{
			JsonNode n = null;
			try
			{
				n = JacksonParcer.getJsonNode(getRequest());
			}
			catch (WHPParceException e)
			{
				sendErrorMessage(e);
				return;
			}
			if (n == null)
				sendErrorMessage(null);
			else if (n.has("status") && n.get("status").asText().equalsIgnoreCase("ok"))
				sendFinishedMessage();
			else if (n.has("error"))
			{
				// Both info and code are read from the error object and wrapped, so
				// sendErrorMessage fills the text, code and info extras.
				String info = n.get("error").get("info").asText();
				String code = n.get("error").get("code").asText();
				sendErrorMessage(new WHPParceException(info, code));
			}
		}
	}

}
