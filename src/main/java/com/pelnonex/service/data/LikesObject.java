/*
 * Holds two lists of likers, one read from the JSON key likes and one from friend_likes.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class LikesObject {
	
	@JsonProperty("likes")
	public ArrayList<IdNameObject> likes;
	
	@JsonProperty("friend_likes")
	public ArrayList<IdNameObject> friendsLikes;
}
