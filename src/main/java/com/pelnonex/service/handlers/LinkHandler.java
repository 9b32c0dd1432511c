/*
 * Links a social account to the signed-in user. The constructor normalises the token extras and
 * picks VK, Facebook or Twitter, getRequest sends them to auth/link/, and requestResult reads the
 * JSON reply. Success returns the provider and token. A server error returns the provider with the
 * error's info and code. A parse failure returns the original intent extras.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class LinkHandler extends RequestHandler {

	private String accessToken;
	private String accessTokenSecret;
	private boolean authVkontakte;
	private boolean authFacebook;
	
	/**
	 * Kept so that a parse failure can hand the caller's original extras back with the error.
	 */
	private Intent intent;
	
	public LinkHandler(Intent intent) {
		super(intent);
		this.intent = intent;
		
		String accessToken = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
		String accessTokenSecret = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET");
		String authProvider = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN_REASON");
		
		// A missing token and the literal string "null" are both treated as absent and sent as an
		// empty value.
		if (accessToken == null || accessToken.equals("null")) accessToken = "";
		this.accessToken = accessToken;
		if (accessTokenSecret == null || accessTokenSecret.equals("null")) accessTokenSecret = "";
		this.accessTokenSecret = accessTokenSecret;
		
		String auth = intent.getStringExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
		// VK is chosen whenever the provider extra names it. Otherwise Facebook is chosen when the
		// reason extra is missing, "null" or FB, and any other reason leaves both flags false,
		// which means Twitter.
		if (auth != null && "com.pelnonex.service.VK".equals(auth)) {
			authVkontakte = true;
		} else {
			if (authProvider == null || authProvider.equals("null")){
				authFacebook = true;
			} else if (authProvider.equals("com.pelnonex.service.FB")){
				authFacebook = true;
			} else {
				authFacebook = false;
			}
		}
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("auth/link/", true);
		
		builder.add("access_token", accessToken);
		if (authVkontakte){
			builder.add("social", "vk");
			// For VK the secret extra is sent as vk_id rather than as access_token_secret.
			builder.add("vk_id", accessTokenSecret);
		} else if (authFacebook) {
			builder.add("social", "facebook");
		} else {
			builder.add("access_token_secret", accessTokenSecret);
			builder.add("social", "twitter");
		}
		return builder.getURL();
	}
	
	@Override
	public void requestResult() {
		if (receiver != null){
			JsonNode node = null;
			try {
				node = JacksonParcer.getJsonNode(getRequest());				
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e, intent.getExtras());
				return;
			}
			if (node == null) {
				sendErrorMessage(new JacksonParcer.WHPParceException("returned node was null"), intent.getExtras());
				return;
				
			} else if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
				Bundle bundle = new Bundle();
				bundle.putString("com.pelnonex.service.EXTRA_AUTH_PROVIDER", getAuthProviderForResult());
				bundle.putString("com.pelnonex.service.EXTRA_TOKEN", accessToken);
				sendFinishedMessage(bundle);
				return;
				
			} else if (node.has("error")) {
				Log.v(getClass().getName(), "node has error");
				Bundle extra = new Bundle();
				extra.putString("com.pelnonex.service.EXTRA_AUTH_PROVIDER", getAuthProviderForResult());
				extra.putString("com.pelnonex.service.EXTRA_TOKEN_REASON", getAuthProviderForResult());
				String errorInfo = node.get("error").get("info").asText();
				String errorCode = node.get("error").get("code").asText();
				sendErrorMessage(new JacksonParcer.WHPParceException(errorInfo, errorCode), extra);
			}
		}
	}
	
	/**
	 * Facebook is tested first, then VK, and Twitter is the fallback when both flags are false.
	 * The constants are the same ones the incoming extras use.
	 */
	private String getAuthProviderForResult() {
		String authProviderForResult;
		if (authFacebook){
			authProviderForResult = "com.pelnonex.service.FB";
		} else if (authVkontakte){
			authProviderForResult = "com.pelnonex.service.VK";
		} else { 
			authProviderForResult = "com.pelnonex.service.TW";
		}
		return authProviderForResult;
	}
}
