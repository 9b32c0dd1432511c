/*
 * Groups the per-service link records by JSON key; a missing key leaves its field null.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SocialObject {

	@JsonProperty("facebook")
	public SocialFbObject facebook;

	@JsonProperty("twitter")
	public SocialTwObject twitter;

    @JsonProperty("vkontakte")
    public SocialVkObject vkontakte;

}
