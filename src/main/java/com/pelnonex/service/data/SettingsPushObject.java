/*
 * Holds the on or off state of each push notification kind; unlike the email set it has likes but
 * no daily or news flag.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SettingsPushObject {

	@JsonProperty("likes")
	public boolean likes;

	@JsonProperty("messages")
	public boolean messages;

	@JsonProperty("comments")
	public boolean comments;

	@JsonProperty("followers")
	public boolean followers;

	@JsonProperty("mentions")
	public boolean mentions;

}
