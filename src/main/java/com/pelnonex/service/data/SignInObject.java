/*
 * Bundles what a sign-in response returns: user, account, linked social services and settings,
 * each null if absent.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SignInObject {

	@JsonProperty("user")
	public UserObject user;

	@JsonProperty("account")
	public AccountObject account;

	@JsonProperty("social")
	public SocialObject social;

	@JsonProperty("settings")
	public SettingsObject settings;

}
