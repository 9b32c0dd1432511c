/*
 * Base class for service requests: a subclass builds its URL in getRequest and does the call and
 * reply in requestResult. This class reports back through the ResultReceiver taken from the
 * intent. Replies use result code 3 for finished, 2 for error and 5 for no internet, and every
 * finished or error bundle carries the request type so one receiver can tell replies apart.
 * checkForOkMessage and requestAndHandleOkObject are ready-made requestResult bodies for calls
 * whose reply is only a status. Each send method sends nothing when no receiver was given.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public abstract class RequestHandler
{
	protected ResultReceiver	receiver;
	/**
	 * Read once from the intent and stamped into every finished and error bundle; subclasses that
	 * branch on the type read their own copy.
	 */
	private int					requestType;

	/**
	 * Private and throwing, so the intent constructor is the only usable one.
	 */
	private RequestHandler()
	{
		throw new java.lang.IllegalAccessError("use RequestHandler(Intent intent) instead");
	}

	public RequestHandler(Intent intent)
	{
		receiver = intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE",-1);
	}
	
	protected void sendFinishedMessage()
	{
		Log.d(this.getClass().getName(), "in sendFinishedMessage");
		if (receiver != null)
		{
			Bundle bundle = new Bundle();
			//add type

			bundle.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);

			// 3: finished
			receiver.send(3, bundle);
		}
	}

	private void printBundle(Bundle in)
	{
		Log.d(this.getClass().getName(), "bundle contents : ");
		for (String key : in.keySet())
		{
			Log.d(getClass().getName(), key + " = " + in.get(key));
		}
	}

	/**
	 * Writes the request type into the caller's bundle itself, not a copy. printBundle runs even
	 * without a receiver, so the bundle must not be null.
	 */
	protected void sendFinishedMessage(Bundle in)
	{

		Log.d(this.getClass().getName(), "in sendFinishedMessage");
		printBundle(in);
		if (receiver != null)
		{
			in.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);
			receiver.send(3, in);
		}
	}

	protected void sendErrorMessage(WHPParceException e)
	{
		sendErrorMessage(e, null);
	}
	
	public void sendNoInternetMessage(Bundle in){
		// 5: no internet
		if (receiver != null)
			receiver.send(5, in);
	}

	protected void checkForOkMessage()
	{
		checkForOkMessage(null);
	}

	/**
	 * Fetches the reply as a JsonNode. Status ok sends finished with the given bundle, or a plain
	 * one when none is given. An error object sends an error with its code and text, and a null
	 * reply uses the null-parser text.
	 */
	protected void checkForOkMessage(Bundle returnBundle)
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
		{
			if (returnBundle != null)
				sendFinishedMessage(returnBundle);
			else
				sendFinishedMessage();
		}
		else if (n.has("error"))
		{
			String info = n.get("error").get("info").asText();
			String code = n.get("error").get("code").asText();
			// The error extras are put into the caller's bundle, which sendErrorMessage then
			// copies, so a passed-in bundle is modified.
			if (returnBundle == null)
				returnBundle = new Bundle();
			returnBundle.putString("com.pelnonex.service.EXTRA_ERROR_CODE", code);
			returnBundle.putString("com.pelnonex.service.EXTRA_ERROR_TEXT", info);
			sendErrorMessage(new WHPParceException(info, code), returnBundle);
		}
	}

	/**
	 * Copies the optional bundle, adds the error fields and picks the result code: a
	 * WHPParceException with code no_internet goes out as 5, while any other code or a null error
	 * goes out as 2.
	 */
	protected void sendErrorMessage(WHPParceException error, Bundle in)
	{
		Log.d(this.getClass().getName(), "in sendErrorMessage.");
		if (receiver != null)
		{
			Bundle bundle = in == null ? new Bundle() : new Bundle(in);
			// A null error means the parser gave no result, so only a fixed text is set, with no
			// code or info.
			if (error == null)
			{
				bundle.putString("com.pelnonex.service.EXTRA_ERROR_TEXT", "Parcer returned null");
				Log.e(this.getClass().getName(), "error == null");
			}
			else
			{
				bundle.putString("com.pelnonex.service.EXTRA_ERROR_TEXT", error.getMessage());
				bundle.putString("com.pelnonex.service.EXTRA_ERROR_CODE", error.code);
				bundle.putString("com.pelnonex.service.EXTRA_ERROR_INFO", error.info);
				Log.e(this.getClass().getName(), "Error message: code: " + error.code + " info: " + error.info + " message: " + error.getMessage());
			}
			bundle.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);

			// 5: no internet, 2: error
			if (error != null && error.code != null && error.code.equals("no_internet"))
				receiver.send(5, bundle);
			else
				receiver.send(2, bundle);
		}
	}

	/**
	 * Status check through the parser's OkObject instead of a raw node; the given bundle goes
	 * along on both error and success, and a null bundle sends a plain finished message.
	 */
	protected void requestAndHandleOkObject(Bundle in)
	{
		OkObject ok;
		try
		{
			ok = JacksonParcer.getOkObject(getRequest());
		}
		catch (WHPParceException e)
		{
			sendErrorMessage(e, in);
			return;
		}
		if (ok == null)
			sendErrorMessage(null, in);
		else if (in == null)
			sendFinishedMessage();
		else
			sendFinishedMessage(in);
	}

	protected abstract URL getRequest();

	public abstract void requestResult();
}
