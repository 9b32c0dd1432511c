/*
 * Groups one search response into user, photo, hashtag and story lists; a key missing from the
 * JSON leaves its field null.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchObject {
	@JsonProperty("users")
	public UserList users;

	@JsonProperty("photos")
    public PhotoList photos;

	@JsonProperty("hashtags")
	public HashtagList hashtags;

    @JsonProperty("stories")
    public StoryList stories;

}
