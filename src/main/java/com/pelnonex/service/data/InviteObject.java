/*
 * Holds the contacts to invite and the service string, for which the constants define the codes
 * fb, tw, email, vk and sms.
 */
package com.pelnonex.service.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class InviteObject {
	
	
	public static final String SERVICE_FACEBOOK = "fb";
	public static final String SERVICE_TWITTER = "tw";
	public static final String SERVICE_EMAIL = "email";
	public static final String SERVICE_VKONTAKTE = "vk";
	public static final String SERVICE_SMS = "sms";

	@JsonProperty("users")
	public List<ContactObject> users;
	
	@JsonProperty("service")
	public String service;
}
