package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Facebook user as the Graph API returns it. JacksonParcer.getFBUserObject binds an answer to it
 * only when the answer has an "id".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FBUserObject {

	@JsonProperty("id")
	public String id;

	@JsonProperty("name")
	public String name;

}
