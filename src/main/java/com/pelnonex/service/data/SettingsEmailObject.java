/*
 * Holds the on or off state of each email notification kind from the settings JSON; a missing key
 * reads as false.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SettingsEmailObject {

	@JsonProperty("daily")
	public boolean daily;

	@JsonProperty("news")
	public boolean news;

	@JsonProperty("messages")
	public boolean messages;

	@JsonProperty("comments")
	public boolean comments;

	@JsonProperty("followers")
	public boolean followers;

	@JsonProperty("mentions")
	public boolean mentions;

}
