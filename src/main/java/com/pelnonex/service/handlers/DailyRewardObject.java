/*
 * Holds a parsed response: a rewards map keyed by integer and the current day number.
 */
package com.pelnonex.service.handlers;

import com.pelnonex.service.data.RewardObject;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**Object parsed from the server response*/
public class DailyRewardObject {
	@JsonProperty("rewards")
	public HashMap<Integer, RewardObject> rewards; 

	@JsonProperty("day")
	public int day;
	
}
