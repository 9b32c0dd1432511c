/*
 * Jackson-bound promo record: id, name, two descriptions, a banner, and start and end dates kept
 * as the strings the JSON holds, under keys such as "endate".
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class PromoObject {

	@JsonProperty("id")
	public int id;
	
	@JsonProperty("name")
	public String name;
	
	@JsonProperty("desc")
	public String desc;
	
	@JsonProperty("webdesc")
	public String webdesc;
	
	@JsonProperty("banner")
	public String banner;
	
	@JsonProperty("startdate")
	public String startdate;
	
	@JsonProperty("endate")
	public String endate;
	
	public PromoObject() {
	}
}
