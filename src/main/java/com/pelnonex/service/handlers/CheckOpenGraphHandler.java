/*
 * Asks the Facebook Graph API which permissions an access token has and reports whether
 * publish_actions is granted. The URL is built directly from the token rather than through
 * HttpUriBuilder. The result goes back to the receiver together with the token and the flag, or as
 * an error built from Facebook's error message.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class CheckOpenGraphHandler extends RequestHandler {

	private static final String TAG = "whp.CheckOpenGraphHandler";
	
	private String token;
	boolean opengraphEnabled = false;
	
	public CheckOpenGraphHandler(Intent intent) {
		super(intent);
		token = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
	}

	@Override
	public URL getRequest() {
		URL url = null;
		try {
			// If the URL cannot be formed, the exception is logged as a warning and null is
			// returned to the caller.
			url = new URL("https://graph.facebook.com/me/permissions/?access_token=" + token);
		} catch (MalformedURLException e) {
			WHPLog.w(TAG, "", e);
		}
		return url;
	}

	@Override
	public void requestResult() {
        if (receiver != null) {
            JsonNode node = null;
            try {
				node = JacksonParcer.getJsonNode(getRequest());
			} catch (WHPParceException e){
				sendErrorMessage(e);
				return;
			}
            if (node == null) {
            	sendErrorMessage(null);
                return;
            }
            Log.d(getClass().getName(), "got node = " + node);
            if (node.has("data")) {
                JsonNode n = node.get("data");
                // Only the first element of the data array is examined; publish_actions counts as
                // granted only when it reads as the integer 1, so a missing key or a 0 gives
                // false.
                if (n != null && n.has(0)) {
                	JsonNode m = n.get(0);
                	Log.d(this.getClass().getName(), "" + m);
                	opengraphEnabled = (m.has("publish_actions") && m.get("publish_actions").asInt() == 1); 
                	Log.d(this.getClass().getName(), "opengraph enabled = " + opengraphEnabled);
                	Bundle bundle = new Bundle();
                	bundle.putString("com.pelnonex.service.EXTRA_TOKEN", token);
                	bundle.putBoolean("com.pelnonex.service.EXTRA_OPENGRAPH", opengraphEnabled);
                	sendFinishedMessage(bundle);
                } else {
                	WHPParceException e = new WHPParceException("node was null. Parent node = " + node);
                	sendErrorMessage(e);
                }
            } else if (node.has("error")) {
            	String info = node.get("error").get("message").asText();
            	// Facebook errors carry no code here, so "0" is used as the code.
            	WHPParceException e = new WHPParceException(info, "0");
            	sendErrorMessage(e);
            }  
        }	
	}

}
