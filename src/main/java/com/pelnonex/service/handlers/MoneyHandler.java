/*
 * Sends in-app billing requests to the server; the request type code picks the endpoint and how
 * the reply is read. Codes 105 and 106 register or gift a purchase, 108 and 114 submit a receipt
 * to purchases/buy/ (114 also ties it to a photo), and 107 lists the user's purchases. The
 * constructor stores the extras it needs along with the whole extras bundle, and getRequest builds
 * the URL. requestResult then dispatches to one of three reply readers, each of which reports
 * through the receiver.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.service.data.ExpiredOkObject;
import com.pelnonex.service.data.PurchaseOkObject;

import java.net.URL;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyHandler extends RequestHandler {
	
	private int requestType;
	private Billing.Type billingType;
	
	private String data;
	private String signature;
	private long uid;
	private long photoId;
	
	/**
	 * The full incoming extras. They are attached to parse-failure errors and copied into the
	 * success results for codes 105, 106, 108 and 114.
	 */
	private Bundle inBundle;
	
	public MoneyHandler(Intent intent) {
		super(intent);
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		billingType = (Billing.Type) intent.getSerializableExtra("com.pelnonex.EXTRA_BILLING_TYPE");
		data = intent.getStringExtra("com.pelnonex.EXTRA_DATA");
		signature = intent.getStringExtra("com.pelnonex.EXTRA_SIGNATURE");
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
		
		inBundle = intent.getExtras();
	}

	@Override
	protected URL getRequest() {
		return getRequestForGoogleInAppBilling();
	}

	private URL getRequestForGoogleInAppBilling() {
		HttpUriBuilder builder;
		switch (requestType) {
		case 107:
			builder = new HttpUriBuilder("purchases/my/", true);
		break;
		
		case 105:
			builder = new HttpUriBuilder("purchases/awesome/add/android/", true);
			builder.add("data", data);
			builder.add("signature", signature);
		break;
		
		case 106:
			builder = new HttpUriBuilder("purchases/awesome/gift/android/", true);
			builder.add("user_id", uid);
			builder.add("data", data);
			builder.add("signature", signature);
		break;
		
		// Codes 108 and 114 share one endpoint; 114 differs only by the extra params field.
		case 108:
		case 114:
			builder = new HttpUriBuilder("purchases/buy/", true);
			builder.add("receipt", data);
			builder.add("platform", "android");
			builder.add("signature", signature);
			if (requestType == 114){
				builder.add("params", getParams());
			}
		break;
		
		default:
			throw new IllegalArgumentException("Unsupported request type: "+requestType);
		}
		return builder.getURL();
	}

	/**
	 * Builds a JSON string such as {"photo_id":42} for code 114; for any other type the object
	 * stays empty and gives {}.
	 */
	private String getParams() {
		JSONObject params = new JSONObject();
		try {
			if (requestType == 114){
				params.put("photo_id", photoId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params.toString();
	}

	@Override
	public void requestResult() {
		switch (requestType) {
		case 105:
		case 106:
			requestExpiredOkObject(); 
		break;

		case 108:
		case 114:
			requestPurchaseBuy();
		break;

		case 107:
			requestPurchaseMy(); 
		break;
			
		default:
			throw new IllegalArgumentException("Unsupported request type: "+requestType);
		}
	}

	private void requestExpiredOkObject() {
		ExpiredOkObject object = null;
		try {
			object = JacksonParcer.getExpiredOkObject(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e, inBundle);
			return;
		}
		if (object == null) {
			sendErrorMessage(null);
		} else {
			Bundle extra = new Bundle(inBundle);
			// An expiry of zero or below is left out of the result.
			if (object.expires > 0){
				extra.putLong("com.pelnonex.EXTRA_EXPIRES", object.expires);
			}
			sendFinishedMessage(extra);
		}
	}
	
	private void requestPurchaseBuy(){
		PurchaseOkObject object = null;
		try {
			object = JacksonParcer.getPurchaseOkObject(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e, inBundle);
			return;
		}
		if (object == null) {
			sendErrorMessage(null);
		} else {
			Bundle extra = new Bundle(inBundle);
			if (object.purchase != null){
				// A purchase is added only when ProductUtils maps the server code to a non-null
				// value.
				String purchase = ProductUtils.convertServerPurchase(object.purchase.code);
				if (purchase != null){
					extra.putString("com.pelnonex.EXTRA_PURCHASE", purchase);
				}
			}
			sendFinishedMessage(extra);
		}
	}
	
	private void requestPurchaseMy(){
		JsonNode object = null;
		try {
			object = JacksonParcer.getJsonNode(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e, inBundle);
			return;
		}
		if (object == null) {
			sendErrorMessage(null);
		} else {
			// Each entry in the purchases array supplies its code text, and ProductUtils converts
			// the whole list. Unlike the other readers, this result does not include the incoming
			// extras.
			object = object.get("purchases");
			ArrayList<String> productIDs = new ArrayList<String>();
			for (JsonNode purchase : object) {
				String purchaseString = purchase.get("code").asText();
				productIDs.add(purchaseString);
			}
			productIDs = ProductUtils.convertServerPurchases(productIDs);
			
			Bundle extra = new Bundle();
			extra.putStringArrayList("com.pelnonex.EXTRA_PURCHASE_LIST", productIDs);
			sendFinishedMessage(extra);
		}
	}
}
