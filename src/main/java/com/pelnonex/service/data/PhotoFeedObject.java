/*
 * Holds one page of feed blocks and whether more blocks are available.
 */
package com.pelnonex.service.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoFeedObject {
	
	@JsonProperty("blocks")
	public List<PhotoFeedItemObject> blocks;
	
	/**
	 * indicates if more blocks available
	 */
	@JsonProperty("more")
	public boolean more;



}
