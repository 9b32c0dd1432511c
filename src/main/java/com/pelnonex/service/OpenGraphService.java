/*
 * Turns intents into Graph API form posts. onHandleIntent reads an action code, a token and the
 * extras that action needs, then picks an endpoint and form fields. It hands the finished HttpPost
 * to doAction, which runs it on the shared AndroidHttpClient and logs the response body. Intents
 * are handled one at a time on the IntentService worker thread, and onDestroy closes the client.
 */
package com.pelnonex.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class OpenGraphService extends IntentService {

	private static final String TAG = "whp.OpenGraphService";
	
	/**
	 * Comment and post endpoints are formed by appending a suffix such as "comment" or "post" to
	 * this prefix; like and follow use fixed og.* URLs instead.
	 */
	public static final String OPEN_GRAPH_BASE_URL = "https://graph.facebook.com/me/YOUR_APP_NAMESPACE:"; 

	/**
	 * One client per service instance, reused for every request and closed in onDestroy.
	 */
	private AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
	
	/**
	 * Values expected in the EXTRA_ACTION int extra; any other value, including the -1 default
	 * when the extra is absent, ends handling with an "unknown action" log.
	 */
	public static final int ACTION_POST_PHOTO = 1;
	public static final int ACTION_LIKE = 2;
	public static final int ACTION_COMMENT = 3;
	public static final int ACTION_FOLLOW = 4;
    
	@SuppressWarnings("unused")
	public OpenGraphService(String name) {
		super(name);
		Log.i(getClass().getName(), "created service");
		
	}
	
	/**
	 * START_STICKY replaces the IntentService default, so after the process is killed the service
	 * may be restarted with a null intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent originIntent, int flags, int startId) {
		super.onStartCommand(originIntent, flags, startId);
		
		return START_STICKY;
	}

	public OpenGraphService() {
		this("Upload service");
	}
	
	@Override
	public void onDestroy() {
		if (httpClient != null) httpClient.close();
		super.onDestroy();
	}



	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(getClass().getName(), "gotcha!");
		
		if (intent == null) {
			return;
		}
		
		HttpPost httpPost = null;
        
        // -1 is the missing-extra default and matches none of the ACTION_ constants.
        int action = intent.getIntExtra("com.pelnonex.service.EXTRA_ACTION", -1);
        
        String photoURL = intent.getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL");
        
        String token  = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
        
        // Every action needs the token, so nothing is built or sent without it.
        if (token == null) {
        	Log.d(getClass().getName(), " token was == null! ");
        	return;
        }
        
        List<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<NameValuePair>(2);
        
		// The token always travels as a form field; the comment action also repeats it in the
		// query string.
		nameValuePairs.add(new BasicNameValuePair("access_token", token));
		Log.d(getClass().getName(), "access_token=<hidden>");
		
		if (action == ACTION_COMMENT) {
			
			final HttpPost httpGetUserData = new HttpPost(OPEN_GRAPH_BASE_URL + "comment");

			if (photoURL == null) {
				Log.e(getClass().getName(), "photo url was null!");
				return;
			}
			// For comments the parameters are also placed in the URL itself, with the photo URL
			// percent-encoded, and this string becomes the request URI.
			String photoString  = OPEN_GRAPH_BASE_URL + "comment?access_token=" + token + "&";
    		
			nameValuePairs.add(new BasicNameValuePair("photo", photoURL));
			photoString = photoString + "photo=" + URLEncoder.encode(photoURL);
    		
    		httpPost = new HttpPost(photoString);
	        
	        
		} else if (action == ACTION_FOLLOW) {
		        httpPost = new HttpPost("https://graph.facebook.com/me/og.follows");
		        long uid  = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		        if (uid == -1) {
		        	Log.e(getClass().getName(), "user id was -1!");
		        	return;
		        }
		        
		        String string = "http://photos.example/user/" + uid + "/";
		        
				nameValuePairs.add(new BasicNameValuePair("profile", string));
		        
		} else if (action == ACTION_LIKE) {
			
	        httpPost = new HttpPost("https://graph.facebook.com/me/og.likes");
	        
	        if (photoURL == null) {
				Log.e(getClass().getName(), "photo url was null!");
				return;
			}
    		
			nameValuePairs.add(new BasicNameValuePair("object", photoURL));
			
			Log.d(getClass().getName(), "photo=" + URLEncoder.encode(photoURL));
    		
		} else if (action == ACTION_POST_PHOTO) {
				Log.d(getClass().getName(), "post to og");
		        httpPost = new HttpPost(OPEN_GRAPH_BASE_URL + "post");
		        
				if (photoURL == null) {
					Log.e(getClass().getName(), "photo url was null!");
					return;
				}
	    		nameValuePairs.add(new BasicNameValuePair("photo", photoURL));
				
	    		// Sets the user_generated flag of the first indexed image to 1; the matching
	    		// image[0][url] field is added below.
	    		nameValuePairs.add(new BasicNameValuePair("image[0][user_generated]", "1"));

	    		
	    		String title = intent.getStringExtra("com.pelnonex.service.EXTRA_TITLE");
	    		
	    		long photo_id = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
	    		
	    		if (photo_id == -1) {
					Log.e(getClass().getName(), "photo id == -1 !");
					return;
	    		}
	    		
	    		// A missing title is not fatal: the message falls back to the photo URL alone,
	    		// otherwise it is the title, a space and the URL.
	    		if (title == null) {
					Log.e(getClass().getName(), "title url was null!");
	    			nameValuePairs.add(new BasicNameValuePair("message", photoURL));
	    		} else {
	    			nameValuePairs.add(new BasicNameValuePair("message", title + " " + photoURL));
	    		}
	    		
	    		String jpegpath = "http://img.photos.example/photo/1000x1000/" + photo_id + ".jpg";
	    		nameValuePairs.add(new BasicNameValuePair("image[0][url]", jpegpath));
		 }

			// Only the four known actions assign httpPost, so a null here means the action code
			// was not recognised.
			if (httpPost == null) {
				Log.e(getClass().getName(), "unknown action " + action);
				return;
			}
		        
			// If encoding fails the warning is logged and the request still goes out without a
			// form body.
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				WHPLog.w(TAG, "", e);
			}
        
            doAction(httpPost);
 		
	}
    
    
    /**
     * Reads the whole stream as text, joining lines without their line breaks; returns null if
     * reading fails part way, so the caller logs "null".
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            while ((line = rd.readLine()) != null) { 
                total.append(line); 
            }
        } catch (IOException e) {
            total = null;
        }
        
        // Return full string
        return total;
    }
    
    /**
     * Executes the request and logs the response body; failures are only logged, and nothing is
     * returned or retried.
     */
    private void doAction(HttpPost request) 
    {
        HttpResponse response = null;
        
        Log.d(getClass().getName(),  "request = " + request.getURI().getPath());
        
        try {
        	response = httpClient.execute(request);
        } catch (IOException e) {
			Log.d(getClass().getName(), "Error. "+ e.getMessage());
        }
                
        Log.d(getClass().getName(),  "Success!");
        
        // response stays null when execute threw, in which case there is no body to read.
        if (response != null) {
	        HttpEntity entity = response.getEntity();
	        try {
	        	if (entity != null) {
	        		Log.d(getClass().getName(),  "response = " + inputStreamToString(entity.getContent()));
	        	}
	        	
	        } catch (IllegalStateException e) {
	        } catch (Exception e) {
				Log.e(getClass().getName(), "Error. "+ e.getMessage());
	        }
        }
        
    }
}
