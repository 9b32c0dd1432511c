/*
 * Holds a total count and a list of stories as decoded from JSON.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class DailyStoriesObject {

	@JsonProperty("total")
	public int total;
	@JsonProperty("list")
	public ArrayList<StoryObject> list;
}
