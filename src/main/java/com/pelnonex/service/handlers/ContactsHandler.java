/*
 * Fetches contacts by one of three paths: scanning email addresses, reading a VK friends list, or
 * searching FB or TW external users page by page. The constructor reads the destination and the
 * extras for that path. requestResult checks for a non-empty email array first, then for the VK
 * destination, and otherwise uses the social search. Each path puts its list into the Intent's own
 * extras bundle under EXTRA_CONTACTS and sends that bundle back, and the social search also adds a
 * "more" flag.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.service.data.ContactObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.data.VkContactObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ContactsHandler extends RequestHandler {
	String query;
	int offset;
	int limit;

	String token;
	long uid;
	private Bundle extra;


	public ContactsHandler(Intent intent) {
		super(intent);
		Log.d(getClass().getName(), "in ContactsHandler");
		extra = intent.getExtras();

		// The extra is an enum ordinal. The default 0 picks the first constant, and an index out
		// of range throws ArrayIndexOutOfBoundsException.
		dest = Intents.SelectContactDest.values()[intent.getIntExtra("com.pelnonex.service.EXTRA_DESTINATION", 0)];
		scanEmails = intent.getStringArrayExtra("com.pelnonex.service.EXTRA_CONTACTS");
		query = intent.getStringExtra("com.pelnonex.service.EXTRA_QUERY");
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);

		// Token and uid are read only for VK, so otherwise they stay null and 0.
		if(dest == Intents.SelectContactDest.VK) {
			token = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
			uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		}

	}

	@Override
	public void requestResult() {
		if(receiver != null) {
			// An empty email array skips scanning and falls through to the destination check.
			if(scanEmails != null && scanEmails.length > 0) {
				requestResultEmail();
				
			}else if(dest == Intents.SelectContactDest.VK) {
				requestResultVk();
			}else {
				requestResultSocial();
			}
		}
	}

	private void requestResultEmail() {
		URL url = null;
		try {
			url = new URL("http://photoshare.example/api/v2/contact/scan/");
		} catch (MalformedURLException e) {
			WHPLog.w(TAG, "", e);
		}

		// The scan URL's query string becomes the body, with emails appended comma-separated, so
		// emails "a" and "b" give "&emails=a,b".
		String data = getRequest().getQuery();
		Log.d(getClass().getName(), "query = " + data);
		StringBuilder builder = new StringBuilder();
		builder.append(data).append("&emails=");

		for (int i = 0; i < scanEmails.length; i++) {
			builder.append(scanEmails[i]).append(',');
		}
		
		// trimToSize changes only capacity. This method runs only with at least one address, so
		// there is always a trailing comma to remove.
		builder.trimToSize();
		// drop the trailing comma
		builder.deleteCharAt(builder.length()-1);
		List<UserObject> contactList = null;

		try {
			// The parser gets the fixed scan URL and the built body string separately.
			contactList = JacksonParcer.getUserInfoList(url, builder.toString());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}

		if (contactList == null) {
			sendErrorMessage(null);

		}else {
			extra.putParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS", (ArrayList<? extends Parcelable>) contactList);
			sendFinishedMessage(extra);
		}
	}

	private void requestResultVk() {
		ArrayList<VkContactObject> contactList = null;

		try {
			contactList = JacksonParcer.getVkContactObjectList(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}

		extra.putParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS", 
				(ArrayList<? extends Parcelable>) contactList);
		sendFinishedMessage(extra);
	}

	private void requestResultSocial() {
		ArrayList<ContactObject> contactList = null;
		boolean more = false;
		try {
			JsonNode node = JacksonParcer.getJsonNode(getRequest());
			// The response must hold an "extusers" object with "list" and "more". Without it, an
			// error carrying an empty exception is sent.
			if(node.has("extusers")) {
				contactList = JacksonParcer.getContactObjectList(node.get("extusers").get("list"));
				more = node.get("extusers").get("more").asBoolean(); 
			}else {
				sendErrorMessage(new JacksonParcer.WHPParceException());
				return;
			}
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		extra.putParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS", (ArrayList<? extends Parcelable>)contactList);
		// Tells the receiver whether the server reported more results beyond this page.
		extra.putBoolean("com.pelnonex.service.EXTRA_MORE", more);
		sendFinishedMessage(extra);
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder builder = null;
		if(scanEmails != null) {
			builder = new HttpUriBuilder("contact/scan/", true);
		}else {
			if(dest == Intents.SelectContactDest.VK) {
				builder = getVkRequest();
			}else {
				builder = getSocialRequest();
			}
			
		}

		return builder.getURL();
	}

	private HttpUriBuilder getVkRequest() {
		// Replaces the default base path with the VK API path, so this request goes to VK rather
		// than the app server.
		HttpUriBuilder builder = new HttpUriBuilder("friends.get", false);
		builder.setBaseApiPath("https://api.vk.com/method/");
		builder.add("access_token", token);
		// Sends -1 when the uid extra was absent.
		builder.add("uid", uid);
		builder.add("order", "hints");
		builder.add("fields", "uid, first_name, last_name, photo_medium");
		return builder;
	}

	private HttpUriBuilder getSocialRequest() {
		// Offset and limit come straight from the extras and are -1 when absent.
		HttpUriBuilder builder = new HttpUriBuilder("extuser/search/", true).addPagination(offset, limit);
		String social = null;
		// Only FB and TW map to a social code, and any other destination throws.
		switch (dest) {
		case FB:
			social = "fb";
			break;
		case TW:
			social = "tw";
			break;
		default:
			throw new IllegalArgumentException("Wrong dest - " + dest);
		}
		builder.add("social", social);
		// The search parameter is added only for a non-empty query.
		if(query != null && query.length() > 0) {
			builder.add("search", query);
		}

		return builder;
	}

	private static final String TAG = "whp.ContactsHandler";

	/**
	 * Set in the constructor and read by both requestResult and getRequest.
	 */
	Intents.SelectContactDest dest;
	String[] scanEmails;
}
