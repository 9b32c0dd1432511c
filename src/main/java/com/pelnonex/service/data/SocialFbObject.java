/*
 * Facebook link of an account: remote user id and an integer token status.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SocialFbObject {

	@JsonProperty("uid")
	public String uid;

	@JsonProperty("token_status")
	public int tokenStatus;

}
