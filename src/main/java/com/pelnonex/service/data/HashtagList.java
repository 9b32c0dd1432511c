/*
 * Holds one page of hashtag strings and whether more pages exist.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class HashtagList {

	@JsonProperty("list")
	public ArrayList<String> list;

	@JsonProperty("more")
	public boolean more;

}
