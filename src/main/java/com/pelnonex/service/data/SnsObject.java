/*
 * Names one external service by a short code; fb, tw and vk match SocialType.getShortName.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SnsObject {

	public static final String SERVICE_FACEBOOK = "fb";
    public static final String SERVICE_TWITTER = "tw";
    public static final String SERVICE_VKONTAKTE = "vk";
	public static final String SERVICE_ADDRESS_BOOK = "ab";

	@JsonProperty("service")
	public String service;

}
