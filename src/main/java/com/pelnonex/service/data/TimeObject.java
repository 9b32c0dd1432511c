/*
 * Wraps a single integer read from the time key.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class TimeObject {

	@JsonProperty("time")
	public int time;

}
