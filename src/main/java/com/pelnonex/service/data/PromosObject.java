/*
 * Jackson-bound list of PromoObject entries together with a total count.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class PromosObject {
	@JsonProperty("total")
	public int total;
	
	@JsonProperty("list")
	public ArrayList<PromoObject> list;
	
	public PromosObject() {
	}
}
