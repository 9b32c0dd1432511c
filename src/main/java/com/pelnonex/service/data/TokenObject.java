/*
 * Pairs a numeric user id with a token string from the uid and token keys.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class TokenObject {

	@JsonProperty("uid")
	public long uid;

	@JsonProperty("token")
	public String token;

}
