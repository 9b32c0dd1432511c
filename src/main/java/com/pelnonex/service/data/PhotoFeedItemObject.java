/*
 * Represents one block of a photo feed whose type string says which payload field is filled: a
 * photo, user likes, likes, popular or nearby users, nearby photos, an invite or an sns entry.
 * getTypeId turns that string into a small int id that callers can switch on, caching it in
 * typeId.
 */
package com.pelnonex.service.data;

import android.util.Log;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoFeedItemObject {
	
	public static final String TAG = "whp.PhotoFeedItemObject";
	
	
	
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_USER_LIKES = "user_likes";
	public static final String TYPE_LIKES = "likes";
	public static final String TYPE_POPULAR_USERS = "popular_users";
	public static final String TYPE_NEARBY_USERS = "nearby_users";
	public static final String TYPE_NEARBY_PHOTOS = "nearby_photos";
	public static final String TYPE_INVITE = "invite";
	public static final String TYPE_SNS = "sns";

	
	public static final int TYPE_ID_PHOTO = 0;
	public static final int TYPE_ID_USER_LIKES = 1;
	public static final int TYPE_ID_LIKES = 2;
	public static final int TYPE_ID_POPULAR_USERS = 3;
	public static final int TYPE_ID_NEARBY_USERS = 4;
	public static final int TYPE_ID_NEARBY_PHOTOS = 5;
	public static final int TYPE_ID_INVITE = 6;
	public static final int TYPE_ID_SNS = 7;
	
	
	/**
	 * -1 means not yet resolved; it stays -1 when the type string matches no known value.
	 */
	private int typeId = -1;

	
	@JsonProperty("photo")
	public PhotoObject photo;
	
	@JsonProperty("user_likes")
	public UserLikesObject userLikes;
	
	@JsonProperty("likes")
	public List<LikesUnattachedObject> likes;
	
	@JsonProperty("popular_users")
	public List<UserObject> popularUsers;
	
	@JsonProperty("nearby_users")
	public List<UserObject> nearbyUsers;
	
	@JsonProperty("nearby_photos")
	public List<PhotoObject> nearbyPhotos;
	
	@JsonProperty("invite")
	public InviteObject invite;
	
	@JsonProperty("sns")
	public SnsObject sns;


	/**
	* one of item types
	*/
	@JsonProperty("type")
	public String type;

	@JsonProperty("timestamp")
	public int timestamp;
	
	@JsonIgnore
	public int getTypeId() {
		
		// Returns the cached id, so for a known type the string comparisons run only once per
		// object.
		if (typeId!=-1) {
			return typeId;
		}
		
		// Matching ignores case, so "Nearby_Users" yields 4; a null type fails every check and
		// reaches the log branch.
		if (TYPE_PHOTO.equalsIgnoreCase(type)) {
			typeId = TYPE_ID_PHOTO;
		} else if (TYPE_USER_LIKES.equalsIgnoreCase(type)) {
			typeId = TYPE_ID_USER_LIKES;
		} else if (TYPE_LIKES.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_LIKES;
		} else if (TYPE_POPULAR_USERS.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_POPULAR_USERS;
		} else if (TYPE_NEARBY_USERS.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_NEARBY_USERS;
		} else if (TYPE_NEARBY_PHOTOS.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_NEARBY_PHOTOS;
		} else if (TYPE_INVITE.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_INVITE;
		}  else if (TYPE_SNS.equalsIgnoreCase(type)) {	
			typeId = TYPE_ID_SNS;
		} else {
			// Unknown types leave typeId at -1, so each later call repeats the checks and logs
			// again, and callers get -1 back.
			Log.e(TAG, "strange itemObject type ! " + type + " " + timestamp + " pos ");
		}
		
		
		return typeId;
	}
}
