/*
 * Jackson-bound groups of PurchaseObject entries, one list per JSON key; a key absent from the
 * JSON leaves its list null.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class PurchaseList {
	@JsonProperty("charges")
	public ArrayList<PurchaseObject> charges;
	
	@JsonProperty("gifts")
	public ArrayList<PurchaseObject> gifts;
	
	@JsonProperty("layouts")
	public ArrayList<PurchaseObject> layouts;
	
	@JsonProperty("filters")
	public ArrayList<PurchaseObject> filters;
	
	@JsonProperty("photopromo")
	public ArrayList<PurchaseObject> photopromo;
	
	@JsonProperty("subscriptions")
	public ArrayList<PurchaseObject> subscriptions;
}
