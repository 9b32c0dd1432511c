/*
 * Jackson-bound purchase entry: an id string and a float sale value.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class PurchaseObject {
	@JsonProperty("purchase_id")
	public String purchaseId;
	
	@JsonProperty("sale")
	public float sale;
}
