/*
 * Covers two password steps, chosen by whether a user id extra is present. Without an id it
 * changes the password with a code and only checks for an ok status. With an id it confirms a
 * reset and treats the reply as a sign-in, saving the user into Storage. The uid test in
 * getRequest and requestResult must stay in step.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class RestorePasswordHandler extends RequestHandler
{

	private long uid;
	private String code;
	private String password;

	public RestorePasswordHandler(Intent intent) 
	{
		super(intent);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		code = intent.getStringExtra("com.pelnonex.service.EXTRA_CODE");
		password = intent.getStringExtra("com.pelnonex.service.EXTRA_PASSWORD");
	}

	@Override
	public URL getRequest() 
	{
		HttpUriBuilder builder;
		
		// -1 is the default for a missing uid extra; the change request passes true to the
		// builder, the confirm request false.
		if (uid == -1){
			builder = new HttpUriBuilder("auth/change_passw/", true);
			builder.add("passw", password);
			builder.add("code", code);
		}
		else
		{
			builder = new HttpUriBuilder("auth/reset_passw_confirm/", false);
			builder.add("id", uid);
			builder.add("code", code);
		}
		return builder.getURL();
	}

	@Override
	public void requestResult() 
	{
		if (receiver != null)
		{
			if (uid == -1)
				checkForOkMessage();
			else
			{
				JsonNode n = null;
				SignInObject sio;
				try
				{
					// The raw node is kept because the token sits at its top level and is copied
					// onto the parsed user only when present.
					n = JacksonParcer.getJsonNode(getRequest());
					sio = JacksonParcer.getSignInObject(n);
				}
				catch (WHPParceException e)
				{
					sendErrorMessage(e);
					return;
				}
				if (n == null || sio == null)
					sendErrorMessage(null);
				else
				{
					if (n.has("token"))
						sio.user.token = n.get("token").asText();
					// The sign-in goes only to Storage; the receiver gets just the finished code.
					Storage.instance.setUserInfo(sio);
					sendFinishedMessage();
				}
			}
		}
	}

}
