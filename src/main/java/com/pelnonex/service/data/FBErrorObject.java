/*
 * Holds an error reply as its numeric code, type string and message.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class FBErrorObject {
	
	@JsonProperty("code")
	public int code;

	@JsonProperty("type")
	public String type;
	
	@JsonProperty("message")
	public String message;
	
	

}
