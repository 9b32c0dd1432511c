/*
 * Pairs a user with a photo, read from the JSON keys user and photo.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class LikesUnattachedObject {
	
	@JsonProperty("user")
	public UserObject user;
	
	@JsonProperty("photo")
	public PhotoObject photo;

}
